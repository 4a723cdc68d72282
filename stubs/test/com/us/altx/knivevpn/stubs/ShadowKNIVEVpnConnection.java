/*
 * Stand-in for the native VPN core of the library knive (not in this repository):
 * KNIVEVpnConnection's natives as a Robolectric shadow, registered in robolectric.properties.
 * VPNInit connects to the server at address:port and sends the token as one line; the server
 * answers one line, the tunnel parameters or "ERR <code>". VPNStart is the running session: every
 * byte the server sends is counted as data usage until the stream ends.
 */
package com.us.altx.knivevpn.stubs;

import com.us.altx.knivevpn.KNIVEVpnConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

@Implements(KNIVEVpnConnection.class)
public class ShadowKNIVEVpnConnection {

    /** The error code stored when the server can't be reached or breaks the protocol. */
    static final int ERROR_UNREACHABLE = 1;

    private static final int IDLE = 0, CONNECTING = 1, CONNECTED = 2;

    private static volatile int state = IDLE;
    private static volatile int errorCode;
    private static final AtomicLong dataUsage = new AtomicLong();
    private static volatile Socket session;
    private static volatile boolean stopRequested;

    @Implementation
    protected static String VPNInit(String endpoint, String token, String rsaPubKey) {
        state = CONNECTING;
        errorCode = 0;
        stopRequested = false;
        int colon = endpoint.lastIndexOf(':');
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(endpoint.substring(0, colon),
                    Integer.parseInt(endpoint.substring(colon + 1))), 5000);
            OutputStream out = socket.getOutputStream();
            out.write((token + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String answer = readLine(socket.getInputStream());
            if (answer != null && !answer.startsWith("ERR ")) {
                session = socket;
                return answer;
            }
            errorCode = answer == null ? ERROR_UNREACHABLE : Integer.parseInt(answer.substring(4).trim());
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_UNREACHABLE;
        }
        close(socket);
        state = IDLE;
        return null;
    }

    /**
     * Returns 1 when VPNStop ended the session and 0 when the server did.
     */
    @Implementation
    protected static int VPNStart(int fd) {
        Socket socket = session;
        state = CONNECTED;
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                dataUsage.addAndGet(n);
            }
        } catch (IOException ignored) {
        } finally {
            close(socket);
            session = null;
            state = IDLE;
        }
        return stopRequested ? 1 : 0;
    }

    @Implementation
    protected static void VPNStop() {
        stopRequested = true;
        Socket socket = session;
        if (socket != null) {
            close(socket);
        }
    }

    @Implementation
    protected static int VPNState() {
        return state;
    }

    @Implementation
    protected static long VPNDataUsage() {
        return dataUsage.get();
    }

    @Implementation
    protected static int getErrorCode() {
        return errorCode;
    }

    @Implementation
    protected static void setErrorCode(int code) {
        errorCode = code;
    }

    /** The state of a newly loaded library, for a new process. */
    public static void reset() {
        VPNStop();
        state = IDLE;
        errorCode = 0;
        dataUsage.set(0);
    }

    /** Reads up to a newline byte by byte, so that no byte of the traffic after it is taken. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b == -1) {
                return null;
            }
            line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8.name()).trim();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
