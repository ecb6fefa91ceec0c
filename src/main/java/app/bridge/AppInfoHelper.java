/*
 * Static bridge that delegates app key and secret lookups for a Context to AppInfoProvider,
 * alongside deprecated token helpers that take an open id, timestamp, tag and ResultCallback.
 */
package app.bridge;

import android.content.Context;

import app.info.AppInfoProvider;

public class AppInfoHelper {
    public static String getAppKey(Context context) {
        return AppInfoProvider.getAppKey(context);
    }

    @Deprecated
    public static String getAppSecret(Context context) {
        return AppInfoProvider.getAppSecret(context);
    }

    @Deprecated
    public static String buildToken(String openId, String timestamp, Context context) {
        return "";
    }

    @Deprecated
    public static void saveToken(String tag, String token, Context context, ResultCallback callback) {
    }
}
