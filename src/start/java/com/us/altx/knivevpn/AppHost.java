package com.us.altx.knivevpn;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.tencent.mmkv.MMKV;
import com.us.altx.knivevpn.stubs.ShadowKNIVEVpnConnection;

import io.flutter.plugin.common.MethodCall;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the app's two hosts, for the start and the tests alike. Android's part that Robolectric
 * leaves to its caller: started services get their intents, MainActivity's bindService reaches the
 * live MyVpnService, the VPN consent screen is answered, and the byte counters, the screen and time
 * move on. The Flutter UI's part: calls on MainActivity/Channel, and the settings it writes to the
 * shared store.
 */
public class AppHost {

    static final String CHANNEL = "MainActivity/Channel";

    private static final Intent CONSENT_SCREEN =
            new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final PrintStream out;
    private ActivityController<MainActivity> activity;
    private int consentAnswer = Activity.RESULT_OK;
    private int startId;

    public AppHost(PrintStream out) {
        this.out = out;
    }

    /**
     * Starts the app as the launcher does. Robolectric keeps the app's classes from run to run, so
     * the store opened by an earlier run is let go and the native core starts anew, as in a new
     * process.
     */
    public void launch() {
        MmkvStore.instance = null;
        ShadowKNIVEVpnConnection.reset();
        ComponentName vpn = new ComponentName(app, MyVpnService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(vpn,
                service(vpn).get().onBind(new Intent().setComponent(vpn)));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
    }

    /**
     * One line of the start's input; it prints what the line gives, then the notifications shown.
     */
    public void run(String line) throws JSONException, InterruptedException {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "":
                return;
            case "set":
                String[] setting = rest.split("\\s+", 2);
                MMKV kv = MmkvStore.getInstance(app);
                if (setting[1].equals("true") || setting[1].equals("false")) {
                    kv.encode(setting[0], Boolean.parseBoolean(setting[1]));
                } else {
                    kv.encode(setting[0], setting[1]);
                }
                break;
            case "consent":
                // The screen shows at the next VPNStart for as long as consent is not given.
                if (rest.equals("deny")) {
                    ShadowVpnService.setPrepareResult(CONSENT_SCREEN);
                }
                consentAnswer = rest.equals("deny") ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
                break;
            case "traffic":
                String[] bytes = rest.split("\\s+");
                ShadowTrafficStats.setTotalRxBytes(Integer.parseInt(bytes[0]));
                ShadowTrafficStats.setTotalTxBytes(Integer.parseInt(bytes[1]));
                break;
            case "screen":
                app.sendBroadcast(new Intent(rest.equals("off") ? Intent.ACTION_SCREEN_OFF : Intent.ACTION_USER_PRESENT));
                settle();
                break;
            case "wait":
                waitFor(Duration.ofMillis((long) (Double.parseDouble(rest) * 1000)));
                break;
            default:
                out.println(words[0] + " -> " + format(call(words[0], rest.isEmpty() ? null : arguments(rest))));
        }
        for (StatusBarNotification shown : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification notification = shown.getNotification();
            out.println("  notification " + shown.getId() + ": "
                    + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    /**
     * A call from the Flutter UI on MainActivity/Channel; answers what the app passes to the result.
     */
    public Object call(String method, Map<String, Object> arguments) {
        Object[] answer = new Object[1];
        activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(CHANNEL, new MethodCall(method, arguments), result -> answer[0] = result);
        settle();
        return answer[0];
    }

    /**
     * Real time passes while the main looper runs what falls due, a tenth of a second at a time.
     */
    public void waitFor(Duration duration) throws InterruptedException {
        for (long ms = 0; ms < duration.toMillis(); ms += 100) {
            Thread.sleep(100);
            shadowMainLooper().idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs the main looper, the consent screen and the services until nothing is left to do. */
    private void settle() {
        boolean busy = true;
        while (busy) {
            shadowMainLooper().idle();
            busy = answerConsent() | deliverServices();
        }
    }

    private boolean answerConsent() {
        ShadowActivity.IntentForResult request =
                activity == null ? null : shadowOf(activity.get()).getNextStartedActivityForResult();
        if (request == null) {
            return false;
        }
        if (consentAnswer == Activity.RESULT_OK) {
            ShadowVpnService.setPrepareResult(null);
        }
        shadowOf(activity.get()).receiveResult(request.intent, consentAnswer, null);
        return true;
    }

    /**
     * Each intent passed to startService reaches onStartCommand of its service, one instance per
     * service class; stopService and stopSelf destroy that instance.
     */
    private boolean deliverServices() {
        boolean delivered = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent()).withIntent(intent).startCommand(0, ++startId);
            delivered = true;
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
            delivered = true;
        }
        for (String name : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(name).get()).isStoppedBySelf()) {
                destroy(name);
                delivered = true;
            }
        }
        return delivered;
    }

    private ServiceController<? extends Service> service(ComponentName component) {
        return services.computeIfAbsent(component.getClassName(), name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = services.remove(name);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** The JSON object's members as the call's arguments, whole numbers as Integer. */
    private static Map<String, Object> arguments(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        Map<String, Object> arguments = new HashMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof Number && ((Number) value).doubleValue() == ((Number) value).intValue()) {
                value = ((Number) value).intValue();
            }
            arguments.put(key, value == JSONObject.NULL ? null : value);
        }
        return arguments;
    }

    private static String format(Object result) {
        return result instanceof int[] ? Arrays.toString((int[]) result) : String.valueOf(result);
    }
}
