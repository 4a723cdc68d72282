/*
 * Runs a foreground service that shows live network speed. Once started, a repeating task on the
 * service's Handler reads device-wide TrafficStats totals each second, turns the byte and time
 * differences since the previous sample into rates through SpeedCalculator, and hands them to
 * SpeedNotifier to redraw the notification. A screen receiver pauses the task when the screen
 * turns off and resumes it after unlock, lowering and raising the notification priority along with
 * it. The last* fields are shared between onCreate and the task and hold the previous sample.
 */
package com.us.altx.knivevpn.monitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.IBinder;

import logging.Logger;

public class IndicatorService extends Service {

    private long lastRxBytes = 0, lastTxBytes = 0;
    private long lastSampleTime = 0;

    private SpeedCalculator speedCalculator;
    private SpeedNotifier speedNotifier;
    private boolean foregroundStarted = false;

    private final Handler handler = new Handler();
    /**
     * Each run measures against the previous sample and then replaces it; for example 1,000,000
     * received bytes over 1000 ms becomes 1,000,000 B/s down. After a screen-off pause the next
     * run averages over the whole pause, since the baseline is not reset.
     */
    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            long currentRxBytes = TrafficStats.getTotalRxBytes();
            long currentTxBytes = TrafficStats.getTotalTxBytes();
            long diffRxBytes = currentRxBytes - lastRxBytes;
            long diffTxBytes = currentTxBytes - lastTxBytes;
            long currentTime = System.currentTimeMillis();
            long diffTime = currentTime - lastSampleTime;

            // Update last values
            lastRxBytes = currentRxBytes;
            lastTxBytes = currentTxBytes;
            lastSampleTime = currentTime;

            // Calculate speeds
            speedCalculator.update(diffTime, diffRxBytes, diffTxBytes);
            speedNotifier.updateNotification(speedCalculator);

            // Re-posting itself keeps one sample per second until stopUpdates removes the pending
            // callback.
            handler.postDelayed(this, 1000);
        }
    };

    private void startForegroundNotification() {
        // Guards against calling startForeground again on repeated start commands.
        if (foregroundStarted) return;
        speedNotifier.startForegroundNotification(this);
        foregroundStarted = true;
    }
    private void stopUpdates() {
        handler.removeCallbacks(updateTask);
    }
    private void stopForegroundNotification() {
        if (foregroundStarted) {
            speedNotifier.stopForegroundService(this);
            foregroundStarted = false;
        }
    }

    String tag = "IndicatorService";

    private void startUpdates() {
        // Removing any pending run first keeps a single loop alive when startUpdates is called
        // while one is already scheduled.
        handler.removeCallbacks(updateTask);
        handler.post(updateTask);
    }

    boolean receiverRegistered = false;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }

            switch (intent.getAction()) {
                case Intent.ACTION_SCREEN_OFF:
                    // Sampling stops while the screen is off; the lowered priority shows only when
                    // the next update rebuilds the notification.
                    stopUpdates();
                    speedNotifier.setMinPriority();
                    break;
                // USER_PRESENT fires after unlock rather than at screen on, so updates resume only
                // once the keyguard is dismissed.
                case Intent.ACTION_USER_PRESENT:
                    Logger.log(tag, "user present");
                    startUpdates();
                    speedNotifier.setDefaultPriority();
                    break;
            }
        }
    };

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // On a repeated start command foregroundStarted is already true from the first one, so the
        // earlier registration is removed before registering again.
        if (foregroundStarted) {
            unregisterReceiver(screenReceiver);
        }
        registerReceiver(screenReceiver, filter);
        receiverRegistered = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.log(tag, "Netmonitor create");
        // Seeding the baseline here keeps the first sample from reporting the whole counter since
        // boot as one second's traffic.
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();
        lastSampleTime = System.currentTimeMillis();
        speedCalculator = new SpeedCalculator(this);
        speedNotifier = new SpeedNotifier(this);
    }

    @Override
    public void onDestroy() {
        stopUpdates();
        // receiverRegistered is set only by the first registration, so a service destroyed before
        // any start command skips unregistering.
        if (receiverRegistered) unregisterReceiver(screenReceiver);
        stopForegroundNotification();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log(tag, "Netmonitor onStartCommand");
        registerScreenReceiver();
        startForegroundNotification();
        startUpdates();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, running onStartCommand again.
        return START_REDELIVER_INTENT;
    }
}
