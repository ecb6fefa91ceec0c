/*
 * Resolves Android resource ids by name at runtime through getIdentifier against the app's own
 * package, with one nested class per resource type. init must run before first use of any nested
 * class that has id fields, because those fields are computed once in the class's static
 * initializer and read the static context; if context is still null, that initialization fails. A
 * name that matches no resource resolves to 0.
 */
package app.res;

import android.annotation.SuppressLint;
import android.content.Context;

public class AppResources {

    /**
     * Held for the life of the process once init stores it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    private static String pkg;

    /**
     * The nested classes call this once per field, during their own class initialization, and keep
     * the result.
     */
    private static int getResId(String type, String name) {
        return context.getResources().getIdentifier(name, type, pkg);
    }

    /**
     * Calling init again after a nested class has loaded does not refresh the ids it already
     * stored.
     */
    public static void init(Context c) {
        context = c;
        pkg = context.getPackageName();
    }

    /**
     * Each field holds the id of the string resource with the given name, looked up on first use
     * of this class.
     */
    public static final class StringRes {
        private static int find(String s) {
            return getResId("string", s);
        }
        public static int sure = find("wtgame_wthu_sure");
        public static int cancel = find("wtgame_wthu_cancel");
        public static int netTips = find("wtgame_wthu_net_tips");
        public static int verTips = find("wtgame_wthu_ver_tips");
        public static int exitTips = find("wtgame_wthu_exit_tips");
        public static int updateTips = find("wtgame_wthu_update_tips");
        public static int updateEndTips = find("wtgame_wthu_update_end_tips");
        public static int updateDescribe = find("wtgame_wthu_update_describe");
        public static int updateProgressTips = find("wtgame_wthu_update_progress_tips");
        public static int notificationFinish = find("wtgame_wthu_update_notification_finish");
        public static int notificationFileNum = find("wtgame_wthu_update_notification_file_num");
        public static int notificationSizeNum = find("wtgame_wthu_update_notification_size_num");
        public static int notificationTouchStart = find("wtgame_wthu_update_notification_touch_start");
        public static int notificationChannelName = find("wtgame_wthu_update_notification_channel_name");
    }

    public static final class ColorRes {
        private static int find(String s) {
            return getResId("color", s);
        }
    }

    public static final class DrawableRes {
        private static int find(String s) {
            return getResId("drawable", s);
        }
    }

    public static final class MipmapRes {
        private static int find(String s) {
            return getResId("mipmap", s);
        }
    }

    public static final class StyleRes {
        private static int find(String s) {
            return getResId("style", s);
        }
    }

    /**
     * View ids, resolved the same way on first use.
     */
    public static final class IdRes {
        private static int find(String s) {
            return getResId("id", s);
        }
        public static int tips = find("wtgame_wthu_tips");
        public static int speed = find("wtgame_wthu_speed");
        public static int fileBar = find("wtgame_wthu_file_bar");
        public static int fileNum = find("wtgame_wthu_file_num");
        public static int sizeBar = find("wtgame_wthu_size_bar");
        public static int sizeNum = find("wtgame_wthu_size_num");
        public static int progressView = find("wtgame_wthu_progress_view");
        public static int progressTips = find("wtgame_wthu_progress_tips");
    }

    public static final class LayoutRes {
        private static int find(String s) {
            return getResId("layout", s);
        }
        public static int activityLayout = find("wtgame_wthu_activity");
    }

    public static final class XmlRes {
        private static int find(String s) {
            return getResId("xml", s);
        }
    }
}
