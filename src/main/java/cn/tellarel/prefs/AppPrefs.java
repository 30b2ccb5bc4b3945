package cn.tellarel.prefs;

import android.content.Context;

import org.cocos2dx.lib.Cocos2dxLocalStorage;

/** The app's key-value store, kept in the engine's local storage so the native side shares the keys. */
public final class AppPrefs {
	private static final AppPrefs INSTANCE = new AppPrefs();

	/**
	 * The context is ignored, so every caller gets the one shared instance, and all values are
	 * kept in the engine's storage.
	 */
	public static AppPrefs getInstance(Context context) {
		return INSTANCE;
	}

	public String getString(String key) {
		return Cocos2dxLocalStorage.getItem(key);
	}

	public void putString(String key, String value) {
		Cocos2dxLocalStorage.setItem(key, value);
	}

	public void remove(String key) {
		Cocos2dxLocalStorage.removeItem(key);
	}

	/**
	 * Byte values are kept alongside the string values in the same engine storage.
	 */
	public byte[] getBytes(String key) {
		return Cocos2dxLocalStorage.getByteItem(key);
	}

	public void putBytes(String key, byte[] value) {
		Cocos2dxLocalStorage.setByteItem(key, value);
	}
}
