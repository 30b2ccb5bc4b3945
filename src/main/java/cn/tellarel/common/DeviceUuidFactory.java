/*
 * Keeps one device UUID in a static field for the whole process. The first constructor call loads
 * it from preferences, or derives and saves it, and later calls return at once. getDeviceUuid is
 * null until then.
 */
package cn.tellarel.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/** Computes a device UUID once (ANDROID_ID, else random) and keeps it in preferences. */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";
	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		if (uuid != null) {
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, 0);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id != null) {
			uuid = UUID.fromString(id);
			return;
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A name-based UUID makes the same ANDROID_ID always give the same UUID.
		uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()) : UUID.randomUUID();
		prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
	}

	public static UUID getDeviceUuid() {
		return uuid;
	}
}
