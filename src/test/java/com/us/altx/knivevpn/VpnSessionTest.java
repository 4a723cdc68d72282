/*
 * Runs whole VPN sessions through AppHost against a local VpnServer: connecting with a
 * notification, stopping early or normally, per-app routing from stored settings, a refused token,
 * reconnecting after the server drops, and weekly records with a restart from the stored server.
 * Each test gets a new server and a launched app, and afterwards the VPN is stopped and awaited
 * before the server closes.
 */
package com.us.altx.knivevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.service.notification.StatusBarNotification;
import android.widget.ImageView;

import com.us.altx.knivevpn.stubs.ShadowVpnServiceBuilder;
import com.us.altx.knivevpn.stubs.VpnServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class VpnSessionTest {

    private static final String PARAMS = "m,1400 a,10.8.0.2,32 r,0.0.0.0,0 d,1.1.1.1";
    /**
     * A 30 by 20 SVG, so the flag in the connected notification is checked to be 30 pixels wide.
     */
    private static final String FLAG = "<svg xmlns='http://www.w3.org/2000/svg' width='30' height='20'>"
            + "<rect width='30' height='20' fill='#bc002d'/></svg>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost(new PrintStream(OutputStream.nullOutputStream()));
    private VpnServer server;

    @Before
    public void launch() throws Exception {
        server = new VpnServer(0, "token", PARAMS, 1000);
        host.launch();
    }

    @After
    public void stop() throws Exception {
        // The VPN is stopped and awaited before the server closes, since a session whose server
        // goes away reconnects rather than ending.
        host.call("VPNStop", null);
        awaitCall("VPNWorking", false);
        server.close();
    }

    /**
     * Builds the VPNStart arguments; the port is read from the current server field, so it follows
     * a replaced server.
     */
    private Map<String, Object> server(String token) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("address", "127.0.0.1");
        arguments.put("port", server.getPort());
        arguments.put("token", token);
        arguments.put("country", "JP");
        arguments.put("city", "Tokyo");
        arguments.put("flag", FLAG);
        return arguments;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 150 steps of 100 ms, about 15 seconds, each running what falls due on the main
        // looper; the assertion afterwards fails if the condition is still false.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            host.waitFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private void awaitCall(String method, Object expected) throws InterruptedException {
        // The expected value goes first, so a null answer compares false instead of throwing; an
        // Integer expected value never equals a Long answer.
        await(() -> expected.equals(host.call(method, null)));
    }

    private StatusBarNotification[] notifications() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    @Test
    public void connectsWithStatusNotificationAndDisconnects() throws Exception {
        host.call("VPNStart", server("token"));
        awaitCall("VPNState", 2);
        assertEquals(true, host.call("VPNWorking", null));
        // In global mode all traffic is routed, and only the app's own package is left out.
        assertEquals("tunnel: mtu 1400 address [10.8.0.2/32] route [0.0.0.0/0] dns [1.1.1.1]"
                + " allowed [] disallowed [com.us.altx.knivevpn]", ShadowVpnServiceBuilder.lastTunnel);

        StatusBarNotification shown = notifications()[0];
        // The VPN notification uses id 2, apart from the speed indicator's id 1.
        assertEquals(2, shown.getId());
        Notification notification = shown.getNotification();
        assertEquals("VPN connected to Tokyo", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The RemoteViews are inflated to reach the flag view; a width of 30 means the SVG was
        // drawn at its own size.
        ImageView flag = notification.contentView.apply(app, null).findViewById(R.id.serverFlag);
        assertEquals(30, ((BitmapDrawable) flag.getDrawable()).getBitmap().getWidth());

        long usage = (Long) host.call("VPNDataUsage", null);
        int startTime = (Integer) host.call("VPNStartTime", null);
        // Both values must rise above their first readings while connected, so the byte count and
        // the timer both move forward.
        await(() -> (Long) host.call("VPNDataUsage", null) > usage
                && (Integer) host.call("VPNStartTime", null) > startTime);

        host.call("VPNStop", null);
        awaitCall("VPNWorking", false);
        assertEquals(0, host.call("VPNState", null));
        assertEquals(0, notifications().length);
    }

    @Test
    public void stopBeforeTheServerAnswersEndsTheSession() throws Exception {
        // A bare socket with a backlog of 1 accepts the connection but answers nothing until the
        // test writes to it.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Map<String, Object> arguments = server("token");
            arguments.put("port", slow.getLocalPort());
            host.call("VPNStart", arguments);
            try (Socket session = slow.accept()) {
                host.call("VPNStop", null);
                // The parameters arrive only after the stop, and the session must still end rather
                // than come up.
                session.getOutputStream().write((PARAMS + "\n").getBytes(StandardCharsets.UTF_8));
                awaitCall("VPNWorking", false);
                assertEquals(0, host.call("VPNState", null));
            }
        }
    }

    @Test
    public void perAppModeRoutesOnlyTheAppsSetTrue() throws Exception {
        // Per-app mode: only entries set to true become allowed packages, while the false entry
        // and the non-boolean one are left out, and nothing is disallowed.
        host.run("set global_tunnel false");
        host.run("set app_tunnel_switch {\"com.a\":true,\"com.b\":false,\"com.c\":\"bad\"}");
        host.call("VPNStart", server("token"));
        awaitCall("VPNState", 2);
        assertEquals("tunnel: mtu 1400 address [10.8.0.2/32] route [0.0.0.0/0] dns [1.1.1.1]"
                + " allowed [com.a] disallowed []", ShadowVpnServiceBuilder.lastTunnel);
    }

    @Test
    public void refusedTokenEndsTheLoopWithTheServersCode() throws Exception {
        host.call("VPNStart", server("wrong"));
        awaitCall("VPNWorking", false);
        // The stub's refusal code becomes VPNError, and no notification is posted.
        assertEquals(VpnServer.REFUSED, host.call("VPNError", null));
        assertEquals(0, notifications().length);
    }

    @Test
    public void sessionEndedByTheServerReconnects() throws Exception {
        host.call("VPNStart", server("token"));
        awaitCall("VPNState", 2);
        int port = server.getPort();
        // Closing ends the session from the server side; a new server on the same port lets the
        // reconnect succeed.
        server.close();
        server = new VpnServer(port, "token", PARAMS, 1000);

        String log = (String) host.call("LogFile", null);
        // Polls the log file for the reconnect line; BooleanSupplier cannot throw checked
        // exceptions, so they become an AssertionError.
        await(() -> {
            try {
                return new String(Files.readAllBytes(Paths.get(log))).contains("vpn closed with reason 0, reconnect...");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        awaitCall("VPNState", 2);
        assertEquals(true, host.call("VPNWorking", null));
    }

    @Test
    public void weeklyAndTrafficRecordsAndRestartFromTheStoredServer() throws Exception {
        // Nothing stored yet: a start without extras does nothing.
        app.startService(new Intent(app, MyVpnService.class).setAction("VPNSTART"));
        host.waitFor(Duration.ofMillis(500));
        assertEquals(false, host.call("VPNWorking", null));

        host.call("VPNStart", server("token"));
        awaitCall("VPNState", 2);
        // Waits until the traffic detail is an int array with one entry.
        await(() -> host.call("VPNTrafficDetail", null) instanceof int[]
                && ((int[]) host.call("VPNTrafficDetail", null)).length == 1);
        String weekly = (String) host.call("VPNWeeklyRecord", null);
        // DAY_OF_WEEK runs from 1 to 7 starting on Sunday, so a Wednesday (4) gives index 3 into
        // the seven-day array, whose entry holds today's DAY_OF_YEAR.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                new JSONArray(weekly).getJSONObject(today).getInt("day"));
        assertEquals(7, new JSONArray(weekly).length());

        host.call("VPNStop", null);
        awaitCall("VPNWorking", false);
        assertNotNull(host.call("VPNWeeklyRecord", null));
        // Stopping leaves the weekly record exactly as it was.
        assertEquals(weekly, host.call("VPNWeeklyRecord", null));

        // The same start without extras now connects, using the server stored by the earlier
        // VPNStart.
        app.startService(new Intent(app, MyVpnService.class).setAction("VPNSTART"));
        awaitCall("VPNState", 2);
        assertEquals(true, host.call("VPNWorking", null));
    }
}
