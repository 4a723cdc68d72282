/*
 * Stand-in for the VPN server (not in this repository), on 127.0.0.1 only. For each connection it
 * reads one line: the right token is answered with the tunnel parameters as one line, then the
 * given number of bytes each second until the peer closes; any other token gets "ERR 3" and the
 * connection is closed.
 *
 * java stubs/test/com/us/altx/knivevpn/stubs/VpnServer.java PORT TOKEN "PARAMS" [BYTES_PER_SECOND]
 */
package com.us.altx.knivevpn.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnServer implements AutoCloseable {

    public static final int REFUSED = 3;

    private final ServerSocket serverSocket;
    private final String token;
    private final String params;
    private final int bytesPerSecond;
    private final List<Socket> sessions = new CopyOnWriteArrayList<>();
    private final Thread acceptor = new Thread(this::acceptLoop, "VpnServer");

    public VpnServer(int port, String token, String params, int bytesPerSecond) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.token = token;
        this.params = params;
        this.bytesPerSecond = bytesPerSecond;
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket), "VpnServer session");
                session.setDaemon(true);
                session.start();
            } catch (IOException ignored) {
            }
        }
    }

    private void serve(Socket socket) {
        sessions.add(socket);
        try (socket) {
            String line = readLine(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            if (!token.equals(line)) {
                out.write(("ERR " + REFUSED + "\n").getBytes(StandardCharsets.UTF_8));
                return;
            }
            out.write((params + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            byte[] traffic = new byte[bytesPerSecond];
            for (;;) {
                out.write(traffic);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException ignored) {
            // the peer closed, or the server did
        } finally {
            sessions.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n' && b != -1) {
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name()).trim();
    }

    /** Stops listening, once the port is free again, and ends every session. */
    @Override
    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        acceptor.join();
        for (Socket session : sessions) {
            session.close();
        }
    }

    public static void main(String[] args) throws Exception {
        int bytesPerSecond = args.length > 3 ? Integer.parseInt(args[3]) : 1000;
        VpnServer server = new VpnServer(Integer.parseInt(args[0]), args[1], args[2], bytesPerSecond);
        System.out.println("VPN server on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
