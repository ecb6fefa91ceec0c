/*
 * Callbacks through which a DownloadTask reports progress, outcome and cancellation.
 */
package app.download;

public interface DownloadListener {
    //进度
    void onProgress(int add, int current, int total);

    //成功
    void onFinish();

    //失败
    void onFail();

    //是否需要取消下载
    boolean isCancelled();
}
