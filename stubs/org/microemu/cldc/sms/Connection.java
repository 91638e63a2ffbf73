/*
 * Stand-in for the phone's SMS service: the "sms" protocol for MicroEmulator, whose Connector opens
 * "sms://..." through this class. The SMS network is UDP datagrams on the loopback address, text as
 * UTF-8: every phone number stands for this machine, and an SMS port is the UDP port of that number.
 * Only server mode, "sms://:<port>", is served: it binds that port, queues what arrives there and
 * sends from it.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection, Runnable {

    private DatagramSocket socket;

    private final Vector queue = new Vector();

    private MessageListener listener;

    private Thread receiver;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        if (!name.startsWith("sms://:")) {
            throw new ConnectionNotFoundException("only sms://:<port> is served: " + name);
        }
        socket = new DatagramSocket(Integer.parseInt(name.substring(7)), InetAddress.getLoopbackAddress());
        receiver = new Thread(this, name);
        receiver.setDaemon(true);
        receiver.start();
        return this;
    }

    /** Queues each arriving message and tells the listener, until the connection is closed. */
    public void run() {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            MessageListener current;
            try {
                socket.receive(packet);
                Text message = new Text();
                message.setPayloadText(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
                synchronized (this) {
                    queue.addElement(message);
                    current = listener;
                    notifyAll();
                }
            } catch (IOException e) {
                return;
            }
            if (current != null) {
                current.notifyIncomingMessage(this);
            }
        }
    }

    public Message newMessage(String type) {
        return new Text();
    }

    /** Delivers the payload to the port of the message's address "sms://<number>:<port>". */
    public void send(Message msg) throws IOException {
        Text message = (Text) msg;
        int port = Integer.parseInt(message.address.substring(message.address.lastIndexOf(':') + 1));
        byte[] data = message.getPayloadText().getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
    }

    public synchronized Message receive() throws IOException {
        while (queue.isEmpty()) {
            if (socket.isClosed()) {
                throw new IOException("connection closed");
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }
        Message message = (Message) queue.firstElement();
        queue.removeElementAt(0);
        return message;
    }

    public synchronized void setMessageListener(MessageListener listener) {
        this.listener = listener;
    }

    /** Frees the port before it returns: the receiving thread, which holds it, has ended. */
    public void close() throws IOException {
        socket.close();
        synchronized (this) {
            notifyAll();
        }
        try {
            receiver.join();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    static final class Text implements TextMessage {

        private String address;

        private String payload;

        public void setAddress(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            payload = data;
        }

        public String getPayloadText() {
            return payload;
        }
    }
}
