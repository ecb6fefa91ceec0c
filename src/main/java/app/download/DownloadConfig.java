package app.download;

/**
 * Plain holder for DownloadTask settings; a timeout of zero or less keeps the default.
 */
public class DownloadConfig {
    public String url; //下载链接
    public String dir; //保存路径
    public String tempName; //临时文件名
    public int timeout; //超时时间
    public int expectedSize; //预期文件大小
}
