package app.res;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings the game hands to UpdateActivity.setMainConfig before the update screen starts.
 */
public class UpdateConfig {
    public String serverUrl; //版本检测服务器地址
    public String downloadUrl; //资源下载地址
    public String gameId; //游戏id
    public String verPrefix = ""; //版本号前缀
    public String versionName; //外壳版本，为空时读取应用的versionName
    public boolean useAppVersionName; //使用应用的versionName
    public String resFolder; //热更新资源目录名
    public String resRemoteDir; //远程资源目录名
    /**
     * Never null by default, so a game adds names to it, as in config.ignoreNames.add, rather than
     * setting the list.
     */
    public List<String> ignoreNames = new ArrayList<>(); //忽略下载与解压的文件名
    public String logTag = "WtGame"; //日志标签
    public int notificationId; //大于0时显示下载通知
    public int notificationIcon; //通知小图标
}
