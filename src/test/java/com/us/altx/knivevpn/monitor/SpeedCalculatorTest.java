/*
 * Pins SpeedCalculator's display rules: update takes a span and then the received and sent byte
 * counts, and a span of 1000 turns those counts into the shown per-second rates.
 */
package com.us.altx.knivevpn.monitor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeedCalculatorTest {

    private final SpeedCalculator calculator = new SpeedCalculator(RuntimeEnvironment.getApplication());

    private String shown(String key) {
        SpeedCalculator.SpeedInfo info = calculator.infoFor(key);
        return info.value + " " + info.unit;
    }

    @Test
    public void unitAndRoundingRules() {
        // Below 1,000,000 bytes the rate shows in whole KB, cut rather than rounded, so 999,999
        // gives 999.
        calculator.update(1000, 999_999, 0);
        assertEquals("999 KB/s", shown("down"));
        calculator.update(1000, 1_000_000, 2_500_000);
        assertEquals("1.0 MB/s", shown("down"));
        assertEquals("2.5 MB/s", shown("up"));
        // Total adds both directions: 1.0 + 2.5 = 3.5.
        assertEquals("3.5 MB/s", shown("total"));
        // Larger rates drop the decimal, so 45,600,000 gives 45, and 100,000,000 is capped at 99+.
        calculator.update(1000, 45_600_000, 0);
        assertEquals("45 MB/s", shown("down"));
        calculator.update(1000, 100_000_000, 0);
        assertEquals("99+ MB/s", shown("down"));
        // A zero span yields 0 KB/s.
        calculator.update(0, 100_000_000, 0);
        assertEquals("0 KB/s", shown("down"));
    }
}
