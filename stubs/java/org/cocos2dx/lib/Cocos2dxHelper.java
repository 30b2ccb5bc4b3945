// Stand-in for the Cocos2d-x engine's helper: the engine's key-value store (UserDefault),
// its writable path and the device facts it reads.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;

public class Cocos2dxHelper {
	private static Context context;

	static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	static SharedPreferences prefs(String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs("Cocos2dxPrefsFile").getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs("Cocos2dxPrefsFile").edit().putString(key, value).commit();
	}

	public static String getCocos2dxWritablePath() {
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getWifiMacAddress() {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	public static String getAppVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
