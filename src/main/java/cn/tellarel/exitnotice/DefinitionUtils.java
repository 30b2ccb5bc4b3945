package cn.tellarel.exitnotice;

import cn.tellarel.common.DisplayConfig;

import org.cocos2dx.lib.Cocos2dxLocalStorage;

/** Definition ids and their names (the names Lua scripts give as a stream's format). */
public final class DefinitionUtils {
	private static final String[] NAMES = { "标清", "高清", "超清", "原画" };

	public static int defaultDefinitionId() {
		// An index into NAMES; the second name is the default.
		return 1;
	}

	public static String definitionName(int id) {
		// id must be 0 to 3; anything else throws ArrayIndexOutOfBoundsException.
		return NAMES[id];
	}

	/** The user's "skip intro and outro" setting (the engine stores "0" when it is off). */
	public static boolean isSkipEnabled() {
		// Only "0" turns it off; any other value, a missing one included, counts as on.
		return !"0".equals(Cocos2dxLocalStorage.getItem("skip_head_tail"));
	}

	/** The DisplayConfig mode of a picture-scale code. */
	public static int definitionToType(int code) {
		// Codes other than 1 and 2 fall back to MODE_FIT.
		switch (code) {
		case 1:
			return DisplayConfig.MODE_SCREEN;
		case 2:
			return DisplayConfig.MODE_FIT_WIDTH;
		default:
			return DisplayConfig.MODE_FIT;
		}
	}
}
