/*
 * Runs the launcher activity as a process-wide singleton: onCreate stores itself and a
 * CommandHandler in static fields, which the static helpers and other classes read, so those
 * helpers need onCreate to have run. Startup also sets up crash reporting and stats and registers
 * a receiver for connectivity changes. Each package-private method starts one activity and passes
 * its argument as an intent extra. onResume hands the engine a URL left in
 * PlayerActivity.currentPlayUrl.
 */
package cn.tellarel.cloudbox;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.ScreenSize;
import cn.tellarel.player.LunboActivity;
import cn.tellarel.player.MiPlayerActivity;
import cn.tellarel.player.PlayerActivity;
import cn.tellarel.player.WebViewActivity;
import cn.tellarel.server.LittleServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/** The launcher: the engine draws the home screen; this side plays, shows and reports. */
public class Cloudbox extends Cocos2dxActivity {
	public static final String SERVER = "http://api.cloudbox.example/";
	/**
	 * Set in onCreate; getNetWorkState dereferences it, so it throws if called before then.
	 */
	public static Cloudbox g_instance;
	public static Handler mHandler;
	/** The remote-install page that LittleServer answers. */
	public static String html;
	LittleServer mMyLittleServer;

	public static Cloudbox getInstance() {
		return g_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_instance = this;
		mHandler = new CommandHandler(this);
		CrashHandler.getInstance().init(this);
		CrashHandler.getInstance().uploadCrashFiles();
		StatsHelper.initStats(this);
		registerReceiver(new NetworkStateReceiver(this), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** A video picked in a player before it went home is handed to the engine. */
	@Override
	protected void onResume() {
		super.onResume();
		if (PlayerActivity.currentPlayUrl != null) {
			nativePlayUrl(PlayerActivity.currentPlayUrl);
			// Cleared so the same URL is not sent to the engine again on a later resume.
			PlayerActivity.currentPlayUrl = null;
		}
	}

	void playLiveByStationId(String stationId) {
		startActivity(new Intent(this, LiveActivity.class).putExtra("stationId", stationId));
	}

	void playAndroidVideo(byte[] item) {
		// The manufacturer is matched case-insensitively, so "Xiaomi" also selects
		// MiPlayerActivity; every other device gets PlayerActivity.
		Class<?> player = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ? MiPlayerActivity.class : PlayerActivity.class;
		startActivity(new Intent(this, player).putExtra("url", item));
	}

	void openWebviewActivity(String data) {
		startActivity(new Intent(this, WebViewActivity.class).putExtra("data", data));
	}

	void playLoopVideo(String data) {
		startActivity(new Intent(this, LunboActivity.class).putExtra("data", data));
	}

	/** Hands the .apk the remote-install server received to the installer (995). */
	void installReceivedApk() {
		Message msg = mHandler.obtainMessage(995, 0, 0, mMyLittleServer.getReceivedFile());
		mHandler.sendMessage(msg);
	}

	/** Reads the active network (0 none, 1 Wi-Fi, 2 other) and tells the engine its name (1120). */
	static int getNetWorkState() {
		ConnectivityManager cm = (ConnectivityManager) g_instance.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The message is sent on every call, before the state is known, including when there is no
		// network.
		mHandler.sendEmptyMessage(1120);
		// No active network and one not yet connected both give 0.
		if (info == null || !info.isConnected()) {
			return 0;
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	public static String getHardwareInfo(int code) {
		switch (code) {
		case 110:
			return Build.MODEL;
		case 120:
			return Build.BRAND;
		case 130:
			return Build.MANUFACTURER;
		case 140:
			return Build.CPU_ABI;
		case 150:
			return Build.VERSION.RELEASE;
		case 160:
			ScreenSize size = DeviceUtils.getScreenSize();
			// Sizes are truncated, not rounded: 1919.6 by 1080.0 gives 1919x1080.
			return (int) size.width + "x" + (int) size.height;
		case 170:
			return Cocos2dxHelper.getWifiMacAddress();
		// Unknown codes give an empty string rather than null.
		default:
			return "";
		}
	}
}
