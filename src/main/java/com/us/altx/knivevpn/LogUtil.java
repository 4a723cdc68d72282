/*
 * Sends formatted app log messages to native code, which is pointed at app.log in the cache
 * directory by init().
 */
package com.us.altx.knivevpn;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class LogUtil {
    static {
        System.loadLibrary("knive");
    }
    public static String logFilePath;
    public static boolean enabled = true;
    public static void init(Context ctx) {
        File dir = ctx.getCacheDir();
        String path = new File(dir, "app.log").getAbsolutePath();
        Log.d("FOFAVPN", "log file to " + path);
        doLogInit(path);
        logFilePath = path;
    }

    public static void log(String format, Object... objs) {
        if (enabled) {
            // Formatted here, so a format string that does not match its arguments throws before
            // anything reaches native code.
            String msg = String.format(format, objs);
            doLog(msg);
        }
    }
    public native static void doLogInit(String logPath);
    public native static void doLog(String msg);
}
