/*
 * Hosts the VPN as an Android VpnService that owns at most one KNIVEVpnConnection at a time,
 * guarded by a lock on the class. A VPNSTART intent takes its server arguments from the extras and
 * saves them to MMKV, or reads them back from MMKV when there are no extras, then starts the
 * connection in the foreground on its own thread. A VPNSTOP intent asks the connection to stop.
 * When the connection's loop ends, its listener clears the connection and removes the
 * notification. The binder gives the activity status figures from the connection and the native
 * layer.
 */
package com.us.altx.knivevpn;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.net.VpnService;
import android.os.BaseBundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tencent.mmkv.MMKV;

import com.caverock.androidsvg.SVG;

public class MyVpnService extends VpnService {

    /**
     * Methods that need the connection copy it to a local first, because the connection thread may
     * set the volatile field to null between the check and the use.
     */
    private final IVpnService.VpnServiceStub binder = new IVpnService.VpnServiceStub() {
        @Override
        public String getWeeklyUsage() {
            KNIVEVpnConnection conn = connection;
            if (conn == null) {
                // With no connection, the last weekly record saved to MMKV is returned, or null if
                // none was ever saved.
                return kv.decodeString("weekly_usage");
            }

            return conn.getWeeklyUsageJson();
        }

        @Override
        public int getErrorCode() {
            return KNIVEVpnConnection.getErrorCode();
        }

        @Override
        public void setErrorCode(int code) {
            KNIVEVpnConnection.setErrorCode(code);
        }

        @Override
        public int[] getRecentUsage() {
            KNIVEVpnConnection conn = connection;
            if (conn == null)
                return null;

            return conn.getTrafficSamples();
        }

        @Override
        public long getDataUsage() {
            return KNIVEVpnConnection.VPNDataUsage();
        }

        @Override
        public int getState() {
            return KNIVEVpnConnection.VPNState();
        }

        @Override
        public int getElapsedSeconds() {
            KNIVEVpnConnection conn = connection;
            if (conn == null)
                return 0;

            return conn.getUptime();
        }

        @Override
        public boolean isDisconnected() {
            // True only when no connection object exists, so this stays false during the
            // one-second reconnect pauses.
            return connection == null;
        }
    };

    private PendingIntent configIntent;
    /**
     * Last server arguments received; city and flag also feed the status notification.
     */
    String address;
    int port;
    String token;
    String country, city, flag;
    private MMKV kv;

    /**
     * Set under the class lock when a session starts and cleared by onConnectionClosed on the
     * connection thread.
     */
    private volatile KNIVEVpnConnection connection = null;

    @Override
    public void onCreate() {
        LogUtil.init(this);
        LogUtil.log("service created");
        kv = MmkvStore.getInstance(this);
        kv.enableAutoKeyExpire(MMKV.ExpireNever);
        // Opens MainActivity when tapped, both from the notification and from the system VPN
        // settings.
        configIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startConnection(final String serverAddress, final int serverPort, String token) {
        synchronized (MyVpnService.class) {
            // A start request while a connection exists is ignored, though onStartCommand has
            // already saved its arguments.
            if (connection == null) {
                connection = new KNIVEVpnConnection(MyVpnService.this, serverAddress, serverPort, token);
                LogUtil.log("vpn server received server: %s port %d", serverAddress, serverPort);
                // Shown before the thread starts, so that a loop that ends at once still removes it.
                startForeground(2, buildStatusNotification().build());
                startConnectionThread(connection);
            }
        }
    }

    private void createNotificationChannel() {
      // Create the NotificationChannel, but only on API 26+
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "VPN";
            // Registers the "VPN Service" channel id that buildStatusNotification also uses.
            NotificationChannel channel = new NotificationChannel("VPN Service", name, NotificationManager.IMPORTANCE_DEFAULT);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void stopConnection() {
        synchronized (MyVpnService.class) {
            if (connection != null) {
                connection.stop();
            } else {
                LogUtil.log("connection is null, stop self");
                // With no connection, only the foreground notification is removed.
                stopForeground(true);
            }
        }
    }

    /**
     * Runs on the connection thread when its loop ends; the error code is not used here, and
     * clearing the field lets the next start create a fresh connection.
     */
    private void onConnectionClosed(int code) {
        connection = null;
        stopForeground(true);
    }

    private void startConnectionThread(KNIVEVpnConnection conn) {
        final Thread thread = new Thread(conn, "KNIVEVpnThread");
        conn.setConfigIntent(configIntent);
        // The listener must be set before the thread starts, because run() calls it when the loop
        // ends.
        conn.setListener(this::onConnectionClosed);
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.log("VPN service onStartCommand called");
        createNotificationChannel();
        // A null intent starts nothing and asks not to be restarted.
        if (intent == null) {
            LogUtil.log("intent is null!!");
            return START_NOT_STICKY;
        }
        if ("VPNSTOP".equals(intent.getAction())) {
            LogUtil.log("service: disconnect");
            stopConnection();
            return START_NOT_STICKY;
        }
        if ("VPNSTART".equals(intent.getAction())) {
            LogUtil.log("onStartCommand: request to connect");
            BaseBundle bundle = intent.getExtras();
            // Without extras, the saved arguments are used; a missing address or token, or port 0,
            // abandons the start.
            if (bundle == null) {
                LogUtil.log("bundle is null, try it from mmkv");
                address = kv.decodeString("vpn.address");
                port = kv.decodeInt("vpn.port");
                token = kv.decodeString("vpn.token");
                country = kv.decodeString("vpn.country");
                city = kv.decodeString("vpn.city");
                flag = kv.decodeString("vpn.flag");
                if (address == null || port == 0 || token == null) {
                    return START_NOT_STICKY;
                }
            } else {
                address = bundle.getString("address");
                port = bundle.getInt("port");
                token = bundle.getString("token");
                country = bundle.getString("country");
                city = bundle.getString("city");
                flag = bundle.getString("flag");
                // Each set of extras is saved so that a later start without extras can reuse it.
                kv.encode("vpn.address", address);
                kv.encode("vpn.port", port);
                kv.encode("vpn.token", token);
                kv.encode("vpn.country", country);
                kv.encode("vpn.city", city);
                kv.encode("vpn.flag", flag);
            }
            startConnection(address, port, token);
            // Sticky only after a start request; all other paths return START_NOT_STICKY.
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public NotificationCompat.Builder buildStatusNotification() {
        NotificationCompat.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence name = "VPN Service";
            // Uses the same channel id that createNotificationChannel registers.
            NotificationChannel channel = new NotificationChannel("VPN Service", name, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(this, "VPN Service");
        } else {
            builder = new NotificationCompat.Builder(this);
        }
        final RemoteViews views = new RemoteViews(getPackageName(), R.layout.view_vpn_status);
        // Uses the city from the last start request; a null city shows as "null".
        String desc = String.format("VPN connected to %s", city);
        views.setTextViewText(R.id.vpnstatusText, desc);
        try {
            // The flag string is parsed as SVG text; when parsing or rendering fails, the
            // notification is shown without the flag image.
            SVG svg = SVG.getFromString(flag);
            views.setImageViewBitmap(R.id.serverFlag, DrawableUtil.toBitmap(new PictureDrawable(svg.renderToPicture())));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ongoing and silent, with the custom layout used for both the collapsed and the expanded
        // view.
        builder.setSmallIcon(R.drawable.vpnstatus)
                .setContentTitle(desc)
                .setContent(views)
                .setOnlyAlertOnce(true).setSilent(true)
                .setContentIntent(configIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomBigContentView(views)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setOngoing(true);
        return builder;
    }
}
