package cn.tellarel.script;

/** Implemented by the carousel (LunboActivity). */
public interface LuaUpdateListener {
	/** The first stream url of the item's script, or "" when there is none. */
	void onPlayUrlDetermined(String url);

	/** A script was downloaded or updated, so the current item can run it now. */
	void onLuaUpdateSuccess();

	/**
	 * Declared without a default, so every implementer must provide it.
	 */
	void onPlayNext();
}
