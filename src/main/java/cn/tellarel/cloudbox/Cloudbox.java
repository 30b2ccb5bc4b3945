package cn.tellarel.cloudbox;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.ScreenSize;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

/** The launcher: the engine draws the home screen; this side plays, shows and reports. */
public class Cloudbox extends Cocos2dxActivity {
	public static final String SERVER = "http://api.cloudbox.example/";
	public static Cloudbox g_instance;

	public static Cloudbox getInstance() {
		return g_instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		g_instance = this;
		CrashHandler.getInstance().init(this);
		CrashHandler.getInstance().uploadCrashFiles();
		StatsHelper.initStats(this);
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
			return (int) size.width + "x" + (int) size.height;
		case 170:
			return Cocos2dxHelper.getWifiMacAddress();
		default:
			return "";
		}
	}

	public static AudioManager getAudioManager() {
		return g_instance == null ? null : (AudioManager) g_instance.getSystemService(Context.AUDIO_SERVICE);
	}
}
