/*
 * Switchable wrapper over android.util.Log that is off by default; every error method funnels into
 * logErrorDetailed, which uses the shared tag unless one is passed.
 */
package app.util;

import android.util.Log;

public class Logger {
    public static String tag = "WtGame";
    public static boolean enabled = false;

    public static void logDebug(String tag, String str) {
        if (enabled) {
            Log.d(tag, str);
        }
    }

    public static void logError(String str) {
        logErrorDetailed(tag, str, null);
    }

    public static void logException(String str, Exception err) {
        logErrorDetailed(tag, str, err);
    }

    public static void logErrorWithTag(String tag, String str) {
        logErrorDetailed(tag, str, null);
    }

    public static void logErrorDetailed(String tag, String str, Exception err) {
        if (enabled) {
            Log.e(tag, str);
            if (err != null) {
                // Stack traces go to standard error through printStackTrace, not into the tagged
                // log entry.
                err.printStackTrace();
            }
        }
    }

    public static void setEnabled(boolean log) {
        enabled = log;
    }

    public static void setTag(String tag) {
        Logger.tag = tag;
    }
}
