package cn.tellarel.exitnotice;

/** The play info of the current video: its source, episode and definition. */
public class PlayInfoHolder {
	/** A source of the video: its name keys the Lua scripts, its url is the page they read. */
	public static class Source {
		public String name;
		public String url;
	}

	/**
	 * Package-private fields, so only cn.tellarel.exitnotice code sets them; outside the package
	 * there are only the getters and setDefinition.
	 */
	Source currentSource;
	int episode;
	String videoId;
	String definition;
	/** The picture scale chosen in the settings (see DefinitionUtils.definitionToType). */
	int definitionCode;

	public Source getCurrentSource() {
		return currentSource;
	}

	public int getEpisode() {
		return episode;
	}

	public String getVideoId() {
		return videoId;
	}

	public String getDefinition() {
		return definition;
	}

	public int getDefinitionCode() {
		return definitionCode;
	}

	public void setDefinition(String name) {
		this.definition = name;
	}
}
