/*
 * Tests FileHelper's file operations on a temporary folder and its directory lookups through the
 * static app context. tearDown releases that context after each test, so
 * findsDirsThroughTheAppContext can start without one.
 */
package app.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileHelperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        FileHelper.releaseAppContext();
    }

    @Test
    public void writesReadsRenamesAndDeletes() throws Exception {
        String root = tmp.getRoot().getPath();
        String json = root + "/a/b/c.json";
        // The parent folders a/b don't exist yet; writeJson creates them.
        assertTrue(FileHelper.writeJson(new JSONObject("{\"k\":\"v\"}"), json));
        assertEquals("v", FileHelper.readJson(json).getString("k"));
        assertTrue(FileHelper.writeText("one", json));
        assertEquals("one", FileHelper.readText(json));
        assertTrue(FileHelper.writeBytes(new byte[]{1, 2}, root + "/bin"));
        assertArrayEquals(new byte[]{1, 2}, FileHelper.readBytes(root + "/bin"));
        // Bytes that don't parse as JSON give null.
        assertNull(FileHelper.readJson(root + "/bin"));
        // A path with no separator has no parent folder, and the write reports false.
        assertFalse(FileHelper.writeBytes(new byte[]{1}, "noSeparator"));

        // Renaming onto an existing file fails, and the source stays in place for the next step.
        assertFalse(FileHelper.renameFile(root + "/bin", json));
        assertTrue(FileHelper.renameFile(root + "/bin", root + "/a/bin"));
        // The source was already moved, so a second rename fails.
        assertFalse(FileHelper.renameFile(root + "/bin", root + "/c"));
        assertTrue(FileHelper.isFile(root + "/a/bin"));
        assertTrue(FileHelper.isDirectory(root + "/a/b"));

        assertTrue(FileHelper.mkdir(root + "/d"));
        // mkdir fails when a file holds the path, and also when the parent is missing, which
        // ensureDir then creates.
        assertFalse(FileHelper.mkdir(root + "/a/bin"));
        assertFalse(FileHelper.mkdir(root + "/x/y"));
        assertTrue(FileHelper.ensureDir(root + "/x/y"));
        assertTrue(FileHelper.deleteRecursively(root + "/a"));
        assertFalse(FileHelper.fileExists(json));
        // Deleting a folder that is already gone still reports true.
        assertTrue(FileHelper.deleteRecursively(root + "/a"));
    }

    @Test
    public void findsDirsThroughTheAppContext() {
        // Without an app context, both lookups return null.
        assertNull(FileHelper.getInteriorDir("x"));
        assertNull(FileHelper.createExternalDir("x"));
        Context context = RuntimeEnvironment.getApplication();
        FileHelper.setAppContext(context);

        assertEquals(context.getFilesDir().getPath() + "/x", FileHelper.getInteriorDir("x"));
        // An empty name gives the files dir itself, with no trailing slash.
        assertEquals(context.getFilesDir().getPath(), FileHelper.getInteriorDir(""));
        ShadowEnvironment.setExternalStorageState("removed");
        assertNull(FileHelper.getExternalDir("x"));
        // With external storage removed, createStorageDir falls back to the interior path.
        assertEquals(FileHelper.getInteriorDir("x"), FileHelper.createStorageDir("x"));
        ShadowEnvironment.setExternalStorageState("mounted");
        String external = FileHelper.createExternalDir("x");
        assertEquals(context.getExternalFilesDir("x").getPath(), external);
        assertTrue(new File(external).isDirectory());
        // Once storage is mounted, getStorageDir returns the external path.
        assertEquals(external, FileHelper.getStorageDir("x"));
        assertTrue(new File(FileHelper.createInteriorDir("y")).isDirectory());
    }
}
