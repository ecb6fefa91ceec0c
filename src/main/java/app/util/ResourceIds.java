/*
 * Resolves resource ids by type and name in the app's own package at runtime, grouped into nested
 * classes per resource type. init must run before any nested class is first touched, because their
 * static fields are looked up once, during class initialization, through getResourceId. Without it
 * that lookup throws and the nested class fails to load. Ids stay cached for the process, so a
 * later init does not refresh them.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;

public class ResourceIds {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    private static String packageName;

    public static final class StringRes {
        /**
         * getIdentifier returns 0 for a name that does not exist, so a missing resource shows up
         * here as id 0.
         */
        public final static int wtgameTips = getStringId("wtgame_tips");
        public final static int wtgameSure = getStringId("wtgame_sure");
        public final static int wtgameCancel = getStringId("wtgame_cancel");
        public final static int wtgameEndTips = getStringId("wtgame_end_tips");
        public final static int wtgameExitTips = getStringId("wtgame_exit_tips");

        private static int getStringId(String name) {
            return getResourceId("string", name);
        }
    }

    public static final class IdRes {
        public final static int wtClickViewId = getIdResId("wt_click_view");
        public final static int wtClickEffectId = getIdResId("wt_click_effect");

        private static int getIdResId(String name) {
            return getResourceId("id", name);
        }
    }

    public static final class MipmapRes {
        public final static int wtgameIcon = getMipmapId("wtgame_ic_launcher");

        private static int getMipmapId(String name) {
            return getResourceId("mipmap", name);
        }
    }

    public static final class DrawableRes {
        public final static int wtgameIconDrawable = getDrawableId("wtgame_ic_launcher");

        private static int getDrawableId(String name) {
            return getResourceId("drawable", name);
        }
    }

    public static final class ColorRes {
        private static int getColorId(String name) {
            return getResourceId("color", name);
        }
    }

    public static final class LayoutRes {
        public final static int clickLayoutId = getLayoutId("click_layout");

        private static int getLayoutId(String name) {
            return getResourceId("layout", name);
        }
    }

    public static final class StyleRes {
        private static int getStyleId(String name) {
            return getResourceId("style", name);
        }
    }

    public static final class XmlRes {
        private static int getXmlId(String name) {
            return getResourceId("xml", name);
        }
    }

    // Looks up a resource id by name in the app's own package.
    public static int getResourceId(String type, String name) {
        // Uses the package name captured by init, so it depends on init having stored both the
        // context and the package name.
        return appContext.getResources().getIdentifier(name, type, packageName);
    }

    public static void init(Context context) {
        appContext = context;
        packageName = context.getPackageName();
    }
}
