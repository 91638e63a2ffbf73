/*
 * Stand-in for the WMA (JSR 120) API, which no registry serves: only the members that
 * MHControlPanel and MessageReceiver call. org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {

    /** type "text" gives a TextMessage. */
    Message newMessage(String type);

    void send(Message msg) throws IOException;

    /** Waits for the next message that arrives on this connection. */
    Message receive() throws IOException;

    /** null stops the notifications. */
    void setMessageListener(MessageListener listener) throws IOException;
}
