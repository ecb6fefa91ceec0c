/*
 * Runs a launch-time check for game resource updates, then hands off to the configured main
 * activity. It requests a version JSON from the server, may replace its clientremote and remote
 * sections with JSON fetched from their own urls, and compares the result with the cached or local
 * ver.json to fill updateJson with client and config zips and per-file remote entries. Entries not
 * flagged realtime are downloaded one by one on a background thread, and each finished file is
 * written back into oldVerJson and saved to disk. A timer samples bytesRead every second for the
 * speed display and the slow-network check, while progress goes to the views, an optional
 * notification and the static listener.
 */
package app.res;

import app.download.DownloadConfig;
import app.download.DownloadListener;
import app.download.DownloadTask;
import app.http.HttpUtils;
import app.util.AppUtil;
import app.util.FileHelper;
import app.util.Logger;
import app.util.ZipExtractor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 检测小游戏版本更新与下载
 * /remote/ver.json,资源版本信息文件
 */
public class UpdateActivity extends Activity {

    /**
     * Activity started by goToMain; set with mainConfig through setMainConfig before this activity
     * is launched.
     */
    static Class<?> mainClass;
    /**
     * Shared configuration; prepareVerCheck, showNotification, the download list builders and
     * unzipFile read it without a null check, so it must be set before a check starts.
     */
    static UpdateConfig mainConfig;
    /**
     * Prefix for every log line, and after the package name it forms the notification channel id.
     */
    String tag = "WthuActivity";
    //全局变量
    // 远程客户端资源支持实时更新，跳过下载
    boolean clientRemoteRealtime = false;
    // 客户端支持实时更新，跳过下载
    boolean clientRealtime = false;
    // 配置支持实时更新，跳过下载
    boolean configRealtime = false;
    // 远程资源支持实时更新，跳过下载
    boolean remoteRealtime = false;
    /**
     * Set when finishOrWait is reached while paused; onResume or onRestart then completes the
     * hand-off, and showNetLowTips stays silent while it is set.
     */
    boolean exitPending = false;
    /**
     * True from onPause or onStop until the next onResume or onRestart.
     */
    boolean paused = false;
    // 资源版本配置ver.json数目
    int verCount = 0;
    /**
     * Created once by showNotification; updateNotification does nothing while either of these is
     * null.
     */
    Notification.Builder notificationBuilder = null;
    NotificationManager notificationManager = null;
    // 更新列表布局
    LinearLayout progressLayout = null;
    // 文件下载进度
    ProgressBar fileProgress = null;
    // 文件大小下载进度
    ProgressBar sizeProgress = null;
    // 更新提示文本
    TextView titleText = null;
    // 文件下载进度文本
    TextView countText = null;
    // 文件大小下载进度文本
    TextView sizeText = null;
    // 网络下载速度
    TextView speedText = null;
    // 更新说明提示文本
    TextView statusText = null;
    // 上次下载未删除文件列表
    ArrayList<String> oldFiles = null;
    /**
     * Path of oldText.txt in the internal directory, listing temp download files still to delete.
     */
    String oldTextPath = null;
    /**
     * Version string of newVerJson's client section; setClientRemoteList puts it into the
     * clientremote download URL.
     */
    String clientVer = null;
    /**
     * External remote directory, the root for ver.json, the client and config zips, and the res
     * and web output.
     */
    String remotePath = null;
    String verFilePath = null;
    String resDir = null;
    // ver.json网址
    String verUrl = null;
    Timer speedTimer = null;
    TimerTask speedTask = null;
    /**
     * Version record being brought up to date: the cached, local or a fresh JSON, into which each
     * finished download writes its entry before saveVerJson persists it.
     */
    JSONObject oldVerJson = null;
    /**
     * Server response from verUrl, whose clientremote and remote sections may be replaced by JSON
     * from their own urls.
     */
    JSONObject newVerJson = null;
    /**
     * Sections and entries found to need an update; rebuilt on every check.
     */
    JSONObject updateJson = null;
    /**
     * The client section of newVerJson, or null when it is absent.
     */
    JSONObject clientJson = null;
    /**
     * File counts for the whole download list, set through setDownloadProgress.
     */
    int downloadTotal = 0;
    int downloadDone = 0;
    /**
     * Byte counts of the file currently downloading, as reported by the download listener; they
     * restart with each file.
     */
    int bytesTotal = 0;
    /**
     * Value of bytesRead at the previous timer tick; the difference gives bytes per interval.
     */
    int lastBytes = 0;
    int bytesDone = 0;
    // 网速计算字节数
    int bytesRead = 0;
    // 1 mobile 2 wifi
    int netType = 0;
    // 待下载新文件总字节数
    int pendingBytes = 0;
    // 待下载新文件总数
    int pendingCount = 0;
    /**
     * One-shot guard so the network dialog opens at most once per check; it also stops
     * checkSlowNet from counting.
     */
    boolean tipsShown = false;
    // 请求超时时间
    long timeoutMs = 60;
    // 网速计时间间隔
    long speedInterval = 1000;
    // 慢速判定总时长，累加满时弹出换网提示
    long slowThreshold = 60 * 1000;
    // 累计低速时长
    long slowTicks = 0;
    /**
     * Milliseconds to wait after the last download before finishOrWait.
     */
    long startDelay = 2000;
    // 退出更新页开关
    static Cancellable startListener;
    /**
     * Static, so listeners registered before launch are seen by the activity instance; every use
     * is null-checked.
     */
    static ResultCallback progressListener;
    static PairCallback versionListener;
    static BatchCallback remoteListener;
    /**
     * Read by the download listener's isCancelled; onDestroy sets it so a running DownloadTask can
     * see the activity is gone. The array gives the anonymous listener a fixed reference whose
     * content can still change.
     */
    final boolean[] cancelFlag = {false};

    /**
     * Must be called before the activity starts; cls is the target of goToMain.
     */
    public static void setMainConfig(Class<?> cls, UpdateConfig config) {
        mainClass = cls;
        mainConfig = config;
    }

    /**
     * When set and not cancelled, onCreate skips the whole check and goes straight on to the main
     * activity.
     */
    public static void setStartListener(Cancellable listener) {
        startListener = listener;
    }

    /**
     * Receives the events built by sendEvent and sendProgressEvent.
     */
    public static void setProgressListener(ResultCallback listener) {
        progressListener = listener;
    }

    /**
     * Told each realtime flag, every remote and clientremote entry while the download list is
     * built, and onFinish once the list is complete.
     */
    public static void setRemoteListener(BatchCallback listener) {
        remoteListener = listener;
    }

    /**
     * Receives the client and config version strings from newVerJson during checkCacheVer; either
     * value may be null.
     */
    public static void setVersionListener(PairCallback listener) {
        versionListener = listener;
    }

    /**
     * Rewrites oldText.txt at once, so a crash during a download still leaves the path for
     * clearOldFiles; a path already listed is ignored.
     */
    void addOldFile(String path) {
        if (oldFiles != null && !oldFiles.contains(path)) {
            oldFiles.add(path);
            saveOldTextFile();
        }
    }

    /**
     * Called after a download succeeds, so its temp path is no longer deleted on exit.
     */
    void removeOldFile(String path) {
        if (oldFiles != null) {
            oldFiles.remove(path);
            saveOldTextFile();
        }
    }

    /**
     * Deletes every listed path and then oldText.txt itself; goToMain runs it before the main
     * activity starts.
     */
    void clearOldFiles() {
        if (oldFiles != null) {
            if (oldFiles.size() > 0) {
                for (String file : oldFiles) {
                    FileHelper.deleteRecursively(file);
                }
                oldFiles.clear();
            }
            FileHelper.deleteRecursively(oldTextPath);
        }
    }

    /**
     * Reads the ver field; a null verJson or a missing field is logged and gives null, which
     * callers treat as no version.
     */
    String getVerString(String verKey, JSONObject verJson, String tag) {
        String verString = null;
        try {
            verString = verJson.getString("ver");
        } catch (Exception e) {
            logError(tag + " getVer error: key = " + verKey, e);
        }
        return verString;
    }

    /**
     * Returns the named section, or null after logging when verJson is null or lacks verKey, so
     * missing sections flow on as null.
     */
    JSONObject getVerJson(String verKey, JSONObject verJson, String tag) {
        JSONObject valueJson = null;
        try {
            valueJson = verJson.getJSONObject(verKey);
        } catch (Exception e) {
            logErr(tag + " getVerJson error: key = " + verKey, e);
        }
        return valueJson;
    }

    /**
     * Codes used here: 1 from onCreate, 2 from onDestroy, 3 from startDownload and 4 from
     * onAllDownloaded; sendProgressEvent uses 5.
     */
    void sendEvent(int code) {
        if (progressListener != null) {
            UpdateEvent event = new UpdateEvent();
            event.type = code;
            progressListener.onResult(event);
        }
    }

    /**
     * Carries the file counts for the whole list and the byte counts of the current file.
     */
    void sendProgressEvent() {
        if (progressListener != null) {
            UpdateEvent event = new UpdateEvent();
            event.type = 5;
            event.fileTotal = downloadTotal;
            event.fileCount = downloadDone;
            event.byteTotal = bytesTotal;
            event.byteCount = bytesDone;
            progressListener.onResult(event);
        }
    }

    void notifyVersion(String key, String ver) {
        if (versionListener != null) {
            versionListener.onPair(key, ver);
        }
    }

    /**
     * Calls updateNetSpeed every speedInterval ms with no initial delay, on the timer's own
     * thread; a second call while running does nothing.
     */
    void startSpeedTimer() {
        if (speedTimer == null) {
            speedTask = new TimerTask() {
                @Override
                public void run() {
                    updateNetSpeed();
                }
            };
            speedTimer = new Timer();
            speedTimer.schedule(speedTask, 0, speedInterval);
        }
    }

    /**
     * Stops speed sampling; called when the network dialog opens and from onDestroy.
     */
    void cancelTimer() {
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
        if (speedTask != null) {
            speedTask.cancel();
            speedTask = null;
        }
    }

    /**
     * With entries, shows the progress UI, starts speed sampling and runs the downloads on a new
     * thread, keeping the UI thread free; an empty list, for example when isInsideDir skipped
     * every entry, goes straight to finishOrWait.
     */
    void startDownloads(JSONArray downloadList) {
        // Shadows the downloadTotal field, which is set through setDownloadProgress instead.
        int downloadTotal = downloadList.length();
        if (downloadTotal > 0) {
            // 更新提示
            setStatusText(AppResources.StringRes.updateTips);
            // 更新下载进度
            setDownloadProgress(0, downloadTotal);
            startSpeedTimer();
            applyProgressVisibility();
            new Thread(() -> downloadFiles(downloadList)).start();
        } else {
            finishOrWait();
        }
    }

    /**
     * Builds the list in a fixed order, client zip, config zip, remote files, then clientremote
     * files, from updateJson. Client and config are left out when realtime; the remote builders
     * skip realtime entries themselves but still report them to remoteListener.
     */
    void startDownload() {
        sendEvent(3);
        JSONArray downloadList = new JSONArray();
        if (!clientRealtime) {
            setClientDownloads(downloadList);
        }
        if (!configRealtime) {
            setConfigDownloads(downloadList);
        }
        setRemoteDownloadList(downloadList);
        setClientRemoteList(downloadList);
        if (remoteListener != null) {
            remoteListener.onFinish();
        }
        startDownloads(downloadList);
    }

    /**
     * Leaves for the main activity now, or while paused defers it until the activity resumes.
     */
    void finishOrWait() {
        if (!paused) {
            goToMain();
        } else {
            exitPending = true;
        }
    }

    void resumeIfExitPending() {
        if (exitPending) {
            exitPending = false;
            goToMain();
        }
    }

    /**
     * View lookups are cached on first use; the layout set in onCreate must contain these ids.
     */
    void setStatusText(int tipsRes) {
        if (statusText == null) {
            statusText = findViewById(AppResources.IdRes.tips);
        }
        statusText.setText(tipsRes);
    }

    /**
     * Showing the layout also posts the notification; hiding it leaves an existing notification in
     * place.
     */
    void setProgressVisible(boolean visible) {
        if (progressLayout == null) {
            progressLayout = findViewById(AppResources.IdRes.progressView);
        }
        progressLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            showNotification();
        }
    }

    /**
     * Does nothing unless notificationId is positive. The builder is created once; on Android O
     * and later a high-importance channel is created first. The notification is ongoing and a tap
     * relaunches this activity through a launcher intent.
     */
    void showNotification() {
        int id = mainConfig.notificationId;
        if (id > 0) {
            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (notificationBuilder == null) {
                String channelId = getPackageName() + "." + tag;
                CharSequence name = getString(AppResources.StringRes.notificationChannelName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                    notificationManager.createNotificationChannel(channel);
                    notificationBuilder = new Notification.Builder(this, channelId);
                } else {
                    notificationBuilder = new Notification.Builder(this);
                }
                int icon = mainConfig.notificationIcon;
                if (icon > 0) {
                    notificationBuilder.setSmallIcon(icon);
                }
                notificationBuilder.setOngoing(true);
                notificationBuilder.setAutoCancel(false);
                notificationBuilder.setWhen(System.currentTimeMillis());
                Intent nfIntent = new Intent(Intent.ACTION_MAIN);
                nfIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                nfIntent.setClass(this, UpdateActivity.class);
                nfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 设置PendingIntent
                PendingIntent pi = PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                notificationBuilder.setContentIntent(pi);
                notificationManager.notify(id, notificationBuilder.build());
            }
        }
    }

    /**
     * Drops both objects, so a later showNotification builds them again.
     */
    void cancelNotification() {
        if (notificationManager != null) {
            notificationManager.cancel(mainConfig.notificationId);
            notificationManager = null;
        }
        notificationBuilder = null;
    }

    /**
     * Builds the storage paths and the version URL, then sends the first request. The URL has the
     * shape serverUrl/login/?appver=android + verPrefix + verName
     * &module=Notice&func=appversion&gid=gameId&v=current millis; v changes on every call, so no
     * two request URLs match.
     */
    void prepareVerCheck() {
        remotePath = FileHelper.createExternalDir(this, "remote");
        logInfo("checkVer: mRemotePath = " + remotePath);
        // remote/ver.json，资源版本信息文件
        verFilePath = remotePath + "/ver.json";
        logInfo("checkVer: mVerPath = " + verFilePath);
        // 热更新资源存储路径
        resDir = remotePath + "/res/" + mainConfig.resFolder;
        logInfo("checkVer: mResDir = " + resDir);
        // 当前外壳版本
        UpdateActivity context = null;
        // With useAppVersionName the name comes from AppUtil for this activity; otherwise the
        // configured versionName is used, with AppUtil as the fallback when it is null.
        String verName = mainConfig.versionName;
        if (mainConfig.useAppVersionName) {
            context = this;
        }
        if (context != null || verName == null) {
            verName = AppUtil.getVersionName(context);
        }
        logInfo("checkVer: verName = " + verName);
        // ver.json版本网址
        String time = String.valueOf(new Date().getTime());
        String url = mainConfig.serverUrl + "/login/";
        url += "?appver=android" + mainConfig.verPrefix + verName;
        url += "&module=Notice";
        url += "&func=appversion";
        url += "&gid=" + mainConfig.gameId;
        url += "&v=" + time;
        verUrl = url;
        logInfo("checkVer: verUrl = " + verUrl);
        requestVerFile();
    }

    /**
     * Routes through logErr, so informational lines go to Logger.logErrorDetailed rather than
     * android.util.Log.
     */
    void logInfo(String str) {
        logErr(str, null);
    }

    /**
     * Falls back to the WtGame tag while mainConfig is not yet set.
     */
    void logErr(String str, Exception e) {
        Logger.logErrorDetailed(mainConfig != null ? mainConfig.logTag : "WtGame", tag + ": " + str, e);
    }

    void logError(String str, Exception e) {
        if (mainConfig != null) {
            Log.e(mainConfig.logTag, tag + ": " + str, e);
        } else {
            Log.e("WtGame", tag + ": " + str, e);
        }
    }

    void logErrorMsg(String str) {
        logError(str, null);
    }

    /**
     * Runs once every remote url check has finished. Compares the cached ver.json under remotePath
     * with the one read through this context and wipes an outdated cache first, then reports
     * versions and realtime flags. The cache is checked first, then the local file; with neither,
     * updateNewVer treats everything as new.
     */
    void checkCacheVer() {
        JSONObject localVerJson = FileHelper.readJson("ver.json", this);
        if (localVerJson != null && Logger.enabled) {
            String jsonStr = localVerJson.toString();
            logInfo("checkCacheVer localVerJson = " + jsonStr.replace("\\/", "/"));
        }
        JSONObject cacheVerJson = FileHelper.readJson(verFilePath);
        if (cacheVerJson != null && Logger.enabled) {
            String jsonStr = cacheVerJson.toString();
            logInfo("checkCacheVer cacheVerJson = " + jsonStr.replace("\\/", "/"));
        }
        // clientVer must be set before the download list is built, since setClientRemoteList puts
        // it into the URL.
        clientJson = getVerJson("client", newVerJson, "mNewVerJson");
        clientVer = getVerString("client", clientJson, "mNewClientJson");
        // 检测全量安装包是否需要更新
        boolean remoteCheck = isCacheOld(cacheVerJson, localVerJson);
        // False only when isCacheOld wiped the cache and already reran this method, which keeps
        // the rest from running twice.
        if (remoteCheck) {
            notifyVersions();
            setRealtimeFlags();
            if (cacheVerJson != null) {
                // 检测确认元数据
                checkVerJson(cacheVerJson);
            } else if (localVerJson != null) {
                // 检测确认元数据
                checkVerJson(localVerJson);
            } else {
                logInfo("checkCacheVer updateNewVer");
                updateNewVer();
            }
        }
    }

    /**
     * Reports the client and config versions from newVerJson to versionListener.
     */
    void notifyVersions() {
        notifyVersion("client", clientVer);
        notifyKeyVersion("config");
    }

    void notifyKeyVersion(String key) {
        JSONObject configJson = getVerJson(key, this.newVerJson, "mNewVerJson");
        String configVer = getVerString(key, configJson, "newConfigJson");
        notifyVersion(key, configVer);
    }

    /**
     * Must run before checkVerJson or updateNewVer, because the check methods use these flags to
     * decide what counts toward pendingCount and pendingBytes.
     */
    void setRealtimeFlags() {
        clientRealtime = isRealtime("client");
        configRealtime = isRealtime("config");
        remoteRealtime = isRealtime("remote");
        clientRemoteRealtime = isRealtime("clientremote");
    }

    /**
     * Deletes remotePath and rechecks when AppUtil.compareVersion of the cached and local app
     * versions returns anything other than 0 or 1. If either file or either app version is
     * missing, or the delete fails, it returns true and the caller goes on with what it has.
     */
    boolean isCacheOld(JSONObject cacheVerJson, JSONObject localVerJson) {
        // 客户端基础版本号检测
        boolean isOld = true;
        //  本地缓存的版本
        if (cacheVerJson != null && localVerJson != null) {
            JSONObject localAppJson = getVerJson("app", localVerJson, "localVerJson");
            String localAppVer = getVerString("app", localAppJson, "localAppJson");
            logInfo("checkOldApp localAppVer: " + localAppVer);

            JSONObject cacheAppJson = getVerJson("app", cacheVerJson, "cacheVerJson");
            String cacheAppVer = getVerString("app", cacheAppJson, "cacheAppJson");
            logInfo("checkOldApp cacheAppVer: " + cacheAppVer);

            if (cacheAppVer != null && localAppVer != null) {
                int result = AppUtil.compareVersion(cacheAppVer, localAppVer);
                if (result != 0 && result != 1) {
                    boolean deleteOk = FileHelper.deleteRecursively(remotePath);
                    if (deleteOk) {
                        checkCacheVer();
                        isOld = false;
                    }
                }
            }
        }
        return isOld;
    }

    /**
     * A missing section or realtime field counts as false; the result is always reported to
     * remoteListener.
     */
    boolean isRealtime(String key) {
        boolean realtime = false;
        try {
            JSONObject keyJson = newVerJson.getJSONObject(key);
            realtime = keyJson.getBoolean("realtime");
        } catch (Exception e) {
        }
        if (remoteListener != null) {
            remoteListener.onBool(key, realtime);
        }
        return realtime;
    }

    /**
     * The old temp list is loaded before either branch, so goToMain can delete leftovers on both
     * paths.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendEvent(1);
        loadOldText();
        if (startListener != null && !startListener.isCancelled()) {
            finishOrWait();
        } else {
            AppResources.init(this);
            AppUtil.setActivity(this);
            AppUtil.setup(this);
            // 设置视图布局
            setContentView(AppResources.LayoutRes.activityLayout);
            startCheck();
        }
    }

    /**
     * Reads one path per line; a missing or empty file still gives a one-element list, because
     * splitting an empty string yields one element.
     */
    void loadOldText() {
        String path = FileHelper.getInteriorDir(this, "") + "/oldText.txt";
        oldTextPath = path;

        String text = "";
        if (FileHelper.fileExists(path)) {
            String content = FileHelper.readText(path);
            if (content != null) {
                text = content;
            }
        }
        String[] array = text.split("\n");
        oldFiles = new ArrayList<>(Arrays.asList(array));
    }

    /**
     * Writes the list joined by newlines, or deletes the file once the list is empty.
     */
    void saveOldTextFile() {
        if (oldFiles != null) {
            if (oldFiles.size() > 0) {
                String[] array = new String[oldFiles.size()];
                oldFiles.toArray(array);
                String text = AppUtil.join(array, "\n");
                FileHelper.writeText(text, oldTextPath);
            } else {
                FileHelper.deleteRecursively(oldTextPath);
            }
        }
    }

    /**
     * Deletes leftover temp files, starts mainClass without a transition animation and finishes
     * this activity.
     */
    void goToMain() {
        clearOldFiles();
        Intent intent = new Intent(this, mainClass);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Progress state is reset first; the version check runs only when mobile or wifi is connected,
     * otherwise the network dialog appears.
     */
    void startCheck() {
        resetProgress();
        boolean connected = isNetworkConnected();
        if (connected) {
            // 启动资源检测、更新
            prepareVerCheck();
        } else {
            showNetLowTips();
        }
    }

    /**
     * newVerJson and updateJson become null until the response and the comparison rebuild them.
     */
    void resetProgress() {
        lastBytes = 0;
        bytesRead = 0;
        netType = 0;
        tipsShown = false;
        slowTicks = 0;
        pendingBytes = 0;
        pendingCount = 0;
        newVerJson = null;
        updateJson = null;
        setProgressVisible(false);
    }

    /**
     * Used when an old record exists. With a clientremote section, the new client section is
     * copied into oldVerJson at once, marking the client zip as current, and clientremote files
     * are compared per entry when the old record has that section, otherwise all are queued.
     * Without clientremote, the client zip is compared by version.
     */
    void checkClient() {
        JSONObject newJson = getVerJson("clientremote", newVerJson, "mNewVerJson");
        if (newJson != null) {
            if (clientJson != null) {
                try {
                    oldVerJson.put("client", clientJson);
                } catch (Exception e) {
                    logError("checkClientVer: replace client ver error: ", e);
                }
            }
            JSONObject oldJson = getVerJson("clientremote", oldVerJson, "mOldVerJson");
            if (oldJson != null) {
                checkRealtimeClientRemote();
            } else {
                setClientRemoteVer();
            }
        } else if (clientJson != null) {
            checkNewVer("client", clientRealtime);
        }
    }

    /**
     * Used when there is no old record: with clientremote, all its entries are queued and the
     * client section is copied into oldVerJson; otherwise the client zip is queued when its size
     * is above zero.
     */
    void checkClientVer() {
        JSONObject json = getVerJson("clientremote", newVerJson, "mNewVerJson");
        if (json != null) {
            setClientRemoteVer();
            if (clientJson != null) {
                try {
                    oldVerJson.put("client", clientJson);
                } catch (Exception e) {
                    logError("checkClientVer: replace client ver error: ", e);
                }
            }
        } else {
            setSizedUpdateVer("client", clientRealtime);
        }
    }

    /**
     * 通过ver.json检查是否已经是最新版本
     */
    void checkVerJson(JSONObject oldVer) {
        // An app version change stops here after showing the store dialog; otherwise updateJson is
        // rebuilt and the client, config and remote checks fill it before the download decision.
        // Any uncaught error ends the process.
        try {
            oldVerJson = oldVer;
            boolean skip = checkAppVer();
            if (!skip) {
                updateJson = new JSONObject();
                checkClient();
                checkConfig();
                checkRealtimeRemote();
                startDownloadsOrExit();
            }
        } catch (Exception e) {
            logError("checkVerJson error: ", e);
            System.exit(0);
        }
    }

    void setClientRemoteVer() {
        setRemoteUpdateVer("clientremote", clientRemoteRealtime);
    }

    /**
     * Queues every entry of newVerJson[key] except realtime; each entry is an array whose index 1
     * is the size. Example: entries of 100 and 250 bytes with realtime false add 350 to
     * pendingBytes and 2 to pendingCount. A realtime section is still stored in updateJson but not
     * counted.
     */
    void setRemoteUpdateVer(String key, boolean realtime) {
        try {
            JSONObject realJson = new JSONObject();
            JSONObject newJson = newVerJson.getJSONObject(key);
            Iterator<String> it = newJson.keys();
            while (it.hasNext()) {
                String path = it.next();
                if (path.equals("realtime")) {
                    continue;
                }
                JSONArray valJson = newJson.getJSONArray(path);
                int size = valJson.getInt(1);
                realJson.put(path, valJson);
                if (!realtime) {
                    pendingBytes += size;
                    pendingCount++;
                }
            }
            updateJson.put(key, realJson);
        } catch (Exception e) {
            logError("setRemoteUpdateVer error: ", e);
        }
    }

    /**
     * Copies the new app section into the fresh oldVerJson, so the first saveVerJson writes it and
     * later checks see the app as current.
     */
    void setAppUpdateVer() {
        try {
            JSONObject realApp = newVerJson.getJSONObject("app");
            oldVerJson.put("app", realApp);
        } catch (Exception e) {
            logError("setAppUpdateVer get newAppJson error: ", e);
        }
    }

    /**
     * Reads progress.hide from newVerJson: hidden replaces the bars with progress.tips or a
     * default text, while a missing section or field shows the bars.
     */
    void applyProgressVisibility() {
        try {
            JSONObject progressJson = newVerJson.getJSONObject("progress");
            boolean hide = progressJson.getBoolean("hide");
            setProgressVisible(!hide);
            if (hide) {
                try {
                    String tips = progressJson.getString("tips");
                    setTitleText(tips);
                } catch (Exception e) {
                    setTitleTextRes(AppResources.StringRes.updateProgressTips);
                }
            }
        } catch (Exception e) {
            setProgressVisible(true);
            logError("setAppUpdateVer get newAppJson error: ", e);
        }
    }

    void setTitleTextRes(int resId) {
        if (titleText == null) {
            titleText = findViewById(AppResources.IdRes.progressTips);
        }
        titleText.setText(resId);
    }

    void setTitleText(String value) {
        if (titleText == null) {
            titleText = findViewById(AppResources.IdRes.progressTips);
        }
        titleText.setText(value);
    }

    void checkRemoteVer() {
        setRemoteUpdateVer("remote", remoteRealtime);
    }

    /**
     * size is read as a string; the literal text null counts as 0, and a non-numeric value throws
     * and is logged, leaving the section unqueued. Only a positive size queues the section.
     */
    void setSizedUpdateVer(String key, boolean realtime) {
        try {
            JSONObject value = newVerJson.getJSONObject(key);
            String sizeStr = value.getString("size");
            int size = 0;
            if (!sizeStr.equals("null")) {
                size = Integer.parseInt(sizeStr);
            }
            if (size > 0) {
                updateJson.put(key, value);
                if (!realtime) {
                    pendingBytes += size;
                    pendingCount++;
                }
            }
        } catch (Exception e) {
            logError("setUpdateVer error: key = " + key, e);
        }
    }

    void checkConfigVer() {
        setSizedUpdateVer("config", configRealtime);
    }

    void checkConfig() {
        checkNewVer("config", configRealtime);
    }

    /**
     * Queues the section when the old record has no version or the new version differs, and the
     * size is positive. A null new version with an old one present is not queued.
     */
    void checkNewVer(String key, boolean realtime) {
        String oldVer = getVerString(key, getVerJson(key, oldVerJson, "mOldVerJson"), "oldJson");
        JSONObject newJson = getVerJson(key, this.newVerJson, "mNewVerJson");
        String newVer = getVerString(key, newJson, "newJson");
        if (newJson != null) {
            try {
                if (oldVer == null || (newVer != null && !newVer.equals(oldVer))) {
                    String sizeStr = newJson.getString("size");
                    int size = 0;
                    if (!sizeStr.equals("null")) {
                        size = Integer.parseInt(sizeStr);
                    }
                    if (size > 0) {
                        updateJson.put(key, newJson);
                        if (!realtime) {
                            pendingBytes += size;
                            pendingCount++;
                        }
                    }
                }
            } catch (Exception e) {
                logError("checkNewVer error: key = " + key, e);
            }
        }
    }

    /**
     * Turns updateJson.remote into download entries under remotePath/res/resFolder, with URLs
     * under downloadUrl/jx_res/resRemoteDir. parentJson is oldVerJson.remote, created if absent,
     * so each finished file writes its array back there. A missing updateJson.remote throws and is
     * logged, adding nothing.
     */
    void setRemoteDownloadList(JSONArray downloadList) {
        try {
            String saveRoot = remotePath + "/res";
            String urlRoot = mainConfig.downloadUrl + "/jx_res/" + mainConfig.resRemoteDir;
            JSONObject remoteList = updateJson.getJSONObject("remote");
            Iterator<String> it = remoteList.keys();
            JSONObject oldJson = null;
            try {
                oldJson = oldVerJson.getJSONObject("remote");
            } catch (Exception e) {
            }
            if (oldJson == null) {
                oldJson = new JSONObject();
                oldVerJson.put("remote", oldJson);
            }
            while (it.hasNext()) {
                String key = it.next();
                JSONArray valJson = remoteList.getJSONArray(key);
                if (remoteListener != null) {
                    remoteListener.onList("remote", key, valJson);
                }
                if (!remoteRealtime) {
                    String url = urlRoot + "/" + key;
                    String baseDir = saveRoot + "/" + mainConfig.resFolder;
                    String path = baseDir + "/" + key;
                    // Keys come from the server; a key whose canonical path leaves baseDir, for
                    // example one with .. segments, is skipped.
                    if (!isInsideDir(baseDir, path)) {
                        logErrorMsg("setDownloadRemoteList skip: key = " + key);
                        continue;
                    }
                    JSONObject downloadJson = new JSONObject();
                    downloadList.put(downloadJson);
                    downloadJson.put("url", url);
                    downloadJson.put("dir", path);
                    downloadJson.put("parentJson", oldJson);
                    downloadJson.put("childKey", key);
                    downloadJson.put("childVal", valJson);
                    // Index 0 of the entry serves as the temp name and index 1 as the size.
                    String tempName = valJson.getString(0);
                    downloadJson.put("tempName", tempName);
                    int size = valJson.getInt(1);
                    downloadJson.put("size", size);
                }
            }
        } catch (Exception e) {
            logError("setDownloadRemoteList error: ", e);
        }
    }

    /**
     * Works like setRemoteDownloadList but for clientremote: files land under remotePath/web, URLs
     * use clientVer, and names in ignoreNames are skipped before the listener sees them.
     */
    void setClientRemoteList(JSONArray downloadList) {
        try {
            String saveRoot = remotePath + "/web";
            String urlRoot = mainConfig.downloadUrl + "/H5Res/" + clientVer + "/web";
            JSONObject remoteList = updateJson.getJSONObject("clientremote");
            Iterator<String> it = remoteList.keys();
            JSONObject oldJson = null;
            try {
                oldJson = oldVerJson.getJSONObject("clientremote");
            } catch (Exception e) {
            }
            if (oldJson == null) {
                oldJson = new JSONObject();
                oldVerJson.put("clientremote", oldJson);
            }
            while (it.hasNext()) {
                String key = it.next();
                if (isIgnoredName(key)) {
                    continue;
                }
                JSONArray valJson = remoteList.getJSONArray(key);
                if (remoteListener != null) {
                    remoteListener.onList("clientremote", key, valJson);
                }
                if (!clientRemoteRealtime) {
                    String url = urlRoot + "/" + key;
                    String path = saveRoot + "/" + key;
                    if (!isInsideDir(saveRoot, path)) {
                        logErrorMsg("setDownloadClientRemoteList skip: key = " + key);
                        continue;
                    }
                    JSONObject downloadJson = new JSONObject();
                    downloadList.put(downloadJson);
                    downloadJson.put("url", url);
                    downloadJson.put("dir", path);
                    downloadJson.put("parentJson", oldJson);
                    downloadJson.put("childKey", key);
                    downloadJson.put("childVal", valJson);
                    String tempName = valJson.getString(0);
                    downloadJson.put("tempName", tempName);
                    int size = valJson.getInt(1);
                    downloadJson.put("size", size);
                }
            }
        } catch (Exception e) {
            logError("setDownloadClientRemoteList error: ", e);
        }
    }

    /**
     * Compares canonical paths, so .. segments and symlinks are resolved first. The target must
     * lie strictly below baseDir: baseDir itself fails because of the trailing separator, as does
     * any I/O error.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // 文件名在忽略列表中时跳过下载
    boolean isIgnoredName(String verKey) {
        // Only the last path segment is compared; split treats the separator as a regex, which on
        // Android is the plain slash.
        String separator = File.separator;
        String lastName;
        if (verKey.contains(separator)) {
            String[] parts = verKey.split(separator);
            lastName = parts[parts.length - 1];
        } else {
            lastName = verKey;
        }
        for (String ignoreName : mainConfig.ignoreNames) {
            if (lastName.equals(ignoreName)) {
                logInfo("path = " + verKey + "      lastName = " + lastName + "     ignoreName = " + ignoreName);
                return true;
            }
        }
        return false;
    }

    void setClientDownloads(JSONArray downloadList) {
        addDownloadEntry(downloadList, "client");
    }

    void setConfigDownloads(JSONArray downloadList) {
        addDownloadEntry(downloadList, "config");
    }

    /**
     * Queues updateJson[key] as a zip at remotePath/key/ver.zip, fetched from
     * downloadUrl/Download/key/ver.zip. Its parentJson is oldVerJson itself, so after the download
     * the section replaces oldVerJson[key]. A section missing from updateJson throws and is
     * ignored without a log.
     */
    void addDownloadEntry(JSONArray downloadList, String key) {
        try {
            JSONObject downloadInfo = updateJson.getJSONObject(key);
            String dirPart = "/" + key + "/" + downloadInfo.getString("ver") + ".zip";
            String path = remotePath + dirPart;
            if (!isInsideDir(remotePath + "/" + key, path)) {
                logErrorMsg("addDownloadEntry skip: key = " + key);
                return;
            }
            String url = mainConfig.downloadUrl + "/Download" + dirPart;
            JSONObject downloadJson = new JSONObject();
            downloadList.put(downloadJson);
            downloadJson.put("url", url);
            downloadJson.put("dir", path);
            downloadJson.put("parentJson", oldVerJson);
            downloadJson.put("childKey", key);
            downloadJson.put("childVal", downloadInfo);
            String sizeStr = downloadInfo.getString("size");
            int size = 0;
            if (!sizeStr.equals("null")) {
                size = Integer.parseInt(sizeStr);
            }
            downloadJson.put("size", size);
        } catch (Exception e) {

        }
    }

    /**
     * verCount is set to 2 before either check, because a check without a url calls
     * onRemoteChecked at once; checkCacheVer runs when the last of both finishes.
     */
    void checkRemoteUrls() {
        String[] remoteKeys = {"clientremote", "remote"};
        verCount = remoteKeys.length;
        for (int i = 0; i < remoteKeys.length; i++) {
            checkRemoteUrl(i, remoteKeys[i]);
        }
    }

    /**
     * With a url field, the section is replaced by what that url returns; a missing section or url
     * counts as done right away.
     */
    void checkRemoteUrl(int idx, String key) {
        try {
            JSONObject remoteJson = newVerJson.getJSONObject(key);
            try {
                String url = remoteJson.getString("url");
                requestRemoteUrl(idx, key, url);
            } catch (Exception e) {
                onRemoteChecked(idx);
            }
        } catch (Exception e) {
            logErr("checkRemoteUrl error: ", e);
            onRemoteChecked(idx);
        }
    }

    void requestRemoteUrl(int idx, String key, String url) {
        HttpUtils.getTextWithTimeout(url, timeoutMs, body -> postRemoteJson(idx, key, body));
    }

    private void postRemoteJson(int idx, String key, String r) {
        runOnUiThread(() -> onRemoteJsonReady(idx, key, r));
    }

    /**
     * Only the last completion triggers checkCacheVer.
     */
    void onRemoteChecked(int idx) {
        if (--verCount == 0) {
            checkCacheVer();
        }
    }

    /**
     * A body that does not parse keeps the original section; either way the check counts as done.
     */
    void saveRemoteJson(int idx, String key, String resStr) {
        try {
            JSONObject resJson = new JSONObject(resStr);
            newVerJson.put(key, resJson);
        } catch (Exception e) {
            logErr("reqRemoteJson " + key + " error: ", e);
        }
        onRemoteChecked(idx);
    }

    /**
     * Compares each entry's index 0 with the old record. An entry is skipped only if its directory
     * exists under remotePath/res/resFolder or in assets and the old version matches; when neither
     * exists it is always queued. Both keys look in these res paths. Example: old [a,10] and new
     * [b,12] add 12 pending bytes unless realtime.
     */
    void checkRemoteVerKey(String key, boolean realtime) {
        JSONObject newJson = getVerJson(key, newVerJson, "mNewVerJson");
        if (newJson != null) {
            try {
                JSONObject ruleJson = new JSONObject();
                Iterator<String> it = newJson.keys();
                // 旧版本记录
                JSONObject oldRemote = getVerJson(key, oldVerJson, "mOldVerJson");
                while (it.hasNext()) {
                    String type = it.next();
                    if (type.equals("realtime")) {
                        continue;
                    }
                    JSONArray valJson = newJson.getJSONArray(type);
                    String version = valJson.getString(0);
                    int size = valJson.getInt(1);
                    String dir = remotePath + "/res/" + mainConfig.resFolder + "/" + type;
                    String dirAssets = "assets:///" + mainConfig.resFolder + "/" + type;
                    boolean localEmpty = !FileHelper.fileExists(dir);
                    boolean assetsEmpty = !FileHelper.fileExists(dirAssets);
                    if (!localEmpty || !assetsEmpty) {
                        boolean localNeed = false;
                        try {
                            JSONArray localVal = null;
                            if (oldRemote != null) {
                                localVal = oldRemote.getJSONArray(type);
                            }
                            String localTemp = null;
                            if (localVal != null) {
                                localTemp = localVal.getString(0);
                            }
                            if (!version.equals(localTemp)) {
                                localNeed = true;
                            }
                        } catch (Exception e) {
                            localNeed = true;
                        }
                        if (!localNeed) {
                            continue;
                        }
                    }
                    ruleJson.put(type, valJson);
                    if (!realtime) {
                        pendingBytes += size;
                        pendingCount++;
                    }
                }
                updateJson.put(key, ruleJson);
            } catch (Exception e) {
                logError("checkRemoteVer " + key + " error: ", e);
            }
        }
    }

    void checkRealtimeRemote() {
        checkRemoteVerKey("remote", remoteRealtime);
    }

    void checkRealtimeClientRemote() {
        checkRemoteVerKey("clientremote", clientRemoteRealtime);
    }

    /**
     * On mobile data (netType 1) the user confirms the size first; otherwise the download starts
     * at once, and nothing pending goes straight on to the main activity.
     */
    void startDownloadsOrExit() {
        if (pendingCount > 0) {
            if (netType == 1 && pendingBytes > 0) {
                showLargeDownloadTips(pendingBytes);
            } else {
                startDownload();
            }
        } else {
            finishOrWait();
        }
    }

    void onRemoteJsonReady(int idx, String key, String resStr) {
        saveRemoteJson(idx, key, resStr);
    }

    /**
     * The callback runs off the UI thread, so the response is posted back before handling.
     */
    void requestVerFile() {
        HttpUtils.getTextWithTimeout(verUrl, timeoutMs, body -> postVerResponse(body));
    }

    private void postVerResponse(String r) {
        runOnUiThread(() -> onVersionResponse(r));
    }

    private void onVersionResponse(String r) {
        handleVerResponse(r);
    }

    /**
     * Escaped slashes are unescaped before parsing. An unparsable or null body, or result false,
     * opens the network dialog; a missing result field is treated as success.
     */
    void handleVerResponse(String resStr) {
        try {
            String replaceStr = resStr.replace("\\/", "/");
            logInfo("reqRemoteVerRes res =  " + replaceStr);
            newVerJson = new JSONObject(replaceStr);
            try {
                boolean result = newVerJson.getBoolean("result");
                logInfo("reqRemoteVerRes result =  " + result);
                if (!result) {
                    showNetLowTips();
                } else {
                    // 检测远程资源情况
                    checkRemoteUrls();
                }
            } catch (Exception e) {
                checkRemoteUrls();
            }
        } catch (Exception e) {
            logErr("reqRemoteVerRes error: ", e);
            showNetLowTips();
        }
    }

    /**
     * Used when neither a cached nor a local ver.json exists: every section with a positive size
     * or with entries is queued, with no version comparison and no app version prompt.
     */
    void updateNewVer() {
        try {
            oldVerJson = new JSONObject();
            setAppUpdateVer();
            updateJson = new JSONObject();
            checkClientVer();
            checkConfigVer();
            checkRemoteVer();
            startDownloadsOrExit();
        } catch (Exception err) {
            logError("updateNewVer error: ", err);
            System.exit(0);
        }
    }

    /**
     * Returns true when the new app version differs from the old one, a missing old version
     * included, and the store dialog was shown. A missing new app section, or one without ver or
     * url, returns false and the update goes on.
     */
    boolean checkAppVer() {
        JSONObject appJson = getVerJson("app", oldVerJson, "mOldVerJson");
        String localAppVer = getVerString("app", appJson, "oldAppJson");

        JSONObject newAppJson = getVerJson("app", this.newVerJson, "mNewVerJson");
        String newAppVer = getVerString("app", newAppJson, "newAppJson");
        logInfo("checkAppVer newVer = " + newAppVer + " oldVer = " + localAppVer);
        if (newAppJson != null) {
            try {
                if (!newAppVer.equals(localAppVer)) {
                    String newUrl = newAppJson.getString("url");
                    logInfo("checkAppVer newUrl = " + newUrl);
                    showNewVerTips(newUrl);
                    return true;
                }
            } catch (Exception e) {
                logError("checkAppVer error: ", e);
            }
        }
        return false;
    }

    void downloadFiles(JSONArray downloadList) {
        downloadAll(downloadList);
    }

    /**
     * Runs on the background thread from startDownloads, one file after another. A failed file
     * opens the network dialog and stops the loop, and the files before it stay recorded.
     */
    void downloadAll(JSONArray downloadList) {
        try {
            int downloadTotal = downloadList.length();
            for (int i = 0; i < downloadTotal; i++) {
                JSONObject download = downloadList.getJSONObject(i);
                String url = download.getString("url");
                String downloadDir = download.getString("dir");
                // The parent directory of the target is created first; a failure is only logged.
                int idx = downloadDir.lastIndexOf(File.separator);
                String dirPath = downloadDir.substring(0, idx);
                File dir = new File(dirPath);
                if (!dir.exists()) {
                    boolean mkOk = dir.mkdirs();
                    if (!mkOk) {
                        logInfo("download mkdirs error: dirPath = " + dirPath);
                    }
                }
                final boolean[] downloadOk = {true};
                String tempName = null;
                try {
                    tempName = download.getString("tempName");
                } catch (Exception e) {
                }
                // The temp name gets the extension HttpUtils.parseUrl reports for the target path;
                // without a tempName the temp file is the target plus .wttemp. It is listed in
                // oldText.txt before the download, so goToMain can delete it if the file never
                // completes.
                Map<String, String> urlInfo = HttpUtils.parseUrl(downloadDir).get("info");
                String tempPath = dirPath + "/" + tempName + "." + urlInfo.get("format") + ".wttemp";
                if(tempName == null) {
                    tempPath = downloadDir + ".wttemp";
                }
                addOldFile(tempPath);
                DownloadConfig downloadConfig = new DownloadConfig();
                downloadConfig.url = url;
                downloadConfig.dir = downloadDir;
                downloadConfig.tempName = tempName;
                downloadConfig.expectedSize = download.getInt("size");
                // The slow-network window, 60000 ms, also serves as the download timeout.
                downloadConfig.timeout = (int) slowThreshold;
                DownloadListener downloadListener = new DownloadListener() {
                    @Override
                    public void onProgress(int length, int current, int max) {
                        // bytesRead only grows; updateNetSpeed derives speed from its change per
                        // tick.
                        bytesRead += length;
                        setBytesProgress(current, max);
                    }

                    @Override
                    public boolean isCancelled() {
                        return cancelFlag != null ? cancelFlag[0] : true;
                    }

                    @Override
                    public void onFail() {
                        downloadOk[0] = false;
                    }

                    @Override
                    public void onFinish() {
                        downloadOk[0] = true;
                    }
                };
                // downloadOk is read right after the constructor returns, so this loop depends on
                // the task having finished by then; a task that calls neither onFail nor onFinish
                // counts as success.
                new DownloadTask(downloadConfig, downloadListener);
                if (!downloadOk[0]) {
                    runOnUiThread(this::showNetLowTips);
                    return;
                }
                removeOldFile(tempPath);
                // Client zips are unpacked into remotePath and config zips into resDir; unzipFile
                // deletes the zip afterwards.
                if (url.contains("/Download/client/")) {
                    unzipFile(downloadDir, remotePath);
                }
                if (url.contains("/Download/config/")) {
                    unzipFile(downloadDir, resDir);
                }
                setDownloadProgress(i + 1, downloadTotal);
                // Writes the entry back into its parent record, trying an object first (client and
                // config) and then an array (remote files). Saving after every file keeps finished
                // downloads recorded if the process stops.
                JSONObject parentJson = download.getJSONObject("parentJson");
                String childKey = download.getString("childKey");
                try {
                    JSONObject childVal = download.getJSONObject("childVal");
                    parentJson.put(childKey, childVal);
                } catch (Exception e) {
                    JSONArray childArr = download.getJSONArray("childVal");
                    parentJson.put(childKey, childArr);
                }
                saveVerJson();
            }
            runOnUiThread(this::onAllDownloaded);
        } catch (Exception err) {
            logError("download error: ", err);
            runOnUiThread(this::showNetLowTips);
        }
    }

    void saveVerJson() {
        boolean verOk = FileHelper.writeJson(oldVerJson, verFilePath);
        if (!verOk) {
            logInfo("saveVerJson fail");
        }
    }

    /**
     * Runs on the UI thread, so the Handler created in startAfterDelay posts back to this thread.
     */
    void onAllDownloaded() {
        setStatusText(AppResources.StringRes.updateEndTips);
        startAfterDelay(startDelay);
        sendEvent(4);
    }

    void startAfterDelay(long delay) {
        if (delay > 0) {
            new Handler().postDelayed(this::finishOrWait, delay);
        } else {
            finishOrWait();
        }
    }

    /**
     * 更新下载进度
     *
     * @param currentFile 当前完成的文件数
     * @param totalFiles  总文件数
     */
    void setDownloadProgress(int currentFile, int totalFiles) {
        // Called from the UI thread and the download thread; views change through runOnUiThread,
        // while the notification is updated on the caller's thread.
        downloadDone = currentFile;
        downloadTotal = totalFiles;
        runOnUiThread(() -> updateDownloadProgress(currentFile, totalFiles));
        updateNotification();
    }

    void updateDownloadProgress(int currentFile, int totalFiles) {
        updateFileProgress(currentFile, totalFiles);
        updateCountText(currentFile, totalFiles);
        sendProgressEvent();
    }

    /**
     * Example: 3 of 8 gives 0.375, shown as 37 percent because the cast truncates.
     */
    void updateFileProgress(int current, int total) {
        if (fileProgress == null) {
            fileProgress = findViewById(AppResources.IdRes.fileBar);
        }
        float num = (float) current / total;
        int percent = (int) (num * 100f);
        fileProgress.setProgress(percent);
    }

    void updateCountText(int current, int total) {
        if (countText == null) {
            countText = findViewById(AppResources.IdRes.fileNum);
        }
        String countStr = current + " / " + total;
        countText.setText(countStr);
    }

    void setBytesProgress(int currentBytes, int totalBytes) {
        bytesDone = currentBytes;
        bytesTotal = totalBytes;
        runOnUiThread(() -> updateSizeProgress(currentBytes, totalBytes));
        updateNotification();
    }

    void updateSizeProgress(int currentBytes, int totalBytes) {
        updateSizeBar(currentBytes, totalBytes);
        updateSizeText(currentBytes, totalBytes);
        sendProgressEvent();
    }

    void updateSizeBar(int currentBytes, int totalBytes) {
        if (sizeProgress == null) {
            sizeProgress = findViewById(AppResources.IdRes.sizeBar);
        }
        // Byte counts are per file, so this bar restarts with each file.
        float num = (float) currentBytes / totalBytes;
        int percent = (int) (num * 100f);
        sizeProgress.setProgress(percent);
    }

    void updateSizeText(int currentBytes, int totalBytes) {
        if (sizeText == null) {
            sizeText = findViewById(AppResources.IdRes.sizeNum);
        }
        String sizeStr = formatBytes(currentBytes) + " / " + formatBytes(totalBytes);
        sizeText.setText(sizeStr);
    }

    /**
     * Sizes above 1024 become a truncated whole number with the unit minus /s: 1,536,000 bytes
     * gives 1500, then 1.46, shown as 1mb. Up to 1024 the plain number is returned, so 1024 stays
     * 1024.
     */
    String formatBytes(int bytes) {
        String formatStr = String.valueOf(bytes);
        if (bytes > 1024) {
            String[] units = {"kb/s", "mb/s", "gb/s"};
            String bigSize = formatSizeWithUnit(bytes, units, "kb/s");
            String[] strs = bigSize.split(" ");
            double number = Double.parseDouble(strs[0]);
            int intNum = (int) number;
            String unitStr = strs[1].split("/")[0];
            formatStr = intNum + unitStr;
        }
        return formatStr;
    }

    /**
     * Shows the finished text once files and bytes both reach their totals, otherwise the counts;
     * the bar tracks files. Example: 2 of 5 files and 300 of 1000 bytes show (2 / 5) and (300 /
     * 1000).
     */
    void updateNotification() {
        if (notificationBuilder != null && notificationManager != null) {
            if (downloadDone >= downloadTotal && bytesDone >= bytesTotal) {
                String contentTitle = getString(AppResources.StringRes.notificationFinish);
                notificationBuilder.setContentTitle(contentTitle);
                String contentText = getString(AppResources.StringRes.notificationTouchStart);
                notificationBuilder.setContentText(contentText);
            } else {
                String fileCountStr = downloadDone + " / " + downloadTotal;
                String fileLabel = getString(AppResources.StringRes.notificationFileNum);
                String contentTitle = fileLabel + "(" + fileCountStr + ")";
                notificationBuilder.setContentTitle(contentTitle);
                String doneStr = formatBytes(bytesDone);
                String totalStr = formatBytes(bytesTotal);
                String sizeStr = doneStr + " / " + totalStr;
                String sizeLabel = getString(AppResources.StringRes.notificationSizeNum);
                String contentText = sizeLabel + "(" + sizeStr + ")";
                notificationBuilder.setContentText(contentText);
            }
            notificationBuilder.setProgress(downloadTotal, downloadDone, false);
            notificationManager.notify(mainConfig.notificationId, notificationBuilder.build());
        }
    }

    /**
     * The byte change since the last tick becomes bytes per second: 0 gives 0.0 b/s, formatted
     * 0.00, which checkSlowNet counts as a slow tick; 3000 becomes 2 kb/s and is shown as 2.00
     * kb/s.
     */
    void updateNetSpeed() {
        int read = bytesRead;
        int diff = read - lastBytes;
        double bytesPerSecond = diff / (speedInterval / 1000.0);
        lastBytes = read;
        String[] units = {"kb/s", "mb/s", "gb/s"};
        String bigSize = formatSizeWithUnit(bytesPerSecond, units, "b/s");
        logInfo("updateNetSpeed: bigSize = " + bigSize);
        String[] strs = bigSize.split(" ");
        double num = Double.parseDouble(strs[0]);
        String unit = strs[1];
        // DecimalFormat follows the default locale, which may use a comma; checkSlowNet accepts
        // both separators.
        DecimalFormat df = new DecimalFormat("0.00");
        String nums = df.format(num);
        checkSlowNet(nums);
        String speedStr = " (" + nums + " " + unit + ") ";
        runOnUiThread(() -> showSpeedText(speedStr));
    }

    void showSpeedText(String content) {
        showSpeed(content);
    }

    void showSpeed(String content) {
        if (speedText == null) {
            speedText = findViewById(AppResources.IdRes.speed);
        }
        speedText.setText(content);
    }

    /**
     * Confirming exits the process; cancel only closes the dialog.
     */
    void showEndGameDialog() {
        try {
            new AlertDialog.Builder(this)
                    .setMessage(AppResources.StringRes.exitTips)
                    .setPositiveButton(AppResources.StringRes.sure, (dialog, which) -> onExitClicked(dialog, which))
                    .setNegativeButton(AppResources.StringRes.cancel, null)
                    .show();
        } catch (Exception e) {
            logErr("endGame error: ", e);
        }
    }

    private void onExitClicked(DialogInterface dialog, int which) {
        exitApp();
    }

    /**
     * System.exit ends the whole process right after finish().
     */
    void exitApp() {
        finish();
        System.exit(0);
    }

    /**
     * Asks before downloading on mobile data. Example: 5,242,880 bytes is formatted as 5 MB and
     * replaces ${num} in the message. Confirm starts the download, cancel or back exits; 1024
     * bytes or less, or a dialog error, starts without asking.
     */
    void showLargeDownloadTips(int bytes) {
        if (bytes > 1024) {
            double totalSize = bytes;
            try {
                String[] units = {"KB", "MB", "GB"};
                String bigSize = formatSize(totalSize, units);
                String contentStr = getString(AppResources.StringRes.updateDescribe).replace("${num}", bigSize);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                        .setMessage(contentStr)
                        .setPositiveButton(AppResources.StringRes.sure, (dialog, which) -> onRetryClicked(dialog, which))
                        .setNegativeButton(AppResources.StringRes.cancel, (dialog, which) -> onSkipClicked(dialog, which))
                        .setOnCancelListener(dialog -> onTipsCancelled(dialog));
                // 创建并显示按钮
                alertBuilder.show();
            } catch (Exception e) {
                logErr("showDownloadTips error: ", e);
                startDownload();
            }
        } else {
            startDownload();
        }
    }

    private void onTipsCancelled(DialogInterface dialog) {
        exitApp();
    }

    /**
     * There is no negative button: confirming and dismissing both open the url and exit, as does a
     * failure to show the dialog.
     */
    void showNewVerTips(String url) {
        logInfo("showNewVerTips verUrl = " + url);
        try {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
                    .setMessage(AppResources.StringRes.verTips)
                    .setPositiveButton(AppResources.StringRes.sure, (dialog, which) -> onNewVerClicked(url, dialog, which))
                    .setOnCancelListener(dialog -> onNewVerCancelled(url, dialog));
            alertBuilder.show();
        } catch (Exception e) {
            logErr("showNewVerTips error: ", e);
            openAndExit(url);
        }
    }

    private void onNewVerCancelled(String url, DialogInterface dialog) {
        openAndExit(url);
    }

    private void onNewVerClicked(String url, DialogInterface dialog, int which) {
        openAndExit(url);
    }

    void openAndExit(String url) {
        this.openStore(url);
        exitApp();
    }

    /**
     * Opens the url with any matching viewer and shows a toast when none resolves; a null url does
     * nothing.
     */
    @SuppressLint("QueryPermissionsNeeded")
    void openUrl(String strUrl) {
        if (strUrl == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(strUrl));
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        } else {
            Toast.makeText(this, "You don't have an app market installed, not even a browser!", Toast.LENGTH_SHORT).show();
        }
    }

    // Google Play 链接优先用应用商店打开，失败时回退到浏览器
    @SuppressLint("QueryPermissionsNeeded")
    void openStore(String strUrl) {
        if (strUrl == null) {
            return;
        }
        if (strUrl.contains("https://play.google.com/store/apps/details/?id=")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details/?id=" + strUrl.split("=")[1]));
            if (intent.resolveActivity(getPackageManager()) != null) {
                // The package is pinned only after resolveActivity has found a handler for the
                // market link.
                intent.setPackage("com.android.vending");
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    openUrl(strUrl);
                }
            } else {
                openUrl(strUrl);
            }
        } else {
            openUrl(strUrl);
        }
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        startDownload();
    }

    private void onSkipClicked(DialogInterface dialog, int which) {
        exitApp();
    }

    /**
     * Shown at most once per check and never while a hand-off is pending; it stops speed sampling,
     * and every way out of it exits the app.
     */
    void showNetLowTips() {
        if (tipsShown || exitPending) {
            return;
        }
        tipsShown = true;
        cancelTimer();
        try {
            new AlertDialog.Builder(this)
                    .setMessage(AppResources.StringRes.netTips)
                    .setPositiveButton(AppResources.StringRes.sure, (dialog, which) -> onLowNetClicked(dialog, which))
                    .setOnCancelListener(dialog -> onLowNetCancelled(dialog))
                    .show();
        } catch (Exception e) {
            logErr("showNetLowTips error: ", e);
        }
    }

    private void onLowNetCancelled(DialogInterface dialog) {
        exitApp();
    }

    private void onLowNetClicked(DialogInterface dialog, int which) {
        exitApp();
    }

    String formatSize(double bytes, String[] units) {
        return formatSizeWithUnit(bytes, units, null);
    }

    /**
     * Below 1024 returns the raw double with the prefix, e.g. 512.0 b/s. Otherwise it divides by
     * 1024 per unit until the value is below 1024 or the units run out, truncating: 2,500,000
     * gives 2441 kb/s, then 2 mb/s.
     */
    String formatSizeWithUnit(double bytes, String[] units, String prefix) {
        String bigSize = bytes + (prefix != null ? " " + prefix : "");
        if (bytes >= 1024) {
            double current = bytes;
            for (String unit : units) {
                current /= 1024;
                bigSize = (long) current + " " + unit;
                if (current < 1024) {
                    break;
                }
            }
        }
        return bigSize;
    }

    /**
     * Mobile is checked first, so with both connected netType is 1 and large downloads ask first.
     */
    boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null && mobile.isConnected()) {
                netType = 1;
                return true;
            }
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null && wifi.isConnected()) {
                netType = 2;
                return true;
            }
        }
        netType = 0;
        return false;
    }

    /**
     * Only 0.00 counts as slow. Consecutive slow ticks add up: 60 ticks of 1000 ms reach the 60000
     * ms threshold and open the dialog, and any faster tick resets the sum.
     */
    void checkSlowNet(String speedStr) {
        if (tipsShown) {
            return;
        }
        String partsStr = speedStr.contains(".") ? "\\." : ",";
        String[] speedParts = speedStr.split(partsStr);
        int intPart = Integer.parseInt(speedParts[0]);
        int decimalPart = Integer.parseInt(speedParts[1]);
        if (intPart == 0 && decimalPart == 0) {
            slowTicks += speedInterval;
            if (slowTicks >= slowThreshold) {
                runOnUiThread(this::showNetLowTips);
            }
        } else {
            slowTicks = 0;
        }
    }

    /**
     * super.onBackPressed runs before the exit dialog is shown.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        showEndGameDialog();
    }

    /**
     * Consumes the back key to show the exit dialog; other keys return false without reaching
     * super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showEndGameDialog();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        paused = true;
    }

    /**
     * Re-registers this activity with AppUtil and completes a hand-off deferred while paused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        AppUtil.setActivity(this);
        paused = false;
        resumeIfExitPending();
    }

    /**
     * Same steps as onRestart, as the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.setActivity(this);
        paused = false;
        resumeIfExitPending();
    }

    /**
     * Setting cancelFlag lets the download listener report cancellation to a running DownloadTask.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        sendEvent(2);
        cancelNotification();
        cancelFlag[0] = true;
    }

    /**
     * Passes ZipExtractor a map sending comp.tif and import.tif to resDir together with
     * ignoreNames, then deletes the zip; any failure ends the process.
     */
    void unzipFile(String filePath, String folderPath) {
        try {
            Map<String, String> specialOutDir = new HashMap<>();
            specialOutDir.put("comp.tif", resDir);
            specialOutDir.put("import.tif", resDir);
            new ZipExtractor(filePath, folderPath, mainConfig.ignoreNames, specialOutDir);
            FileHelper.deleteRecursively(filePath);
        } catch (Exception e) {
            logError("unzip error: ", e);
            System.exit(0);
        }
    }
}
