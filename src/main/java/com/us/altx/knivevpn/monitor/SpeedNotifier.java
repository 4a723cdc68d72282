/*
 * Builds and refreshes a foreground notification that shows network speed. The small icon is a
 * 96x96 bitmap redrawn with a speed number and unit, and the content text shows the down and up
 * rates. The constructor runs init, which prepares paints and the bitmap before the first
 * renderIcon call, creates a channel on Android O and later, and configures one builder reused by
 * every later call. Both startForegroundNotification and updateNotification use notification id 1,
 * so each update replaces the foreground notification in place.
 */
package com.us.altx.knivevpn.monitor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.us.altx.knivevpn.R;

public class SpeedNotifier {
    private Context context;
    private RemoteViews remoteViews;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    private Paint speedPaint, unitPaint;
    private Bitmap iconBitmap;
    private Canvas iconCanvas;
    /**
     * Key passed to SpeedCalculator.infoFor to choose which figure goes into the icon; nothing
     * here changes it from "total".
     */
    private String currentKey = "total";

    SpeedNotifier(Context context) {
        this.context = context;
        init();
    }

    /**
     * Reuses the one shared bitmap on every call, so initPaints must already have created
     * iconCanvas. Both texts are centred at x=48, the middle of the 96 px width; the speed
     * baseline is at 52 and the unit baseline is at 95, near the bottom edge.
     */
    private IconCompat renderIcon(String speed, String unit) {
        // CLEAR mode wipes the previous pixels; drawing transparent with the default blend mode
        // would leave the old text visible under the new text.
        iconCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        iconCanvas.drawText(speed, 48, 52, speedPaint);
        iconCanvas.drawText(unit, 48, 95, unitPaint);
        return IconCompat.createWithBitmap(iconBitmap);
    }

    private void init() {
        initPaints();

        notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder;
        // Notification channels exist only from API 26; older versions use the builder constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String id = "NetspeedMontior";
            NotificationChannel chan =
                    new NotificationChannel(id, "netspeed monitor", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(chan);
            builder = new NotificationCompat.Builder(context, id);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        notificationBuilder = builder;
        // Kept as an untouched template; updateNotification clones it instead of editing it.
        remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.view_indicator_notification);
        // The first icon reads "0" over "KB/s" until a speed is measured.
        builder
                .setSmallIcon(renderIcon("0", "KB/s"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContent(remoteViews)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setOngoing(true)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setAutoCancel(true);
    }

    private void initPaints() {
        speedPaint = new Paint();
        speedPaint.setAntiAlias(true);
        speedPaint.setTextSize(65);
        speedPaint.setTextAlign(Paint.Align.CENTER);
        speedPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));

        unitPaint = new Paint();
        unitPaint.setAntiAlias(true);
        unitPaint.setTextSize(40);
        unitPaint.setTextAlign(Paint.Align.CENTER);
        unitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        iconBitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        iconCanvas = new Canvas(iconBitmap);
    }

    /**
     * Changes only the builder, so it takes effect at the next build in
     * startForegroundNotification or updateNotification.
     */
    void setMinPriority() {
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
    }

    /**
     * Sets LOW, which replaces the HIGH priority set in init.
     */
    void setDefaultPriority() {
        notificationBuilder.setPriority(NotificationCompat.PRIORITY_LOW);
    }

    void startForegroundNotification(Service service) {

        service.startForeground(1, notificationBuilder.build());
    }

    void stopForegroundService(Service service) {
        service.stopSelf();
    }

    void updateNotification(SpeedCalculator speedCalculator) {
        SpeedCalculator.SpeedInfo speedInfo = speedCalculator.infoFor(currentKey);
        notificationBuilder.setSmallIcon(renderIcon(speedInfo.value, speedInfo.unit));
        // A RemoteViews records each setter call as an action, so cloning the clean template keeps
        // the recorded actions from growing with every update.
        RemoteViews remote = remoteViews.clone();
        // For example, down "12"/"KB" and up "3"/"KB" give "↓: 12/KB   ↑: 3/KB".
        String str =
                String.format(
                        "↓: %s/%s   ↑: %s/%s",
                        speedCalculator.downInfo.value,
                        speedCalculator.downInfo.unit,
                        speedCalculator.upInfo.value,
                        speedCalculator.upInfo.unit);

        remote.setTextViewText(R.id.notificationText, str);
        notificationBuilder.setContent(remote);
        notificationBuilder.setContentTitle(str);

        // Reusing id 1 replaces the existing notification; setOnlyAlertOnce and setSilent keep
        // these repeated posts from alerting.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
