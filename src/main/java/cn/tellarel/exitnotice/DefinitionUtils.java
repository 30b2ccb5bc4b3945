package cn.tellarel.exitnotice;

/** Definition ids and their names (the names Lua scripts give as a stream's format). */
public final class DefinitionUtils {
	private static final String[] NAMES = { "标清", "高清", "超清", "原画" };

	public static int defaultDefinitionId() {
		return 1;
	}

	public static String definitionName(int id) {
		return NAMES[id];
	}
}
