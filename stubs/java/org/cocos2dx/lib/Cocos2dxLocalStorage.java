// Stand-in for the Cocos2d-x engine's localStorage, shared with the engine's scripts;
// kept here in SharedPreferences, byte items as Base64.
package org.cocos2dx.lib;

import android.util.Base64;

public class Cocos2dxLocalStorage {
	private static final String NAME = "Cocos2dxLocalStorage";

	/** The stored value, or "" when the key is absent. */
	public static String getItem(String key) {
		return Cocos2dxHelper.prefs(NAME).getString(key, "");
	}

	public static void setItem(String key, String value) {
		Cocos2dxHelper.prefs(NAME).edit().putString(key, value).commit();
	}

	public static void removeItem(String key) {
		Cocos2dxHelper.prefs(NAME).edit().remove(key).commit();
	}

	public static byte[] getByteItem(String key) {
		String value = Cocos2dxHelper.prefs(NAME).getString(key, null);
		return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
	}

	public static void setByteItem(String key, byte[] value) {
		setItem(key, Base64.encodeToString(value, Base64.NO_WRAP));
	}
}
