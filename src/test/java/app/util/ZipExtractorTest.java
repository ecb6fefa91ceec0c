/*
 * Builds zip archives in memory, where each file entry holds its own name as content and a name
 * ending in "/" is an empty directory entry. The ZipExtractor constructor performs the extraction,
 * from either a file path or a stream. The tests check that listed names are skipped, mapped names
 * go to their own folder, and entries whose path leaves the target are not written.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipExtractorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * For example, zip("dir/", "dir/a.txt") gives a directory entry and a file whose bytes are
     * "dir/a.txt".
     */
    static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes(StandardCharsets.UTF_8));
                }
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void unzipsFileSkippingMaskedAndSendingListedEntriesToTheirDir() throws Exception {
        File zip = tmp.newFile("a.zip");
        try (FileOutputStream out = new FileOutputStream(zip)) {
            out.write(zip("dir/", "dir/keep.txt", "dir/skip.txt", "comp.tif"));
        }
        File out = new File(tmp.getRoot(), "out");
        File special = new File(tmp.getRoot(), "special");

        // The list entry "skip.txt" keeps "dir/skip.txt" out, and the map sends "comp.tif" to the
        // special folder instead of out.
        new ZipExtractor(zip.getPath(), out.getPath(), Collections.singletonList("skip.txt"), Collections.singletonMap("comp.tif", special.getPath()));

        // The content equals the entry's name, as the zip helper writes it.
        assertEquals("dir/keep.txt", FileHelper.readText(out + "/dir/keep.txt"));
        assertFalse(new File(out, "dir/skip.txt").exists());
        assertTrue(new File(special, "comp.tif").isFile());
        assertFalse(new File(out, "comp.tif").exists());
    }

    @Test
    public void refusesEntriesThatEscapeTheTarget() throws Exception {
        File out = new File(tmp.getRoot(), "out");

        // Null list and map mean no skipped or redirected entries; "ok.txt" comes after the two
        // escaping entries.
        new ZipExtractor(new ByteArrayInputStream(zip("../evil.txt", "../out2/", "ok.txt")), out.getPath(), null, null);

        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(new File(tmp.getRoot(), "out2").exists());
        // Refusing the escaping entries doesn't stop extraction of the ones after them.
        assertTrue(new File(out, "ok.txt").isFile());
    }
}
