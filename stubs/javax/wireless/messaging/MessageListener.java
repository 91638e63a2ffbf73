/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only the members that
 * MHControlPanel and MessageReceiver call.
 */
package javax.wireless.messaging;

public interface MessageListener {

    /** Called for each arriving message with the connection that received it. */
    void notifyIncomingMessage(MessageConnection conn);
}
