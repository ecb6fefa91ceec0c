/*
 * Static helpers that read bytes, text and JSON from APK assets or the file system, write them
 * back to files, and build, create or delete app storage directories. Overloads without a Context
 * use the shared appContext, so setAppContext must run first; until then they log an error and
 * return null, or report assets as absent. Readers try assets before files, fileExists checks
 * files before assets, and writers create a missing parent directory. logError always reaches
 * Log.e, while logWarn and logException print only when Logger is enabled.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import org.json.JSONObject;

public class FileHelper {
    /**
     * Shared by every context-less overload and by fileExists; releaseAppContext clears it.
     */
    @SuppressLint("StaticFieldLeak")
    static Context appContext;

    /**
     * Sizes the buffer by available() and reads once; if that single read returns fewer bytes than
     * the size, logs both counts and returns null instead of a partial array. An empty stream
     * yields a zero-length array. The caller closes the stream.
     */
    public static byte[] readStreamBytes(InputStream is) throws IOException {
        int available = is.available();
        byte[] data = new byte[available];
        int read = is.read(data);
        if (available != read) {
            data = null;
            logWarn("本地文件读取失败: size = " + available + " rsize = " + read);
        }
        return data;
    }

    public static byte[] readBytes(String path) {
        return readBytesOrAssets(path, null);
    }

    // Tries the assets first and falls back to the file system.
    public static byte[] readBytesOrAssets(String path, Context context) {
        if (path != null && path.contains("assets:///")) {
            path = path.replace("assets:///", "");
        }
        // With no context the shared appContext is used; when that is unset the asset step only
        // logs and yields null, leaving the file read.
        byte[] data = context != null ? readAssetBytes(context, path) : readAssetBytesFromAppContext(path);
        return data == null ? readFileBytes(path) : data;
    }

    public static byte[] readAssetBytes(Context context, String path) {
        byte[] data = null;
        // Paths containing the package name, such as ones under the app's private data directory,
        // are treated as file paths and never opened as assets. context must be non-null here.
        if (path != null && !path.contains(context.getPackageName())) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(path);
                data = readStreamBytes(inputStream);
            } catch (Exception e) {
                logException("readAssets " + path + " error: ", e);
            }
            // Closed after the read whether or not it succeeded; a close failure is logged, but
            // data already read is still returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    logException("readAssets " + path + " close InputStream error: ", e);
                }
            }
        } else {
            logWarn("readAssets " + path + " error: not assets!");
        }
        return data;
    }

    public static byte[] readAssetBytesFromAppContext(String path) {
        if (appContext != null) {
            return readAssetBytes(appContext, path);
        }
        logError("readAssets error: uninitialized");
        return null;
    }

    /**
     * The JSON and text asset readers never fall back to the file system, unlike readJson and
     * readText.
     */
    public static JSONObject readAssetJson(String path) {
        if (appContext != null) {
            return readAssetJson(path, appContext);
        }
        logError("readAssetsJson error: uninitialized");
        return null;
    }

    /**
     * Returns null both when the asset cannot be read and when its text is not a valid JSON
     * object.
     */
    public static JSONObject readAssetJson(String path, Context context) {
        String text = readAssetText(path, context);
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                logException("readAssetsJson " + path + " error: ", e);
            }
        }
        return null;
    }

    public static String readAssetText(String path) {
        if (appContext != null) {
            return readAssetText(path, appContext);
        }
        logError("readAssetsText error: uninitialized");
        return null;
    }

    public static String readAssetText(String path, Context context) {
        byte[] data = readAssetBytes(context, path);
        if (data != null) {
            // Decodes with the platform default charset, which is UTF-8 on Android.
            return new String(data);
        }
        return null;
    }

    /**
     * fileExists also returns true for an asset-only path; opening that as a file then fails, the
     * failure is logged, and null is returned.
     */
    static byte[] readFileBytes(String path) {
        byte[] data = null;
        if (fileExists(path)) {
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(path);
                data = readStreamBytes(fileInputStream);
            } catch (Exception e) {
                logError("readBytes " + path + " error: ", e);
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                }
            }
        } else {
            logWarn("readBytes " + path + " error: file does not exist!");
        }
        return data;
    }

    public static JSONObject readJson(String path) {
        return readJson(path, null);
    }

    /**
     * Goes through readBytesOrAssets, so an asset with the same name wins over a file.
     */
    public static JSONObject readJson(String path, Context context) {
        String text = readText(path, context);
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                logException("readJson " + path + " error: ", e);
            }
        }
        return null;
    }

    public static String readText(String path) {
        return readText(path, null);
    }

    public static String readText(String path, Context context) {
        byte[] data = readBytesOrAssets(path, context);
        if (data != null) {
            return new String(data);
        }
        return null;
    }

    /**
     * Both checks go through fileExists, so a newPath naming an existing asset also blocks the
     * rename, and an asset-only oldPath passes the check but renameTo then returns false.
     */
    public static boolean renameFile(String oldPath, String newPath) {
        if (!fileExists(oldPath)) {
            logError("rename error: " + oldPath + " not exists!");
            return false;
        } else if (!fileExists(newPath)) {
            return new File(oldPath).renameTo(new File(newPath));
        } else {
            logError("rename error: " + newPath + " is exists!");
            return false;
        }
    }

    public static boolean writeBytes(byte[] bytes, String path) {
        if (bytes == null || path == null) {
            return false;
        }
        // An existing target is overwritten in place without touching directories.
        if (fileExists(path)) {
            return writeFileBytes(bytes, path);
        }
        // The parent is whatever precedes the last separator: "/sdcard/a/b.json" needs
        // "/sdcard/a", while a bare "b.json" has no separator and is rejected.
        int index = path.lastIndexOf(File.separator);
        if (index <= -1 || !ensureDir(path.substring(0, index))) {
            return false;
        }
        return writeFileBytes(bytes, path);
    }

    public static boolean writeJson(JSONObject json, String path) {
        if (json == null || path == null) {
            return false;
        }
        return writeText(json.toString(), path);
    }

    public static boolean writeText(String str, String path) {
        if (str == null || path == null) {
            return false;
        }
        // Encodes with the platform default charset, the same one the text readers decode with.
        return writeBytes(str.getBytes(), path);
    }

    /**
     * Truncates any existing file; success turns true only after the whole array is written, and
     * the stream is closed afterwards either way.
     */
    public static boolean writeFileBytes(byte[] bytes, String path) {
        FileOutputStream fileOutputStream = null;
        boolean success = false;
        try {
            fileOutputStream = new FileOutputStream(path);
            fileOutputStream.write(bytes, 0, bytes.length);
            success = true;
        } catch (Exception e) {
            logError("write " + path + " error: ", e);
        }
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (Exception e) {
            }
        }
        return success;
    }

    public static void releaseAppContext() {
        appContext = null;
    }

    /**
     * getExternalDir returns null when storage is not mounted; ensureDir then does nothing and
     * null is returned.
     */
    public static String createExternalDir(Context context, String dir) {
        String externalDir = getExternalDir(context, dir);
        ensureDir(externalDir);
        return externalDir;
    }

    public static String createExternalDir(String dir) {
        if (appContext != null) {
            return createExternalDir(appContext, dir);
        }
        logError("createExternalPath error: uninitialized");
        return null;
    }

    public static String createInteriorDir(Context context, String dir) {
        String interiorDir = getInteriorDir(context, dir);
        ensureDir(interiorDir);
        return interiorDir;
    }

    public static String createInteriorDir(String dir) {
        if (appContext != null) {
            return createInteriorDir(appContext, dir);
        }
        logError("createInteriorPath error: uninitialized");
        return null;
    }

    /**
     * Prefers the app's external files directory and falls back to the internal one, then makes
     * sure the chosen directory exists.
     */
    public static String createStorageDir(Context context, String dir) {
        String storageDir = getStorageDir(context, dir);
        ensureDir(storageDir);
        return storageDir;
    }

    public static String createStorageDir(String dir) {
        if (appContext != null) {
            return createStorageDir(appContext, dir);
        }
        logError("createStoragePath error: uninitialized");
        return null;
    }

    /**
     * A missing file counts as deleted. Children go first because a directory must be empty to
     * delete; the first child that cannot be deleted stops the walk, leaving the rest and the
     * directory in place.
     */
    public static boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null on an I/O error; the directory delete below then fails unless
            // the directory was empty.
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        return false;
                    }
                }
            }
        }
        return file.delete();
    }

    public static boolean deleteRecursively(String path) {
        if (path != null) {
            return deleteRecursively(new File(path));
        }
        return false;
    }

    static void logError(String str) {
        logError(str, null);
    }

    /**
     * Unlike logWarn and logException, this writes through Log.e without checking Logger.enabled.
     */
    static void logError(String str, Exception e) {
        Log.e("WtGame", "WtFile " + str, e);
    }

    // Checks the file system first, then the assets.
    public static boolean fileExists(String path) {
        boolean exists = false;
        if (path != null) {
            // An explicit marker checks only the assets; a plain path checks the file system and
            // then the assets, both through appContext, so with it unset only real files are
            // found.
            if (path.contains("assets:///")) {
                exists = assetExists(path.replace("assets:///", ""), appContext);
            } else {
                exists = new File(path).exists();
                if (!exists) {
                    exists = assetExists(path, appContext);
                }
            }
        }
        return exists;
    }

    public static boolean assetExists(String path, Context context) {
        boolean exists = false;
        // Opening the asset is the existence test; the stream is closed right away.
        if (path != null && context != null && !path.contains(context.getPackageName())) {
            InputStream inputStream = null;
            try {
                inputStream = context.getAssets().open(path);
            } catch (Exception e) {
            }
            exists = inputStream != null;
            if (exists) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return exists;
    }

    public static String getExternalDir(Context context, String dir) {
        // requireNonNull throws if the directory is unavailable even though storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Objects.requireNonNull(context.getExternalFilesDir(dir)).getAbsolutePath();
        }
        return null;
    }

    public static String getExternalDir(String dir) {
        if (appContext != null) {
            return getExternalDir(appContext, dir);
        }
        logError("getExternalPath error: uninitialized");
        return null;
    }

    /**
     * Only builds the path: dir "cache" gives filesDir plus "/cache", and a null or empty dir
     * gives filesDir itself.
     */
    public static String getInteriorDir(Context context, String dir) {
        String path = context.getFilesDir().getPath();
        return (dir == null || dir.length() <= 0) ? path : path + File.separator + dir;
    }

    public static String getInteriorDir(String dir) {
        if (appContext != null) {
            return getInteriorDir(appContext, dir);
        }
        logError("getInteriorPath error: uninitialized");
        return null;
    }

    public static String getStorageDir(Context context, String dir) {
        String externalDir = getExternalDir(context, dir);
        return externalDir == null ? getInteriorDir(context, dir) : externalDir;
    }

    public static String getStorageDir(String dir) {
        if (appContext != null) {
            return getStorageDir(appContext, dir);
        }
        logError("getStoragePath error: uninitialized");
        return null;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static boolean isDirectory(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isDirectory()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isFile(String path) {
        if (path != null) {
            File file = new File(path);
            if (file.exists() && file.isFile()) {
                return true;
            }
        }
        return false;
    }

    static void logWarn(String str) {
        Logger.logErrorDetailed("WtGame", "WtFile " + str, null);
    }

    static void logException(String str, Exception e) {
        Logger.logErrorDetailed("WtGame", "WtFile " + str, e);
    }

    /**
     * Creates one level only, so it fails when the parent is missing; an existing directory counts
     * as success and an existing regular file as failure.
     */
    public static boolean mkdir(String path) {
        if (path != null) {
            File file = new File(path);
            if (!file.exists() || file.isDirectory()) {
                return !file.exists() ? file.mkdir() : true;
            }
            logError("mkdir error: " + path + " is not a directory!");
        }
        return false;
    }

    /**
     * Creates all missing levels; any existing entry, even a regular file, returns true.
     */
    public static boolean ensureDir(String path) {
        if (path != null) {
            File file = new File(path);
            if (!file.exists()) {
                return file.mkdirs();
            }
            return true;
        }
        return false;
    }
}
