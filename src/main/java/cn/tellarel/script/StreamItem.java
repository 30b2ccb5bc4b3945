package cn.tellarel.script;

/** One stream a Lua script returned: its url and format (a definition name). */
public class StreamItem {
	/**
	 * Null when the script left url out; such a result fails isDataValid().
	 */
	public String url;
	/**
	 * Null when the script left format out.
	 */
	public String format;
}
