package app.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.res.AppResources;
import app.res.UpdateActivity;
import app.res.UpdateConfig;

/**
 * The game's side of the SDK, with Robolectric as Android: it sets the config and the listeners,
 * then launches UpdateActivity twice as Android launches its launcher activity, and prints what the
 * screen shows. Start the stand-in server first (README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Empty target activity: only its class name is checked, as the one UpdateActivity starts once
     * the update is done.
     */
    public static class GameMainActivity extends Activity {
    }

    /**
     * Static so the listener lambda and printScreen can reach the screen of the current launch.
     */
    static UpdateActivity activity;
    /**
     * Last text printed per view id, so each view is printed only when its text changes.
     */
    static final Map<Integer, String> shown = new HashMap<>();

    @Test
    public void run() throws Exception {
        // The device's external storage, where the SDK keeps remote/.
        ShadowEnvironment.setExternalStorageState("mounted");
        String server = System.getProperty("server.url", "http://127.0.0.1:8910");
        UpdateConfig config = new UpdateConfig();
        config.serverUrl = server;
        config.downloadUrl = server;
        config.gameId = "7";
        config.resFolder = "game";
        config.resRemoteDir = "game";
        config.notificationId = 1;
        config.notificationIcon = android.R.drawable.stat_sys_download;
        UpdateActivity.setMainConfig(GameMainActivity.class, config);
        // Events come on the main thread as the screen changes: print the event, then what changed
        // (event 1 comes before the screen is set up).
        UpdateActivity.setProgressListener(event -> {
            // Type 5 is progress and comes often, so it is not printed, but it still refreshes the
            // screen below.
            if (event.type != 5) {
                System.out.println("event: " + event.type);
            }
            // findViewById would give null on event 1 and the cast in printScreen would then
            // throw.
            if (event.type > 1) {
                printScreen();
            }
        });
        UpdateActivity.setVersionListener((key, ver) -> System.out.println("version: " + key + " = " + ver));
        launch("first launch");
        launch("second launch");
    }

    void launch(String title) throws InterruptedException {
        System.out.println("== " + title);
        ActivityController<UpdateActivity> controller = Robolectric.buildActivity(UpdateActivity.class);
        activity = controller.get();
        // Cleared per launch so the second launch prints its whole screen, not only what differs
        // from the first.
        shown.clear();
        controller.setup();
        Intent started = null;
        AlertDialog dialog = null;
        // Gives up after 60 s. It stops early once the SDK starts an activity or shows a dialog,
        // either of which ends a launch.
        long end = System.currentTimeMillis() + 60000;
        while (started == null && dialog == null && System.currentTimeMillis() < end) {
            // Runs what the SDK posts to the main thread, advancing its clock for the delayed start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real pause lets work off the main looper, such as network callbacks, move on
            // between idles.
            Thread.sleep(20);
            started = shadowOf(activity).getNextStartedActivity();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        if (dialog != null) {
            System.out.println("dialog: " + shadowOf(dialog).getMessage());
        }
        System.out.println("started: " + (started != null ? started.getComponent().getClassName() : "nothing"));
        // Lists what remote/ holds after this launch, so the second launch shows what the first
        // one kept.
        File remote = activity.getExternalFilesDir("remote");
        list(remote, remote);
        // Destroyed before the next launch builds a fresh activity.
        controller.destroy();
    }

    static void printScreen() {
        for (int id : new int[]{AppResources.IdRes.tips, AppResources.IdRes.fileNum, AppResources.IdRes.sizeNum, AppResources.IdRes.speed}) {
            String text = ((TextView) activity.findViewById(id)).getText().toString();
            if (!text.equals(shown.getOrDefault(id, ""))) {
                shown.put(id, text);
                System.out.println("screen: " + activity.getResources().getResourceEntryName(id) + " = " + text);
            }
        }
    }

    static void list(File root, File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    list(root, file);
                } else {
                    // Paths print relative to remote/, e.g. remote/res/game/cfg.json.
                    System.out.println("file: remote/" + root.toPath().relativize(file.toPath()) + " (" + file.length() + " bytes)");
                }
            }
        }
    }
}
