/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only the members that
 * MHControlPanel and MessageReceiver call.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {

    void setPayloadText(String data);

    String getPayloadText();
}
