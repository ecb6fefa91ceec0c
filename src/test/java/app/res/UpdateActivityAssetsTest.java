/*
 * Checks how a cached remote ver.json is weighed against the bundled app version 1.10. A cached
 * 1.9 counts as older because 9 < 10 in the second part, so the cache is wiped and the update runs
 * again. A cached 1.10.0 counts as equal, because the missing third part is taken as 0, so the
 * cache is kept.
 */
package app.res;

import static app.res.UpdateHarness.remoteDir;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.util.FileHelper;

/**
 * Runs with the game's bundled assets/ver.json (app ver 1.10) in the resource apk.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateActivityAssetsTest {
    UpdateHarness h;

    @Before
    public void setUp() throws Exception {
        h = new UpdateHarness();
        h.config();
    }

    @After
    public void tearDown() throws Exception {
        h.close();
    }

    void cache(String appVer) {
        FileHelper.writeText("{\"app\":{\"ver\":\"" + appVer + "\"}}", remoteDir() + "/ver.json");
        // marker.txt stands for old cached content; whether it survives shows whether the cache
        // was wiped.
        FileHelper.writeText("old", remoteDir() + "/marker.txt");
    }

    @Test
    public void cacheOlderThanBundleIsWipedAndCheckStartsAgain() throws Exception {
        cache("1.9");
        byte[] conf = UpdateHarness.zip("cfg.json", "{}");
        // The server offers config 3, so after the wipe the config zip must be fetched and
        // unzipped into res/game.
        h.files.put("/Download/config/3.zip", conf);
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.10'},'config':{'ver':'3','size':" + conf.length + "}}");

        h.launch();
        h.settle();

        assertTrue(h.mainStarted());
        assertFalse(new File(remoteDir(), "marker.txt").exists());
        assertTrue(new File(remoteDir(), "res/game/cfg.json").isFile());
        // The rewritten ver.json takes the server's app version.
        assertEquals("1.10", FileHelper.readJson(remoteDir() + "/ver.json").getJSONObject("app").getString("ver"));
    }

    @Test
    public void cacheWithMissingPartEqualToBundleIsKept() throws Exception {
        cache("1.10.0");
        h.serve("/ver.json", "{'result':true,'app':{'ver':'1.10.0'}}");

        h.launch();
        h.settle();

        assertTrue(h.mainStarted());
        assertTrue(new File(remoteDir(), "marker.txt").exists());
    }
}
