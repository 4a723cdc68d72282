/*
 * Follows the speed notification through MonitorStart, a span with the screen off, unlocking and
 * MonitorStop, with AppHost setting the total byte counters and moving time forward.
 */
package com.us.altx.knivevpn.monitor;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.us.altx.knivevpn.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.io.PrintStream;

@RunWith(RobolectricTestRunner.class)
public class IndicatorServiceTest {

    private final AppHost host = new AppHost(new PrintStream(OutputStream.nullOutputStream()));

    private String speedShown() {
        StatusBarNotification[] shown = RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class).getActiveNotifications();
        if (shown.length == 0) {
            return null;
        }
        // The speed indicator posts under id 1, and its title carries both speeds.
        assertEquals(1, shown[0].getId());
        return String.valueOf(shown[0].getNotification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void showsSpeedsEachSecondWhileTheScreenIsInUse() throws Exception {
        host.launch();
        host.run("traffic 1000000 1000000");
        host.run("MonitorStart");
        host.run("traffic 3500000 1500000");
        // One second after the counters rise by 2,500,000 received and 500,000 sent, the title
        // shows 2.5 MB/s and 500 KB/s.
        host.run("wait 1");
        assertEquals("↓: 2.5/MB/s   ↑: 500/KB/s", speedShown());

        host.run("screen off");
        host.run("traffic 5500000 1500000");
        host.run("wait 1");
        // While the screen is off the counters rise, yet the title keeps its last values.
        assertEquals("↓: 2.5/MB/s   ↑: 500/KB/s", speedShown());

        // The first tick after unlocking spreads the bytes over the whole time off.
        host.run("screen on");
        // The 2,000,000 bytes received while off, spread over about one second, show as 2.0 MB/s;
        // the sent bytes did not change, so up shows 0.
        assertEquals("↓: 2.0/MB/s   ↑: 0/KB/s", speedShown());

        host.run("MonitorStop");
        assertEquals(null, speedShown());
    }
}
