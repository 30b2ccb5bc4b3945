package cn.tellarel.exitnotice;

/** What the Lua chain needs from the playing source (MediaSource). */
public interface Player {
	/**
	 * Holds the source, episode and definition the scripts run for.
	 */
	PlayInfoHolder getPlayInfo();

	LuaScriptStore getScriptStore();

	ChangeListener getChangeListener();

	/** Display name of the current source. */
	String getSourceName();

	String getPlayUrl();

	/** Re-applies the current definition, so new script streams take effect. */
	void setDef();
}
