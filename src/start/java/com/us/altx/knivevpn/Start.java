package com.us.altx.knivevpn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start: runs the app under Robolectric, which plays Android, and reads lines from standard
 * input until its end, each a call or an event from the app's hosts (see AppHost and the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AppHost host = new AppHost(System.out);
        host.launch();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                host.run(line);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
