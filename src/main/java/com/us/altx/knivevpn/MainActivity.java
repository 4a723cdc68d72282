/*
 * Hosts the Flutter UI and answers its calls on one method channel. A start request stores the
 * connection arguments and asks VpnService.prepare for permission; when the system dialog is
 * needed, the answer comes back through onActivityResult, and otherwise that method is called
 * directly with RESULT_OK. On success a VPNSTART intent carrying the arguments goes to
 * MyVpnService. Status queries use the IVpnService binder that onStart binds and onStop releases,
 * and most queries return a default value while it is absent. A refused permission makes VPNState
 * and VPNError return fixed codes until the next start request.
 */
package com.us.altx.knivevpn;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.us.altx.knivevpn.monitor.IndicatorService;

import io.flutter.embedding.android.FlutterActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

    private void handleMethodCall(@NonNull MethodCall call, final MethodChannel.Result result) {
        // Every call is answered with success, carrying whatever the switch returns, including
        // null and the -1 for unknown methods.
        result.success(invokeChannelMethod(call, result));
    }

    @Nullable
    private Object invokeChannelMethod(@NonNull MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "VPNStart": {
                // Cleared on each start request so that an earlier refusal no longer shows in
                // VPNState or VPNError.
                permissionDenied = false;
                Intent intent = VpnService.prepare(MainActivity.this.getContext());
                vpnAddress = call.argument("address");
                vpnPort = call.argument("port");
                vpnToken = call.argument("token");
                country = call.argument("country");
                city = call.argument("city");
                flag = call.argument("flag");
                // A non-null intent means the user must still grant permission; null means it was
                // already granted, so the result handler runs at once.
                if (intent != null) {
                    MainActivity.this.startActivityForResult(intent, requestCode);
                } else {
                    onActivityResult(requestCode, RESULT_OK, null);
                }
                // The start request answers null, before the service has started.
                break;
            }
            case "VPNStop": {
                LogUtil.log("received stop signal, send stopService");
                // Stopping goes through a VPNSTOP intent rather than the binder, so it works even
                // when no binding exists.
                startService(new Intent(MainActivity.this, MyVpnService.class).setAction("VPNSTOP"));
                return 0;
            }
            case "MonitorStop": {
                stopService(new Intent(MainActivity.this, IndicatorService.class));
                return 0;
            }
            case "MonitorStart": {
                startService(new Intent(MainActivity.this, IndicatorService.class));
                return 0;
            }
            case "VPNState": {
                // Checked before the binder so that a refusal is reported even without a connected
                // service.
                if (permissionDenied)
                    return 5;
                if (vpnService == null) {
                    LogUtil.log("myVPNServiceAIDL is null");
                    return 0;
                } else {
                    try {
                        return vpnService.getState();
                    } catch (Exception e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            }
            case "VPNStartTime": {
                if (vpnService == null)
                    return 0;
                try {
                    return vpnService.getElapsedSeconds();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
            // True while a connection exists.
            case "VPNWorking": {
                if (vpnService == null)
                    return false;
                try {
                    return !vpnService.isDisconnected();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }
            case "VPNError": {
                if (permissionDenied)
                    return 8;
                if (vpnService == null)
                    return 0;
                try {
                    return vpnService.getErrorCode();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case "VPNDataUsage": {
                if (vpnService == null)
                    return 0;
                try {
                    return vpnService.getDataUsage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return 0;
            }
            case "VPNWeeklyRecord": {
                try {
                    // There is no null check here; a missing binder throws and the catch turns it
                    // into null.
                    return vpnService.getWeeklyUsage();
                } catch (Exception e) {
                    return null;
                }
            }
            case "VPNTrafficDetail": {
                try {
                    return vpnService.getRecentUsage();
                } catch (Exception e) {
                    return null;
                }
            }
            case "LogFile": {
                return LogUtil.logFilePath;
            }
            default:
                LogUtil.log("unknown channel method %s", call.method);
                // Unknown method names are answered with -1.
                return -1;
        }
        return null;

    }

    private String vpnAddress;
    private int vpnPort;
    private String vpnToken;
    private String country, city, flag;

    private final String channelName = "MainActivity/Channel";
    /**
     * Set by serviceConnection and read by every status query; null until the service connects and
     * after it disconnects.
     */
    private IVpnService vpnService = null;
    private boolean bound = false;

    private boolean permissionDenied = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the permission request made with this activity's own request code is handled here.
        if (requestCode == this.requestCode) {
            if (resultCode == RESULT_OK) {
                // The stored arguments from the last VPNStart call are forwarded as extras, with
                // port as an int.
                Intent service = new Intent(MainActivity.this, MyVpnService.class).setAction("VPNSTART");
                service.putExtra("address", vpnAddress);
                service.putExtra("port", vpnPort);
                service.putExtra("token", vpnToken);
                service.putExtra("country", country);
                service.putExtra("city", city);
                service.putExtra("flag", flag);
                startService(service);
                LogUtil.log("startVPNService called");
            } else {
                LogUtil.log("setup fail: no vpn permission");
                permissionDenied = true;
            }
        }
    }

    /**
     * Fills and clears vpnService as the bound service comes and goes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            LogUtil.log("service connected");
            vpnService = IVpnService.VpnServiceStub.asInterface(service);
            bound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            vpnService = null;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.init(this);
        LogUtil.log("app start");

        MmkvStore.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.us.altx.knivevpn", "com.us.altx.knivevpn.MyVpnService"));
        // Binds explicitly by package and class name; BIND_AUTO_CREATE creates the service if it
        // is not running, and bound records whether binding succeeded.
        bound = bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only after a successful bind.
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull io.flutter.embedding.engine.FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Registers the channel once per engine; its name must match the one the Flutter side
        // uses.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), channelName)
                .setMethodCallHandler((call, result) -> handleMethodCall(call, result));
    }

    /**
     * Marks the VPN permission request so that onActivityResult can tell its result apart.
     */
    private final int requestCode = 0x1234;
}
