package cn.tellarel.script;

/**
 * Package-private holder; the flag starts false and is a plain static field.
 */
final class LuaConfig {
	/** Lua status toasts are shown only in debug mode. */
	static boolean debugMode = false;
}
