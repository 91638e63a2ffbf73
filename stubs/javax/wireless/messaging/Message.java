/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only the members that
 * MHControlPanel and MessageReceiver call. The sms protocol of stubs/org/microemu/cldc/sms carries it.
 */
package javax.wireless.messaging;

public interface Message {

    /** Sets the destination, "sms://<number>:<port>". */
    void setAddress(String address);
}
