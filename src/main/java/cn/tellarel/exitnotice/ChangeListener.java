package cn.tellarel.exitnotice;

/** Implemented by the players: settings and source changes, and the play url the Lua chain chose. */
public interface ChangeListener {
	void onSettingChanged(Player player, boolean sourceChanged, boolean definitionChanged, int definition);

	void onSourceSwitched(PlayInfoHolder holder, int type);

	/**
	 * Gets the url the Lua chain chose for the current page.
	 */
	void onPlayUrlDetermined(String url);
}
