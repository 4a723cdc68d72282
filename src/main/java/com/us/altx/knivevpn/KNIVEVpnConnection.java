/*
 * Runs a VPN session loop, with reconnects, on the thread that calls run(). Each pass starts a
 * sampling worker, asks the native layer for a tunnel configuration string, builds an Android tun
 * interface from it, and hands the descriptor to VPNStart, which blocks until the session ends.
 * The loop waits one second and reconnects until stop(), a null configuration or a VPNStart result
 * of 1 sets the stopped flag. It then reports the native error code to the listener. While a
 * session runs, the worker adds elapsed time to a seven-slot weekly record kept in MMKV and adds
 * byte deltas to per-minute traffic samples.
 */
package com.us.altx.knivevpn;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import androidx.annotation.Keep;

import com.tencent.mmkv.MMKV;

import com.google.common.primitives.Ints;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class KNIVEVpnConnection implements Runnable {

    static {
        // Runs once, when the class is initialized, so every native method below is bound before
        // any of them can be called.
        System.loadLibrary("knive");
    }

    public interface ErrorListener {
        void onError(int code);
    }

    /**
     * One weekday slot: day is the day of the year the slot was last counted for, and time is the
     * seconds of use counted on that day. Gson reads and writes these fields by name, and the Keep
     * annotation leaves them in place when the code is shrunk.
     */
    @Keep
    private class WeekInfo {
        public WeekInfo(int day, int time) {
            this.day = day;
            this.time = time;
        }
        public void addTime(int delta) {
            time += delta;
        }
        public int getDay() {
            return day;
        }
        public int getTime() {
            return time;
        }
        public void setDay(int day) {
            this.day = day;
        }
        public void setTime(int time) {
            this.time = time;
        }
        @SuppressLint("DefaultLocale")
        @Override
        public String toString() {
            return String.format("day = %d, time = %d", this.day, this.time);
        }
        private int day;
        private int time;
    }

    private native static String VPNInit(String endpoint, String token, String rsaPubKey);
    private native static int VPNStart(int fd);
    public  native static void VPNStop();
    public  native static int VPNState();
    public  native static long VPNDataUsage();
    public  native static int getErrorCode();
    public  native static void setErrorCode(int code);

    private final String endpoint;
    private final String token;
    /**
     * PEM text passed unchanged to VPNInit together with the endpoint and the token.
     */
    private final String publicKey = "-----BEGIN PUBLIC KEY-----\n" +
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAu3ERkFi80qAnQf78Jma8\n" +
            "NnbiBou2/9bNUyQYedE0SdC2oZkbhffSC2wRxCXcz2nXZNWyw2OBa1gVhFeeVAOq\n" +
            "NpHssDymS7KoiW1KzojUsUhCXUvPbV1oBj9AUTik4gHEugp7Fxw1HomWzH83Y7Jq\n" +
            "ry7RpVWhEEBzqEophyDOixNPhnmiiA9HAWi/RAGoiKJmg5JLM6kkWDeZ5NDEY8SU\n" +
            "1/AVuTE1YcxO8pvlyL0s3GaMPkGXpvaY1d4yarLRPZbyNrn/qMChPYVg0K27hIwC\n" +
            "5GL8f1zfD8J8XQ+pXKrVbnd4HEepHc3ZldMaK7RFID3J7n0DN/tfmyEvKVR3KZNg\n" +
            "nwIDAQAB\n" +
            "-----END PUBLIC KEY-----";

    private final VpnService vpnService;
    /**
     * Written by the run thread and read by stop() on another thread, hence volatile; it is null
     * between sessions.
     */
    private volatile ParcelFileDescriptor tunnel = null;
    private PendingIntent configIntent;
    /**
     * Once true, run() leaves its loop after the current pass instead of reconnecting.
     */
    private volatile boolean stopped;
    private ErrorListener listener;
    private MMKV kv = null;
    private int startTime = 0;
    /**
     * Synchronized because the worker thread writes it while binder calls read it. It is cleared
     * only at the start of run(), so samples from several reconnects within one run stay in one
     * list.
     */
    List<Integer> trafficSamples = Collections.synchronizedList(new ArrayList<>(60));   // 每分钟一个样本，记录该分钟内的流量
    /**
     * Seven slots indexed by weekday, Sunday first; each loadWeeklyUsage call replaces the array.
     */
    private WeekInfo[] weekInfos;

    public KNIVEVpnConnection(VpnService vpnService, String address, int port, String token) {
        this.stopped = false;
        this.vpnService = vpnService;
        this.endpoint = String.format("%s:%d", address, port);
        this.token = token;
        this.kv = MmkvStore.getInstance(vpnService);

    }

    private ParcelFileDescriptor buildTunnel(String config) throws PackageManager.NameNotFoundException {
        VpnService.Builder builder = vpnService.new Builder();
        for (String parameter : config.split(" ")) {
            String[] fields = parameter.split(",");
            try {
                switch (fields[0].charAt(0)) {
                    case 'm':
                        builder.setMtu(Short.parseShort(fields[1]));
                        break;
                    case 'r':
                        builder.addRoute(fields[1], Integer.parseInt(fields[2]));
                        break;
                    case 'd':
                        builder.addDnsServer(fields[1]);
                        break;
                    case 'a':
                        builder.addAddress(fields[1], Integer.parseInt(fields[2]));
                        break;
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Bad parameter: " + parameter);
            }
        }
        builder.setSession("KNIVEVPN").setConfigureIntent(configIntent);
        // Global mode, the default when the key is absent, routes every app except this one.
        boolean global_tunnel = kv.decodeBool("global_tunnel", true);
        if (!global_tunnel) {
            // Per-app mode reads a JSON object of package name to boolean, e.g. {"com.example.a":
            // true, "com.example.b": false} allows only com.example.a. If no entry is true, no app
            // is added, and the builder then applies the VPN to every app.
            String app_tunnel_switch = kv.decodeString("app_tunnel_switch", "{}");
            try {
                JSONObject jsonObject = new JSONObject(app_tunnel_switch);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    try {
                        String app_name = keys.next();
                        boolean isTunnel = jsonObject.getBoolean(app_name);
                        if (isTunnel) {
                            builder.addAllowedApplication(app_name);
                            System.out.print("use tunnel app: " + app_name);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // 不允许这个App通过VPN进行网络连接
            builder.addDisallowedApplication(vpnService.getPackageName());
        }
        return builder.establish();
    }

    /**
     * Returns at most the last 60 samples: with 75 stored, indices 15 to 74 are copied.
     */
    public int[] getTrafficSamples() {
        int size = trafficSamples.size();

        if (size > 60) {
            return Ints.toArray(trafficSamples.subList(size - 60, size));
        }

        return Ints.toArray(trafficSamples);
    }

    public int getUptime() {
        // Seconds since run() began, both sides in epoch seconds.
        int now = (int)(new Date().getTime() / 1000);
        return now - startTime;
    }

    void loadWeeklyUsage() {
        String jsonStr = kv.decodeString("weekly_usage");
        LogUtil.log("weekInfosInit weekly_usage: %s", jsonStr);
        // With no stored record, seven zeroed slots are created; otherwise the stored JSON array
        // is used as is.
        if (jsonStr == null) {
            weekInfos = new WeekInfo[7];
            for (int i = 0; i < 7; i++)
                weekInfos[i] = new WeekInfo(0, 0);
        } else {
            weekInfos = new Gson().fromJson(jsonStr, WeekInfo[].class);
        }
    }

    void saveWeeklyUsage() {
        String json = new Gson().toJson(weekInfos);
        kv.encode("weekly_usage", json);
        LogUtil.log("write weekly_usage: %s", json);
    }

    String getWeeklyUsageJson() {
        return new Gson().toJson(weekInfos);
    }

    /**
     * Runs on the worker thread for one session. Every five seconds it credits the elapsed time to
     * today's weekday slot, saves the record, and adds the byte delta since the last tick to the
     * current minute's sample. It ends only when interrupted.
     */
    private void recordTraffic() {
        try {

            loadWeeklyUsage();
            long usedBytes = VPNDataUsage();
            long startSec = new Date().getTime() / 1000;
            long prevSec = startSec;
            kv.remove("hour_record");
            int prevMin = -1;
            for (;;) {
                Thread.sleep(5000);
                Calendar calendar = Calendar.getInstance();
                long now = calendar.getTime().getTime() / 1000;
                // Calendar counts Sunday as 1, so the index runs 0 for Sunday to 6 for Saturday.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                if (dayOfWeek < weekInfos.length) {
                    // The stored day of year tells this week's day from an older one. On a Monday
                    // with day of year 100, a slot holding 100 gains the roughly 5 seconds since
                    // the last tick, while a slot holding 93, from the Monday before, is reset to
                    // day 100 with time 0, and that tick's seconds are not counted.
                    if (dayOfYear == weekInfos[dayOfWeek].getDay()) {
                        weekInfos[dayOfWeek].addTime((int) (now - prevSec));
                    } else {
                        weekInfos[dayOfWeek].setDay(dayOfYear);
                        weekInfos[dayOfWeek].setTime(0);
                    }
                }
                saveWeeklyUsage();
                // Minutes since the worker started: ticks at 5 to 55 seconds give 0, and the tick
                // at 60 seconds gives 1.
                int min = (int) (now - startSec) / 60;
                long newUsedBytes = VPNDataUsage();
                int diff = (int)(newUsedBytes - usedBytes);
                // The first tick always has prevMin -1, so it opens a new sample, and later ticks
                // in the same minute add to that last one. A reconnect starts a new worker with
                // prevMin -1, so it opens a fresh sample even within the same minute.
                if (prevMin == min) {
                    // 累加到当前分钟的样本，即最后一个
                    int last = trafficSamples.size() - 1;
                    int prev = trafficSamples.get(last);
                    trafficSamples.set(last, prev + diff);
                } else {
                    trafficSamples.add(diff);
                    prevMin = min;
                }

                usedBytes = newUsedBytes;
                prevSec = now;
            }
        } catch (InterruptedException e) {
            return;
        }

    }

    Thread newWorkerThread() {
        return new Thread(() -> {
            recordTraffic();
        });
    }

    @Override
    public void run() {
        // Samples and start time are reset once per run, not on each reconnect.
        trafficSamples.clear();
        startTime = (int)(new Date().getTime() / 1000);

        for (;;) {
            Thread worker = newWorkerThread();
            // Stays 0 when the pass fails before VPNStart returns, so the reconnect log then shows
            // reason 0.
            int state = 0;
            try {
                worker.start();
                String params = VPNInit(endpoint, token, publicKey);
                // A null configuration is final: stopped is set so the loop ends instead of
                // retrying.
                if (params == null) {
                    stopped = true;
                    throw new Exception("bad server");
                }
                tunnel = buildTunnel(params);
                // A stop() that came before the tunnel existed could not call VPNStop; it is
                // passed on here, so that VPNStart returns at once.
                if (stopped) VPNStop();
                // detachFd hands the descriptor to native code, and the ParcelFileDescriptor no
                // longer owns it, so the close below does not close the descriptor native code is
                // using.
                state = VPNStart(tunnel.detachFd());
                // A result of 1 also ends the loop, but a stop requested earlier is never cleared
                // by another result.
                if (!stopped) stopped = state == 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Each pass creates its own worker, so the old one is interrupted here whether the
                // pass ended normally or by an exception.
                worker.interrupt();
                if (tunnel != null) {
                    try {
                        tunnel.close();
                    } catch (Exception ignored) {
                    }
                    tunnel = null;
                }
            }
            if (stopped)
                break;
            LogUtil.log("vpn closed with reason %d, reconnect...", state);
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
        }
        startTime = 0;
        LogUtil.log("vpn stoped!");
        // Called on this thread with the native error code; setListener must have been called
        // before the loop ends.
        listener.onError(getErrorCode());
    }

    /**
     * The flag is set first so run() exits once VPNStart returns. With no tunnel yet, run() calls
     * VPNStop itself once it has built one.
     */
    public void stop() {
        stopped = true;
        if (tunnel != null) {
            VPNStop();
        } else LogUtil.log("tun device is null");
    }

    public void setConfigIntent(PendingIntent intent) {
        configIntent = intent;
    }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }
}
