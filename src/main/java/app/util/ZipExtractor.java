/*
 * Extracts a zip archive into a directory, doing all the work in the constructor. Each entry goes
 * to outDir or to a directory of its own from specialOutDir, keyed by full entry name. Directory
 * entries are created, files whose last name segment is in maskFileName are skipped, and so are
 * entries that resolve outside their target directory. An IOException ends extraction and is
 * printed, leaving files already written in place.
 */
package app.util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    String tag = "Unzip";

    /**
     * The FileInputStream opened here is closed with the ZipInputStream; extraction errors are
     * swallowed inside unzipEntries.
     */
    public ZipExtractor(String file, String outDir, List<String> maskFileName, Map<String, String> specialOutDir) throws IOException {
        unzipEntries(new FileInputStream(file), outDir, maskFileName, specialOutDir);
    }

    /**
     * The given stream is closed when extraction ends, because closing the ZipInputStream closes
     * it too.
     */
    public ZipExtractor(InputStream fIn, String outDir, List<String> maskFileName, Map<String, String> specialOutDir) {
        unzipEntries(fIn, outDir, maskFileName, specialOutDir);
    }

    private void unzipEntries(InputStream fIn, String outDir, List<String> maskFileName, Map<String, String> specialOutDir) {
        try (ZipInputStream zipInputStream = new ZipInputStream(fIn)) {
            while (true) {
                ZipEntry nextEntry = zipInputStream.getNextEntry();
                if (nextEntry == null) {
                    return;
                }
                // Entries listed in specialOutDir are extracted to their own directory.
                String entryOutDir = outDir;
                // A null or empty mapped directory falls back to outDir.
                if (specialOutDir != null && specialOutDir.containsKey(nextEntry.getName()) && specialOutDir.get(nextEntry.getName()) != null && !specialOutDir.get(nextEntry.getName()).isEmpty()) {
                    entryOutDir = specialOutDir.get(nextEntry.getName());
                }
                String name = nextEntry.getName();
                boolean isDirectory = nextEntry.isDirectory();
                if (isDirectory) {
                    File file = new File(entryOutDir, name);
                    if (!isInsideDir(entryOutDir, file)) {
                        zipInputStream.closeEntry();
                        continue;
                    }
                    if (!file.exists() && !file.mkdirs()) {
                        System.exit(0);
                    }
                    zipInputStream.closeEntry();
                }
                String fileName = name;
                // Only the last segment is compared with the mask, so "res/img/logo.png" is
                // matched by "logo.png".
                if (name.contains(File.separator)) {
                    String[] split = name.split(File.separator);
                    fileName = split[split.length - 1];
                }
                // Directory entries were already handled above and skip this block, so the loop
                // moves on to the next entry.
                if (!isDirectory) {
                    // Files whose name is in maskFileName are skipped.
                    boolean masked = false;
                    if (maskFileName != null) {
                        Iterator<String> it = maskFileName.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            } else if (fileName.equals(it.next())) {
                                masked = true;
                                break;
                            }
                        }
                        if (masked) {
                            zipInputStream.closeEntry();
                            continue;
                        }
                    }
                    File outFile = new File(entryOutDir, name);
                    if (!isInsideDir(entryOutDir, outFile)) {
                        zipInputStream.closeEntry();
                        continue;
                    }
                    Objects.requireNonNull(outFile.getParent());
                    // Creates missing parent directories for file entries whose directory entries
                    // come later or are absent from the archive.
                    File parentDir = new File(outFile.getParent());
                    if (!parentDir.exists() && !parentDir.mkdirs()) {
                        System.exit(0);
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(entryOutDir + "/" + name);
                         DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream)) {
                        // Copies the entry in 1 KB chunks; read returns -1 at the end of the
                        // current entry, not of the whole archive.
                        byte[] buffer = new byte[1024];
                        while (true) {
                            int read = zipInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            dataOutputStream.write(buffer, 0, read);
                        }
                    }
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. With dir
     * "/data/out", the entry "../x" resolves to "/data/x" and fails, and the separator added to
     * the prefix stops "/data/outer/f" from passing as inside "/data/out". An empty dir is taken
     * as the root.
     */
    private static boolean isInsideDir(String dir, File target) throws IOException {
        String base = new File(dir.isEmpty() ? File.separator : dir).getCanonicalPath();
        String path = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }
}
