package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs with assets/ver.json in the resource apk.
 */
@RunWith(RobolectricTestRunner.class)
public class FileHelperAssetsTest {

    @Test
    public void readsAssetsBeforeFilesAndFindsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileHelper.setAppContext(context);

        assertEquals("1.10", FileHelper.readJson("ver.json", context).getJSONObject("app").getString("ver"));
        assertEquals("1.10", FileHelper.readAssetJson("ver.json").getJSONObject("app").getString("ver"));
        assertTrue(FileHelper.readText("assets:///ver.json").contains("1.10"));
        assertTrue(FileHelper.fileExists("assets:///ver.json"));
        assertFalse(FileHelper.fileExists("assets:///none.json"));
        // A plain relative name that exists nowhere yields null rather than throwing.
        assertNull(FileHelper.readBytes("none.json"));
    }
}
