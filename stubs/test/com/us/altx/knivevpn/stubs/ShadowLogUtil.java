/*
 * Stand-in for the log half of the native library knive (not in this repository): LogUtil's
 * natives as a Robolectric shadow, registered in robolectric.properties. Each line is appended to
 * the log file that doLogInit names.
 */
package com.us.altx.knivevpn.stubs;

import com.us.altx.knivevpn.LogUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

@Implements(LogUtil.class)
public class ShadowLogUtil {

    private static String logPath;

    @Implementation
    protected static synchronized void doLogInit(String path) {
        logPath = path;
    }

    @Implementation
    protected static synchronized void doLog(String msg) {
        if (logPath == null) {
            return;
        }
        try (Writer out = new FileWriter(logPath, true)) {
            out.write(msg + "\n");
        } catch (IOException ignored) {
        }
    }
}
