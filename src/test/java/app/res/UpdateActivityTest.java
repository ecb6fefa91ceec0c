/*
 * Drives UpdateActivity through UpdateHarness with the paths and files each test serves, then
 * checks the screen, the files under the remote directory, the dialogs and whether the main
 * activity started. A new harness is made before each test and closed after it. The cases are a
 * full first launch, an up-to-date cache, a newer app version, no network, a server that is down,
 * a large download over mobile data, a start listener that skips the check, the back key, ignored
 * file names and a stalled download.
 */
package app.res;

import static app.res.UpdateHarness.dialog;
import static app.res.UpdateHarness.dialogMessage;
import static app.res.UpdateHarness.remoteDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.FileHelper;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    UpdateHarness h;

    @Before
    public void setUp() throws Exception {
        h = new UpdateHarness();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    static String text(UpdateActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLaunchDownloadsUnzipsWritesVerAndStartsMain() throws Exception {
        UpdateConfig config = h.config();
        // A notificationId above 0 asks for a download notification, which is checked at the end.
        config.notificationId = 5;
        byte[] client = UpdateHarness.zip("index.html", "<html>");
        byte[] conf = UpdateHarness.zip("cfg.json", "{}");
        h.files.put("/Download/client/2.zip", client);
        h.files.put("/Download/config/3.zip", conf);
        // The server body is single-quoted JSON, and the client and config sizes are the real zip
        // lengths.
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.0','url':'x'},'client':{'ver':'2','size':" + client.length
                + "},'config':{'ver':'3','size':" + conf.length + "},'remote':{'url':'{url}/remote.json'}}");
        // The remote list maps each path to a version and a size, here v1 and 5 for the 5-byte
        // body served under /jx_res/dir.
        h.serve("/remote.json", "{'img/a.png':['v1',5]}");
        h.serve("/jx_res/dir/img/a.png", "12345");
        List<String> calls = new ArrayList<>();
        UpdateActivity.setVersionListener((key, value) -> calls.add(key + "=" + value));
        UpdateActivity.setRemoteListener(new BatchCallback() {
            public void onBool(String title, boolean value) {
                calls.add(title + ":" + value);
            }

            public void onList(String title, String key, JSONArray array) {
                calls.add(title + "/" + key);
            }

            public void onFinish() {
                calls.add("finish");
            }
        });

        UpdateActivity activity = h.launch();
        h.settle();

        assertTrue(h.mainStarted());
        // The first request is the version check, which carries the app version with an android
        // prefix and the game id.
        assertTrue(h.paths.get(0).startsWith("/login/?appver=android1.0&module=Notice&func=appversion&gid=7&v="));
        File remote = remoteDir();
        assertTrue(new File(remote, "index.html").isFile());
        assertTrue(new File(remote, "res/game/cfg.json").isFile());
        assertEquals("12345", FileHelper.readText(remote + "/res/game/img/a.png"));
        // Downloaded zips are removed once unpacked: the client zip goes into the remote root and
        // the config zip into res/game.
        assertFalse(new File(remote, "client/2.zip").exists());
        JSONObject ver = FileHelper.readJson(remote + "/ver.json");
        assertEquals("2", ver.getJSONObject("client").getString("ver"));
        assertEquals("3", ver.getJSONObject("config").getString("ver"));
        assertEquals("v1", ver.getJSONObject("remote").getJSONArray("img/a.png").getString(0));
        assertEquals("Update done", text(activity, AppResources.IdRes.tips));
        // Three files in all: the client zip, the config zip and the single remote entry.
        assertEquals("3 / 3", text(activity, AppResources.IdRes.fileNum));
        assertTrue(text(activity, AppResources.IdRes.sizeNum).contains(" / "));
        assertTrue(text(activity, AppResources.IdRes.speed).endsWith(" b/s) "));
        // Events run 1 (created), 3 (download started), then progress events, and end with 4 (all
        // downloaded).
        assertEquals(Arrays.asList(1, 3), h.events.subList(0, 2));
        assertTrue(h.events.contains(5));
        assertEquals(4, (int) h.events.get(h.events.size() - 1));
        assertTrue(calls.containsAll(Arrays.asList("client=2", "config=3", "remote:false", "remote/img/a.png", "finish")));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // The notification's content intent must be an immutable PendingIntent.
        assertTrue(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).isImmutable());
    }

    @Test
    public void currentCacheGoesStraightToMain() throws Exception {
        h.config();
        String ver = "{'app':{'ver':'1.0'},'config':{'ver':'3','size':9},'remote':{'img/a.png':['v1',5]}}";
        // substring(1) drops the opening brace so that result can be spliced in; the cached copy
        // gets double quotes to make it strict JSON.
        h.serve("/ver.json", "{'result':true," + ver.substring(1));
        FileHelper.writeText(ver.replace('\'', '"'), remoteDir() + "/ver.json");
        FileHelper.writeText("12345", remoteDir() + "/res/game/img/a.png");

        h.launch();
        h.settle();

        assertTrue(h.mainStarted());
        // Only the version check is requested and no download starts, because the cache matches
        // the server and the remote file is already present.
        assertEquals(1, h.paths.size());
        assertFalse(h.events.contains(3));
    }

    @Test
    public void newAppVersionShowsVersionDialog() throws Exception {
        h.config();
        h.serve("/ver.json", "{'result':true,'app':{'ver':'2.0','url':'https://example.invalid/app'}}");
        FileHelper.writeText("{\"app\":{\"ver\":\"1.0\"}}", remoteDir() + "/ver.json");

        h.launch();
        h.settle();

        // Server app 2.0 is newer than the cached 1.0, so a version dialog shows and the main
        // activity does not start.
        assertEquals("A new version is available. Please install it to go on.", dialogMessage());
        assertFalse(h.mainStarted());
    }

    @Test
    public void noNetworkShowsNetworkDialogWithoutRequest() throws Exception {
        h.config();
        UpdateHarness.setNetwork(-1);

        h.launch();
        h.settle();

        assertTrue(dialogMessage().startsWith("The network is unavailable"));
        // The dialog comes before any request reaches the server.
        assertTrue(h.paths.isEmpty());
    }

    @Test
    public void serverDownShowsNetworkDialogAfterRetries() throws Exception {
        UpdateConfig config = h.config();
        try (ServerSocket closed = new ServerSocket(0)) {
            // The port is closed again when the try block ends, so the check's requests find
            // nothing listening.
            config.serverUrl = "http://127.0.0.1:" + closed.getLocalPort();
        }

        h.launch();
        h.settle();

        assertTrue(dialogMessage().startsWith("The network is unavailable"));
        assertFalse(h.mainStarted());
    }

    @Test
    public void mobileNetworkAsksBeforeLargeDownloadAndSureDownloads() throws Exception {
        h.config();
        UpdateHarness.setNetwork(ConnectivityManager.TYPE_MOBILE);
        char[] big = new char[3000];
        Arrays.fill(big, 'x');
        byte[] conf = UpdateHarness.zip("big.txt", new String(big));
        h.files.put("/Download/config/3.zip", conf);
        // The reported size of 2 * 1024 = 2048 bytes, not the zip's real length, gives the 2 KB in
        // the prompt.
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.0'},'config':{'ver':'3','size':" + 2 * 1024 + "}}");

        h.launch();
        h.settle();

        assertEquals("This update downloads 2 KB over the mobile network. Download now?", dialogMessage());
        // Pressing the positive button starts the download, and a second settle lets it finish.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.settle();
        assertTrue(h.mainStarted());
        assertTrue(new File(remoteDir(), "res/game/big.txt").isFile());
    }

    @Test
    public void startListenerNotCancelledSkipsUpdate() throws Exception {
        h.config();
        UpdateActivity.setStartListener(() -> false);

        // No settle is needed: with the listener returning false, the main activity starts during
        // launch and no request is made.
        h.launch();

        assertTrue(h.mainStarted());
        assertTrue(h.paths.isEmpty());
    }

    @Test
    public void backKeyAsksToExit() throws Exception {
        h.config();
        h.serve("/ver.json", "{'result':true}");
        UpdateActivity activity = h.launch();

        // onKeyDown returns true for back, so the key is consumed while the exit dialog shows.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));

        assertEquals("Exit the game?", dialogMessage());
    }

    @Test
    public void ignoredNamesAreSkippedInListsAndZips() throws Exception {
        UpdateConfig config = h.config();
        // Names are matched by their last path segment, so js/skip.txt and sub/skip.txt are both
        // skipped.
        config.ignoreNames.add("skip.txt");
        byte[] conf = UpdateHarness.zip("keep.txt", "k", "sub/skip.txt", "s");
        h.files.put("/Download/config/3.zip", conf);
        // The client zip is never served and is asserted never requested; client files come from
        // the clientremote list under /H5Res/2/web, where 2 is the client version.
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.0'},'client':{'ver':'2','size':1},'config':{'ver':'3','size':"
                + conf.length + "},'clientremote':{'url':'{url}/clientremote.json'}}");
        h.serve("/clientremote.json", "{'js/a.js':['c1',1],'js/skip.txt':['c1',1]}");
        h.serve("/H5Res/2/web/js/a.js", "a");
        h.serve("/H5Res/2/web/js/skip.txt", "s");

        h.launch();
        h.settle();

        assertTrue(h.mainStarted());
        File remote = remoteDir();
        assertTrue(new File(remote, "web/js/a.js").isFile());
        assertTrue(new File(remote, "res/game/keep.txt").isFile());
        assertFalse(new File(remote, "web/js/skip.txt").exists());
        assertFalse(new File(remote, "res/game/sub/skip.txt").exists());
        assertFalse(h.paths.contains("/H5Res/2/web/js/skip.txt"));
        assertFalse(h.paths.contains("/Download/client/2.zip"));
    }

    @Test
    public void zeroSpeedForSlowThresholdShowsNetworkDialog() throws Exception {
        h.config();
        h.files.put("/Download/config/3.zip", UpdateHarness.zip("a.txt", "a"));
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.0'},'config':{'ver':'3','size':100}}");
        h.stallPath = "/Download/config/3.zip";
        h.controller = Robolectric.buildActivity(UpdateActivity.class);
        // Set before setup() so the values are in place when the activity is created.
        h.controller.get().speedInterval = 100;
        h.controller.get().slowThreshold = 500;
        h.controller.setup();

        h.settle();

        assertTrue(dialogMessage().startsWith("The network is unavailable"));
        // The failed download leaves no ver.json written.
        assertNull(FileHelper.readJson(remoteDir() + "/ver.json"));
    }
}
