package app.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.http.HttpUtils;

/**
 * Keeps the current activity and hands it on to the helpers that need one.
 */
public class AppUtil {
    /**
     * Kept statically. setActivity replaces it, and getVersionName falls back to it when given a
     * null context.
     */
    @SuppressLint("StaticFieldLeak")
    static Activity activity;

    public static void setActivity(Activity activity) {
        AppUtil.activity = activity;
    }

    // 把当前页面交给需要上下文的工具类
    public static void setup(Activity activity) {
        FileHelper.setAppContext(activity.getApplicationContext());
        HttpUtils.setActivity(activity);
    }

    /**
     * The versionName of the context's package; a null context means the kept activity.
     */
    public static String getVersionName(Context context) {
        // With neither a context nor a kept activity, ctx is null; the exception is caught and
        // null returned.
        Context ctx = context != null ? context : activity;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.e("WtGame", "getVersionName error: ", e);
            return null;
        }
    }

    public static String join(String[] array, String separator) {
        return TextUtils.join(separator, array);
    }

    /**
     * Compares dot-separated numeric versions part by part ("1.10" > "1.9"); a missing part
     * counts as 0. Returns 1, 0 or -1.
     */
    public static int compareVersion(String a, String b) {
        // Every part must be a plain integer, or parseInt throws. Example: "1.10" vs "1.9"
        // compares 10 with 9 and returns 1; "1.10.0" equals "1.10".
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        int count = Math.max(partsA.length, partsB.length);
        for (int i = 0; i < count; i++) {
            int numA = i < partsA.length ? Integer.parseInt(partsA[i]) : 0;
            int numB = i < partsB.length ? Integer.parseInt(partsB[i]) : 0;
            if (numA != numB) {
                return numA > numB ? 1 : -1;
            }
        }
        return 0;
    }
}
