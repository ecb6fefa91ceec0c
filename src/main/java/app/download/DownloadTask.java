/*
 * Downloads one URL into a directory over a blocking URLConnection, resuming from a partial temp
 * file when one exists. Each constructor hands its arguments to setParams and, if they are
 * accepted, runs start on the calling thread, so construction returns only after the transfer
 * ends. start derives the temp and final paths through parseUrl and compares the temp size with
 * the remote or expected length. It then either finishes at once or calls download, which writes
 * into the temp file. finish moves the temp over the final file on success and reports the outcome
 * to the optional listener.
 */
package app.download;

import app.http.HttpUtils;
import app.util.FileHelper;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class DownloadTask {

    String logTag = "Download"; //日志
    String tempSuffix = "wttemp"; //临时文件后缀
    /**
     * Stays -1 unless set from a DownloadConfig; start uses it only when the server reports no
     * positive length.
     */
    int expectedSize = -1; //预期文件大小
    /**
     * Milliseconds, used for both the connect and the read timeout; setParams replaces it only
     * with a positive value.
     */
    int connectTimeout = 10000; //10s超时

    String url = null; //下载链接
    String saveDir = null; //保存目录
    String tempName = null; //临时文件名
    DownloadListener listener = null; //监听下载情况

    /**
     * start fills both paths before any call that needs them; finish reads them only on success,
     * which start reaches only after both are non-null.
     */
    String tempPath = null; //临时路径
    String savePath = null; //完整路径

    void logMessage(String info) {
        logError(info, null);
    }

    void logError(String info, Exception e) {
        Log.e("SampleSdk", logTag + ": " + info, e);
    }

    /**
     * Returns what FileInputStream.available reports for an existing file, or 0 when the file is
     * absent or cannot be opened; start uses it as the resume offset.
     */
    int getLocalSize(String path) {
        int size = 0;
        if (FileHelper.fileExists(path)) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(path);
                size = fis.available();
            } catch (Exception ignored) {
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    logError("downloadTask fis error: ", e);
                }
            }
        }
        return size;
    }

    /**
     * fileSize is the resume offset and fileLen the expected total. A 206 answer is appended after
     * what is already on disk; any other answer carries the whole body and replaces it.
     */
    boolean download(int fileSize, int fileLen, String path) {
        // Stays false unless the read loop completes; any exception while connecting, reading or
        // writing leaves it false, and the bytes already written stay in the temp for a later
        // resume.
        boolean succ = false;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL netUrl = new URL(url);
            URLConnection conn = netUrl.openConnection();
            // Only a positive total sends a Range header; otherwise the whole body replaces any
            // existing temp content. Example: a 300-byte temp with a 1000-byte total asks for
            // "bytes=300-1000".
            if (fileLen > 0) {
                conn.setRequestProperty("Range", "bytes=" + fileSize + "-" + fileLen);
            }
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            conn.setUseCaches(false);
            conn.connect();
            // A server that ignores Range answers 200 with the full body, so the offset is
            // dropped; this also turns off append mode below and the temp is overwritten. A
            // non-HTTP connection is handled the same way.
            if (!(conn instanceof HttpURLConnection) || ((HttpURLConnection) conn).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                fileSize = 0;
            }
            // With no known length the listener gets a placeholder total of 500; later calls pass
            // max(current, total), so after 800 bytes it receives onProgress(len, 800, 800).
            int progressTotal = fileLen <= 0 ? 500 : fileLen;
            if (listener != null) {
                listener.onProgress(0, fileSize, progressTotal);
            }
            is = conn.getInputStream();
            fos = new FileOutputStream(path, fileSize > 0);
            //取消下载时不算成功
            boolean cancelled = false;
            if (is != null) {
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    if (listener != null) {
                        // Cancellation is checked before each chunk is written, so the chunk just
                        // read is dropped and the temp holds only earlier writes.
                        if (listener.isCancelled()) {
                            cancelled = true;
                            break;
                        }
                    }
                    fileSize += len;
                    fos.write(buffer, 0, len);
                    if (listener != null) {
                        listener.onProgress(len, fileSize, Math.max(fileSize, progressTotal));
                    }
                }
            }
            succ = !cancelled;
        } catch (Exception e) {
            logError("download error: ", e);
        }
        if (fos != null) {
            try {
                fos.close();
            } catch (Exception e) {
                logError("download fos error: ", e);
            }
        }
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
                logError("download is error: ", e);
            }
        }
        return succ;
    }

    String getSaveDir() {
        // saveDir goes through parseUrl and its path entry is used: /sdcard/dl/ loses its trailing
        // separator there, and it is added back below as /sdcard/dl/.
        Map<String, String> dirInfo = HttpUtils.parseUrl(saveDir).get("info");
        if (dirInfo != null) {
            String dirPath = dirInfo.get("path");
            if (dirPath != null) {
                if (!dirPath.endsWith(File.separator)) {
                    dirPath += File.separator;
                }
                return dirPath;
            }
        }
        return null;
    }

    String getSavePath() {
        // The final name is parseUrl's fullname, the last URL segment before any query, and it
        // exists only if that segment contains a dot.
        Map<String, String> urlInfo = HttpUtils.parseUrl(url).get("info");
        if (urlInfo != null) {
            String urlName = urlInfo.get("fullname");
            if (urlName != null) {
                String dir = getSaveDir();
                if (dir != null) {
                    return dir + urlName;
                }
                logMessage("getSavePath error: get saveDir fail!");
            } else {
                logMessage("getSavePath error: get url fullname fail!");
            }
        }
        logMessage("getSavePath error: get url info fail!");
        return null;
    }

    String getTempPath() {
        Map<String, String> urlInfo = HttpUtils.parseUrl(url).get("info");
        if (urlInfo != null) {
            String fullName = urlInfo.get("fullname");
            // A custom tempName keeps the URL's format: with tempName t and a URL ending in
            // game.apk the temp is dir/t.apk.wttemp, and without it dir/game.apk.wttemp.
            if (tempName != null) {
                String format = urlInfo.get("format");
                if (format == null) {
                    logMessage("getTempPath error: get url format fail!");
                    return null;
                }
                fullName = tempName + "." + format;
            }
            if (fullName != null) {
                String dir = getSaveDir();
                if (dir != null) {
                    return dir + fullName + "." + tempSuffix;
                }
                logMessage("getTempPath error: get saveDir fail!");
            } else {
                logMessage("getTempPath error: get url fullname fail!");
            }
        }
        logMessage("getTempPath error: get url info fail!");
        return null;
    }

    int getRemoteLength() {
        int length = 0;
        try {
            URL netUrl = new URL(url);
            URLConnection conn = netUrl.openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(connectTimeout);
            conn.setUseCaches(false);
            conn.connect();
            // getContentLength gives -1 when no length is sent and an error leaves 0; either way
            // start falls back to expectedSize. This connection is separate from the one download
            // opens.
            length = conn.getContentLength();
        } catch (Exception ignored) {
        }
        return length;
    }

    boolean isDirUsable(String path) {
        // Only the part before the last separator is checked and created if missing; a path with
        // no separator is rejected.
        int index = path.lastIndexOf(File.separator);
        if (index > -1) {
            String parentPath = path.substring(0, index);
            return FileHelper.fileExists(parentPath) || FileHelper.ensureDir(parentPath);
        } else {
            return false;
        }
    }

    /**
     * A null url or saveDir is rejected before any field is set, so the constructor skips start
     * and the listener gets neither onFinish nor onFail. A null tempName means the URL's own file
     * name is used.
     */
    boolean setParams(String url, String saveDir, String tempName, int timeout, DownloadListener listener) {
        if (url == null) {
            logMessage("url cannot be empty!");
            return false;
        } else if (saveDir == null) {
            logMessage("dir cannot be empty!");
            return false;
        } else {
            this.url = url;
            this.saveDir = saveDir;
            this.tempName = tempName;
            this.listener = listener;
            this.connectTimeout = timeout > 0 ? timeout : this.connectTimeout;
            return true;
        }
    }

    /**
     * On success any file already at savePath is removed so the rename can take its place;
     * onFinish follows whatever the delete and rename calls return.
     */
    void finish(boolean succ) {
        if (succ) {
            FileHelper.deleteRecursively(savePath);
            FileHelper.renameFile(tempPath, savePath);
        }
        if (listener != null) {
            if (succ) {
                listener.onFinish();
            } else {
                listener.onFail();
            }
        }
    }

    void start() {
        // The temp path is resolved and its directory prepared before the save path, and a failure
        // in either ends in onFail with no network access.
        tempPath = getTempPath();
        if (tempPath == null || !isDirUsable(tempPath)) {
            finish(false);
            return;
        }
        savePath = getSavePath();
        if (savePath == null) {
            finish(false);
            return;
        }
        int resumeSize = getLocalSize(tempPath);
        int urlSize = getRemoteLength();
        int dlLength = urlSize > 0 ? urlSize : expectedSize;
        // A temp larger than the file is stale and is downloaded again from the start.
        if (dlLength > 0 && resumeSize > dlLength) {
            resumeSize = 0;
        }
        // With a 1000-byte length, a 300-byte temp resumes at 300 and a 1000-byte temp is renamed
        // without any transfer. With no usable length dlLength is -1, so no temp counts as
        // complete and download runs with no Range header.
        boolean downloaded = resumeSize > 0 && resumeSize == dlLength;
        if (downloaded) {
            finish(true);
        } else {
            finish(download(resumeSize, dlLength, tempPath));
        }
    }

    public DownloadTask(String url, String saveDir) {
        this(url, saveDir, null, 0, null);
    }

    public DownloadTask(String url, String saveDir, int timeout) {
        this(url, saveDir, null, timeout, null);
    }

    public DownloadTask(String url, String saveDir, String tempName) {
        this(url, saveDir, tempName, 0, null);
    }

    public DownloadTask(String url, String saveDir, DownloadListener listener) {
        this(url, saveDir, null, 0, listener);
    }

    public DownloadTask(String url, String saveDir, int timeout, DownloadListener listener) {
        this(url, saveDir, null, timeout, listener);
    }

    public DownloadTask(String url, String saveDir, String tempName, DownloadListener listener) {
        this(url, saveDir, tempName, 0, listener);
    }

    /**
     * All shorter constructors end here; a timeout of 0 keeps the 10-second default.
     */
    public DownloadTask(String url, String saveDir, String tempName, int timeout, DownloadListener listener) {
        if (setParams(url, saveDir, tempName, timeout, listener)) {
            start();
        }
    }

    public DownloadTask(DownloadConfig config, DownloadListener listener) {
        if (setParams(config.url, config.dir, config.tempName, config.timeout, listener)) {
            // expectedSize is set only after setParams accepts the arguments, and before start
            // reads it.
            expectedSize = config.expectedSize;
            start();
        }
    }
}
