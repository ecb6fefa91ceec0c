package app.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Reads the app key and secret from the application's manifest meta-data (app_key, app_secret).
 */
public class AppInfoProvider {

    public static String getAppKey(Context context) {
        return getMetaData(context, "app_key");
    }

    public static String getAppSecret(Context context) {
        return getMetaData(context, "app_secret");
    }

    // Null when the meta-data or the name is absent.
    static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Meta-data may be stored as a number or boolean, so it is turned into text with
            // String.valueOf rather than cast.
            Object value = metaData != null ? metaData.get(name) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("SampleSdk", "AppInfo getMetaData error: name = " + name, e);
            return null;
        }
    }
}
