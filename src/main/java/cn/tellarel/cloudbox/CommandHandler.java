/*
 * Receives numbered messages and carries out each one as an app or device action: playback,
 * deleting a file, launching, installing or uninstalling packages, reporting the network name to
 * native code, starting or stopping the remote install server, and page statistics. Most cases
 * reach the Cloudbox through a weak reference, while others use Cloudbox.getInstance() or the
 * static g_instance. Codes 1112 and 1113 fetch text through ApiUrls. Their callbacks store it in
 * Cloudbox.html and then send 1109, which starts the LittleServer kept in
 * Cloudbox.mMyLittleServer; 1111 stops it.
 */
package cn.tellarel.cloudbox;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.cocos2dx.lib.Cocos2dxActivity;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.server.LittleServer;
import cn.tellarel.system.installer.ApkInstaller;
import cn.tellarel.utils.ApiUrls;

public final class CommandHandler extends Handler {

    /**
     * Held weakly, so this handler does not keep the Cloudbox reachable; get() returns null once
     * the Cloudbox has been collected.
     */
    WeakReference<Cloudbox> cloudboxRef;

    CommandHandler(Cloudbox cloudbox)
    {
        cloudboxRef = new WeakReference<Cloudbox>(cloudbox);
    }

    @Override
    public final void handleMessage(Message msg)
    {
        switch (msg.what) {

            case 999:                                    // 999-点播直播
                cloudboxRef.get().playLiveByStationId(String.valueOf(msg.obj));
                return;

            case 1000:                    // 1000-播放安卓端点播视频
                // msg.obj is cast straight to byte[], so the sender must put a byte array there.
                cloudboxRef.get().playAndroidVideo((byte[]) msg.obj);
                return;

            case 1001:                           // 1001-接收消息
                cloudboxRef.get().installReceivedApk();
                return;

            case 1003:                            // 1003-根据路径删除文件
                // String.valueOf turns a null obj into the path "null" rather than throwing.
                String path = String.valueOf(msg.obj);
                File pathFile = new File(path);
                try {
                    // Only a regular file is deleted. A directory or a missing path skips delete()
                    // and is only logged, and any exception is logged rather than thrown.
                    if (pathFile.isFile() && pathFile.exists()) {
                        boolean delRes = pathFile.delete();
                        if (delRes) {
                            Logger.info("mylog", "REMOVE_FILE Done! ");  // 删除成功
                        } else {
                            Logger.info("mylog", "REMOVE_FILE Failed! ");  // 删除失败
                        }
                    } else {
                        Logger.info("mylog", "REMOVE_FILE File is not exist or failed! ");  // 文件不存在
                    }
                } catch (Exception e) {
                    Logger.info("mylog", "REMOVE_FILE Exception: " + e.getMessage());  // 异常
                }
                return;



            case 998:                             // 998-根据包名启动应用
                Cloudbox activity = cloudboxRef.get();
                String launchPackage = String.valueOf(msg.obj);
                Logger.info("mylog", "launchAppByPackageName - " + launchPackage);
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(launchPackage);
                if (launchIntent == null) {                // 未安装或没有启动界面
                    return;
                }
                // NEW_TASK starts the target app in its own task rather than in this activity's
                // task.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Cocos2dxActivity.setWillHideSurface(true);
                activity.startActivity(launchIntent);
                return;

            case 993:                                    // 993-卸载应用
                Cloudbox activity1 = cloudboxRef.get();
                String uninstallPackage = String.valueOf(msg.obj);
                Logger.info("mylog", "uninstallAppByPackageName - " + uninstallPackage);
                // For a package name such as com.example.app the URI becomes
                // package:com.example.app, which ACTION_DELETE hands to the system uninstall
                // screen.
                Uri packageUri = Uri.fromParts("package", uninstallPackage, null);
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity1.startActivity(uninstallIntent);
                return;

            case 995:                                    // 995-安装应用
                try {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    String apkPath = String.valueOf(msg.obj);
                    // arg1 picks the route: 0 opens the system installer through a file URI, and
                    // any other value hands the path to ApkInstaller.
                    if (msg.arg1 == 0) {
                        // 放开目录和文件的读权限，系统安装程序才能读取
                        String parent = new File(apkPath).getParent();
                        if (parent != null) {
                            // Mode 701 keeps the owner's full rights and gives everyone else
                            // execute only, so the installer can pass through the directory
                            // without listing it.
                            Runtime.getRuntime().exec(new String[] {"chmod", "701", parent});
                        }
                        Runtime.getRuntime().exec(new String[] {"chmod", "604", apkPath});
                        installIntent.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
                        // This flag is needed because the activity is started from the application
                        // context, not from an activity.
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Cloudbox.getInstance().getApplicationContext().startActivity(installIntent);
                    } else {
                        ApkInstaller.install(Cloudbox.getInstance(), apkPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;

            case 1120:                      // 1120-获取网络名称
                // The name stays empty when there is no active network or the network is neither
                // Wi-Fi nor Ethernet, so native code then receives an empty name.
                String ssid = "";
                ConnectivityManager cm = (ConnectivityManager) Cloudbox.g_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();   // 获取网络连接信息

                if (activeNetworkInfo != null) {
                    if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        // WIFI连接
                        WifiManager wifiManager = (WifiManager)Cloudbox.g_instance.getSystemService(Context.WIFI_SERVICE);
                        WifiInfo wifiinfo = wifiManager.getConnectionInfo();
                        if (wifiinfo != null && wifiinfo.getSSID() != null) {
                            // getSSID returns a readable name wrapped in double quotes, so a
                            // network reported as "Home" with quotes is passed on as Home.
                            ssid = wifiinfo.getSSID().replace("\"", "");
                        }
                    } else if (activeNetworkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        // 有线连接
                        ssid = "已连接";
                    }
                }

                Cloudbox.nativeSetNetworkName(ssid);
                return;

            case 1122:                     // 1122-打开网页
                // This is a direct cast, unlike the String.valueOf cases, so obj must be a String
                // or null here; 1121 below works the same way.
                String url = (String) msg.obj;
                cloudboxRef.get().openWebviewActivity(url);
                return;

            case 1121:                    // 1121-循环播放视频（素材）
                String src = (String) msg.obj;
                cloudboxRef.get().playLoopVideo(src);
                return;

            case 1109:                    // 1109-start remote install service
                Logger.info("mylog", "startRemoteInstallService");
                Cloudbox cloudbox = cloudboxRef.get();
                // A second 1109 while the server runs is ignored, so this path creates at most one
                // LittleServer at a time.
                if (cloudbox.mMyLittleServer != null) {    // 已在运行
                    return;
                }
                cloudbox.mMyLittleServer = new LittleServer();//启动服务
                try {
                    cloudbox.mMyLittleServer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The field is cleared on failure so that a later 1109 tries again instead of
                    // finding a server that never started.
                    cloudbox.mMyLittleServer = null;
                }
                return;

            case 1111:                    // 1111-stop remote install service
                Cloudbox launcher = cloudboxRef.get();
                if (launcher.mMyLittleServer != null) {
                    launcher.mMyLittleServer.stop();
                    launcher.mMyLittleServer = null;
                }
                return;

            case 1112:                    // 1112-获取信息后启动远程安装服务
                // This does not start the server itself. HtmlMessageCallback stores the reply's
                // message in Cloudbox.html and then sends 1109.
                ApiUrls.requestHtml(new HtmlMessageCallback(this));
                return;

            case 1113:                    // 1113-获取信息后启动远程安装服务
                // Same flow as 1112, but through requestTvHtml, and LoggingHtmlCallback also logs
                // the stored text.
                ApiUrls.requestTvHtml(new LoggingHtmlCallback(this));
                return;

            case 1101:                    // 1101-统计页面恢复
                StatsHelper.onPageResume(cloudboxRef.get());
                return;

            case 1102:                    // 1102-统计页面暂停
                StatsHelper.onPagePause(cloudboxRef.get());
                return;

            case 1114:          // 1114 -播放视频 -用百度播放器
                    final String videoPath = (String) msg.obj;
                    Cloudbox activity2 = cloudboxRef.get();
                    // Targets whatever activity answers this custom action; the path travels as
                    // "src" inside a Bundle put under the extra "third_tv".
                    Intent intentVideo = new Intent("com.baidu.tv.vedioplayer");
                    Bundle bundle = new Bundle();
                    bundle.putString("src", videoPath);
                    intentVideo.putExtra("third_tv", bundle);
                    try {
                        activity2.startActivity(intentVideo);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                return;
            case 1115:                   // 1115
                final String mediaId = (String) msg.obj;
                DeviceUtils.readAssetText(cloudboxRef.get(), mediaId);
                return;

            default:
                return;

        }
    }
}
