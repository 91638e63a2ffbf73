/*
 * Stand-in for the GSM home controller, a device that cannot be had here. It plays the controller
 * on the SMS stand-in network of stubs/org/microemu/cldc/sms (UDP datagrams on loopback, UTF-8 text):
 * it keeps 8 sensor readings and 5 switch states, answers "1;Q;<password>;" with its 56-character
 * report, carries out "1;E;f1;...;f8;" and answers with the report marked E, sends each line typed on
 * its standard input as one SMS to the phone, and prints every SMS it receives and sends.
 *
 * Usage: HomeController [command port [phone's receive port [password [reading1 ... reading8]]]]
 * (defaults 56045, 56044, 12345678 and the readings below; each reading is 4 characters).
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class HomeController implements Runnable {

    private static final PrintStream OUT = utf8Out();

    private final DatagramSocket socket;

    private final int phonePort;

    private final String password;

    private final String[] readings;

    /** Switch states, '1' on and '0' off. */
    private final char[] switches = { '0', '0', '0', '0', '0' };

    public HomeController(int commandPort, int phonePort, String password, String[] readings) throws IOException {
        this.socket = new DatagramSocket(commandPort, InetAddress.getLoopbackAddress());
        this.phonePort = phonePort;
        this.password = password;
        this.readings = readings;
    }

    public static void main(String[] args) throws IOException {
        String[] readings = { "21.5", "19.8", " 4.0", "38.2", "-7.5", "55.0", " 752", " 0.0" };
        System.arraycopy(args, Math.min(3, args.length), readings, 0, Math.max(0, args.length - 3));
        HomeController controller = new HomeController(args.length > 0 ? Integer.parseInt(args[0]) : 56045,
                args.length > 1 ? Integer.parseInt(args[1]) : 56044, args.length > 2 ? args[2] : "12345678", readings);
        new Thread(controller).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            controller.send(line);
        }
    }

    /** Answers the phone's polls and commands until close(). */
    public void run() {
        byte[] buffer = new byte[65535];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
                OUT.println("<- " + text);
                String[] fields = text.split(";", -1);
                if (text.equals("1;Q;" + password + ";")) {
                    answer('Q');
                } else if (text.startsWith("1;E;") && fields.length > 6) {
                    for (int i = 0; i != switches.length; i++) {
                        if (fields[2 + i].equals("1") || fields[2 + i].equals("0")) {
                            switches[i] = fields[2 + i].charAt(0);
                        }
                    }
                    answer('E');
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Sends the report half a second after the request, as an SMS takes its time: the phone has
     * shown its own "request sent" alert by then, as it has on a GSM network.
     */
    private void answer(char mode) throws IOException {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            return;
        }
        send(report(mode));
    }

    /** "1;<mode>;0;" then the 8 readings and the 5 switch states, each followed by ";". */
    String report(char mode) {
        StringBuffer report = new StringBuffer("1;").append(mode).append(";0;");
        for (int i = 0; i != readings.length; i++) {
            report.append(readings[i]).append(';');
        }
        for (int i = 0; i != switches.length; i++) {
            report.append(switches[i]).append(';');
        }
        return report.toString();
    }

    /** Sends one SMS to the phone's receive port. */
    public void send(String text) throws IOException {
        byte[] data = text.getBytes("UTF-8");
        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), phonePort));
        OUT.println("-> " + text);
    }

    public void close() {
        socket.close();
    }

    private static PrintStream utf8Out() {
        try {
            return new PrintStream(System.out, true, "UTF-8");
        } catch (IOException e) {
            return System.out;
        }
    }
}
