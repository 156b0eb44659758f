/*
 * Accepts each loopback connection on its own daemon thread and picks its reply from the first
 * line the client sends. Transfers run until the client closes the socket, and the resulting
 * IOException ends that worker.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * STAND-IN for the measurement server and the ISP lookup service, which can't be had here. It
 * listens on loopback, on the port given at start, and serves on that one port the raw TCP
 * protocol (a first line DOWNLOAD streams bytes until the client closes, UPLOAD reads and drops
 * until the client closes, a bare connect is a ping) and HTTP (GET streams bytes, POST reads and
 * drops the body, GET of LOOKUP_PATH answers the host name of the client's address).
 */
public class SpeedtestServer implements Closeable {
    public static final String LOOKUP_PATH = "/isp";

    private final ServerSocket serverSocket;

    public SpeedtestServer(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "SpeedtestServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    private void accept() {
        try {
            while (true) {
                Socket client = serverSocket.accept();
                Thread worker = new Thread(() -> serve(client), "SpeedtestServer client");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket client) {
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String line = readLine(in);
            if (line.equals("DOWNLOAD")) {
                stream(out);
            } else if (line.equals("UPLOAD")) {
                drain(in);
            } else if (line.startsWith("GET ") || line.startsWith("POST ")) {
                while (!readLine(in).isEmpty()) {
                    // headers are not needed
                }
                if (line.startsWith("POST ")) {
                    drain(in);
                } else if (line.startsWith("GET " + LOOKUP_PATH + " ")) {
                    byte[] name = client.getInetAddress().getHostName().getBytes(StandardCharsets.UTF_8);
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + name.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.write(name);
                } else {
                    out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    stream(out);
                }
            }
        } catch (IOException e) {
            // the client closed, which ends every transfer
        }
    }

    /**
     * One line without its CR LF; empty when the client closed first, as a ping does.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0 && b != '\n'; ) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    private static void stream(OutputStream out) throws IOException {
        byte[] buffer = new byte[65536];
        while (true) out.write(buffer);
    }

    private static void drain(InputStream in) throws IOException {
        byte[] buffer = new byte[65536];
        while (in.read(buffer) >= 0) {
            // dropped
        }
    }
}
