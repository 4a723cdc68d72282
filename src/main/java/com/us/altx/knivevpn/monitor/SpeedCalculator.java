/*
 * Converts per-sample byte counts into bytes-per-second rates for total, download and upload
 * traffic, keeping a formatted value and unit for each. update stores the new rates and reformats
 * all three SpeedInfo objects together, so a reader sees one consistent sample; infoFor selects
 * one of them by key.
 */
package com.us.altx.knivevpn.monitor;

import android.content.Context;

import java.util.Locale;

final class SpeedCalculator {

    private Context context;

    private long totalSpeed = 0;
    private long downSpeed = 0;
    private long upSpeed = 0;

    SpeedInfo totalInfo = new SpeedInfo();
    SpeedInfo downInfo = new SpeedInfo();
    SpeedInfo upInfo = new SpeedInfo();

    SpeedCalculator(Context context) {
        this.context = context;
        refreshInfos();
    }

    private void refreshInfos() {
        totalInfo.formatSpeed(totalSpeed);
        downInfo.formatSpeed(downSpeed);
        upInfo.formatSpeed(upSpeed);
    }

    void update(long time, long diffRxBytes, long diffTxBytes) {
        long totalBytes = diffRxBytes + diffTxBytes;
        long currentTotalSpeed = 0;
        long currentDownSpeed = 0;
        long currentUpSpeed = 0;
        // A zero or negative interval leaves every rate at 0 instead of dividing by zero.
        if (time > 0) {
            // Rates are whole bytes per second: 2,500,000 bytes over 1000 ms gives 2,500,000, and
            // 300 bytes over 2000 ms gives 150.
            currentTotalSpeed = totalBytes * 1_000 / time;
            currentDownSpeed = diffRxBytes * 1_000 / time;
            currentUpSpeed = diffTxBytes * 1_000 / time;
        }
        totalSpeed = currentTotalSpeed;
        downSpeed = currentDownSpeed;
        upSpeed = currentUpSpeed;
        refreshInfos();
    }

    SpeedInfo infoFor(String key) {
        switch (key) {
            case "up":
                return upInfo;
            case "down":
                return downInfo;
            default:
                // Any key other than up or down, including total, selects the combined rate.
                return totalInfo;
        }
    }

    class SpeedInfo {
        String value;
        String unit;

        private void formatSpeed(long bytes) {
            // Without a context the value and unit are left as they are.
            if (context == null) return;

            long KB = 1_000, MB = 1_000_000, _100_MB = 100_000_000;
            // Units are decimal: 999,999 B/s shows 999 KB/s by truncation, 2,500,000 shows 2.5
            // MB/s with one rounded decimal, 99,999,999 shows 99 MB/s, and 100,000,000 or more
            // shows 99+.
            if (bytes < MB) {
                unit = "KB/s";
                value = String.valueOf(bytes / KB);
            } else {
                unit = "MB/s";
                if (bytes < 10 * MB) {
                    value = String.format(Locale.ENGLISH, "%.1f", (bytes / (double) MB));
                } else if (bytes >= _100_MB) {
                    value = "99+";
                } else {
                    value = String.valueOf(bytes / MB);
                }
            }
        }
    }
}
