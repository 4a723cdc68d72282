/*
 * Drives MainActivity through AppHost as the Flutter UI would: first unknown channel methods and
 * the log file, then a refused VPN consent followed by a granted one against a local VpnServer.
 */
package com.us.altx.knivevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.us.altx.knivevpn.stubs.VpnServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Output from run is discarded; the assertions read the answers of call instead.
     */
    private final AppHost host = new AppHost(new PrintStream(OutputStream.nullOutputStream()));

    @Before
    public void launch() {
        host.launch();
    }

    @Test
    public void logFileHoldsTheAppsLinesAndUnknownMethodsAnswerMinusOne() throws Exception {
        assertEquals(-1, host.call("NoSuchMethod", null));

        // LogFile answers the log's path, and the file already holds the launch line and the line
        // for the unknown method.
        String log = new String(Files.readAllBytes(Paths.get((String) host.call("LogFile", null))));
        assertTrue(log, log.contains("app start\n"));
        assertTrue(log, log.contains("unknown channel method NoSuchMethod\n"));
    }

    @Test
    public void refusedConsentReportsFiveAndEightUntilTheNextStart() throws Exception {
        try (VpnServer server = new VpnServer(0, "token", "m,1400 a,10.8.0.2,32", 0)) {
            Map<String, Object> arguments = new HashMap<>();
            arguments.put("address", "127.0.0.1");
            arguments.put("port", server.getPort());
            arguments.put("token", "token");

            // Deny makes the consent screen appear at VPNStart and answers it as cancelled.
            host.run("consent deny");
            host.call("VPNStart", arguments);
            // After the refusal the state is 5, the error is 8 and no tunnel is working.
            assertEquals(5, host.call("VPNState", null));
            assertEquals(8, host.call("VPNError", null));
            assertEquals(false, host.call("VPNWorking", null));

            // Grant still shows the screen once, because its prepare result stays set until
            // AppHost answers OK and clears it.
            host.run("consent grant");
            host.call("VPNStart", arguments);
            assertNotEquals(5, host.call("VPNState", null));
            // An error of 0 shows that the new start does not keep the refused run's code.
            assertEquals(0, host.call("VPNError", null));
            assertEquals(true, host.call("VPNWorking", null));
            // Stopped here so the session ends before try-with-resources closes the server.
            host.call("VPNStop", null);
        }
    }
}
