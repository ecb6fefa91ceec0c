/*
 * Runs an update server for tests on a free loopback port and launches UpdateActivity in
 * Robolectric. The dispatcher answers each request from the files map, keyed by path with a
 * leading slash. Any path starting with "/login/" is answered from "/ver.json". A path equal to
 * stallPath gets no reply, and an unknown path gets 404. The constructor also marks external
 * storage mounted, puts Wi-Fi online, clears the static start, version and remote listeners and
 * records progress event types in events. settle(), mainStarted() and close() read controller, so
 * launch() must come before settle() and mainStarted().
 */
package app.res;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Test helper: the game's update server on 127.0.0.1 (files by path, "/login/" answers "/ver.json")
 * and UpdateActivity launched as the game launches it, run until it starts the main class or shows
 * a dialog.
 */
class UpdateHarness {
    /**
     * Empty activity that config() registers as the main class; mainStarted() matches the started
     * intent's class name against it.
     */
    public static class GameActivity extends Activity {
    }

    final MockWebServer server = new MockWebServer();
    /**
     * MockWebServer calls the dispatcher on its own threads, so this map and both lists below are
     * thread-safe types.
     */
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Holds every requested path as sent, query included and before the "/login/" rewrite, in
     * arrival order.
     */
    final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    final List<Integer> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Compared after the rewrite, so setting it to "/ver.json" also stalls every "/login/" call;
     * NO_RESPONSE leaves the client waiting on an open connection.
     */
    String stallPath;
    ActivityController<UpdateActivity> controller;

    UpdateHarness() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                paths.add(path);
                if (path.startsWith("/login/")) {
                    path = "/ver.json";
                }
                if (path.equals(stallPath)) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                }
                byte[] body = files.get(path);
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(body));
            }
        });
        // Port 0 lets the system pick a free port, and url() reads it from the started server.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        ShadowEnvironment.setExternalStorageState("mounted");
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // These listeners are set through static methods, so each harness clears them and then
        // installs its own progress recorder.
        UpdateActivity.setStartListener(null);
        UpdateActivity.setVersionListener(null);
        UpdateActivity.setRemoteListener(null);
        UpdateActivity.setProgressListener(event -> events.add(event.type));
    }

    String url() {
        return "http://127.0.0.1:" + server.getPort();
    }

    UpdateConfig config() {
        UpdateConfig config = new UpdateConfig();
        config.serverUrl = url();
        config.downloadUrl = url();
        config.gameId = "7";
        config.resFolder = "game";
        config.resRemoteDir = "dir";
        UpdateActivity.setMainConfig(GameActivity.class, config);
        return config;
    }

    /** Serves text; single quotes stand for double quotes and {url} for the server's address. */
    void serve(String path, String text) {
        files.put(path, text.replace('\'', '"').replace("{url}", url()).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments alternate entry name and text: zip("a.txt", "x", "b/c.txt", "y") builds two
     * entries, and an odd count throws at namesAndTexts[i + 1].
     */
    static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Only the network of connectedType is marked connected, and both mobile and Wi-Fi are always
     * set; a value that is neither, such as -1, leaves both disconnected.
     */
    static void setNetwork(int connectedType) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean on = type == connectedType;
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
    }

    static File remoteDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("remote");
    }

    UpdateActivity launch() {
        controller = Robolectric.buildActivity(UpdateActivity.class).setup();
        return controller.get();
    }

    /** Runs the main looper, its clock too, until the main class is started or a dialog shows. */
    UpdateActivity settle() throws InterruptedException {
        // The 30-second wall-clock cap returns even when neither outcome happened, so callers must
        // still assert which one they expect.
        long end = System.currentTimeMillis() + 30000;
        do {
            // Each round moves the looper clock 100 ms so delayed posts run, then sleeps so server
            // and background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        } while (!mainStarted() && (dialog() == null || !dialog().isShowing()) && System.currentTimeMillis() < end);
        return controller.get();
    }

    boolean mainStarted() {
        // Peeking leaves the intent queued, so repeated checks in settle() keep seeing it.
        Intent intent = shadowOf(controller.get()).peekNextStartedActivity();
        return intent != null && GameActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    void close() throws IOException {
        // The null check lets close() shut down the server even when launch() was never called.
        if (controller != null) {
            controller.destroy();
        }
        server.shutdown();
    }
}
