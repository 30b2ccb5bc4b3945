/*
 * Gives def for a null object or a missing or JSON-null key.
 */
package cn.tellarel.utils;

import org.json.JSONObject;

public final class JsonUtils {
	public static String getString(JSONObject o, String key, String def) {
		if (o == null || o.isNull(key)) {
			return def;
		}
		return o.optString(key, def);
	}
}
