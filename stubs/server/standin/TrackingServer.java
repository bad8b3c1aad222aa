/*
 * Stand-in for the tracking server that LocationService's SocketClient sends location packets to
 * over TCP (port 5217, fixed in SocketClient). It keeps every CRLF-ended packet it receives
 * (printed, and kept in `packets` for a run to read) and answers "OK" to each batch once the batch
 * ends at a packet boundary.
 *
 * Run alone: java -cp <test class path> standin.TrackingServer
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackingServer {

    public static final int PORT = 5217;

    public final List<String> packets = new CopyOnWriteArrayList<>();
    private final ServerSocket serverSocket;

    public TrackingServer() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new TrackingServer().start();
        System.out.println("Tracking stand-in on 127.0.0.1:" + PORT);
        Thread.currentThread().join();
    }

    public void start() {
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> serve(socket), "tracking-client");
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "tracking-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket client = socket; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            StringBuilder pending = new StringBuilder();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                int end;
                while ((end = pending.indexOf("\r\n")) >= 0) {
                    String packet = pending.substring(0, end);
                    pending.delete(0, end + 2);
                    packets.add(packet);
                    System.out.println("packet: " + packet);
                }
                if (pending.length() == 0) {
                    out.write("OK".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
            }
        } catch (IOException e) {
            // the client went away; its next send opens a new connection
        }
    }
}
