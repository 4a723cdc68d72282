package logging;

import com.us.altx.knivevpn.LogUtil;

/**
 * Tagged log lines, written to the app's log file through LogUtil.
 */
public class Logger {

    public static void log(String tag, String msg) {
        LogUtil.log("%s: %s", tag, msg);
    }
}
