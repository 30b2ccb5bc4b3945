package cn.tellarel.exitnotice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.tellarel.script.LuaControlInfo;
import cn.tellarel.script.LuaScriptResult;
import cn.tellarel.script.StreamItem;

/**
 * The Lua scripts of a video's sources and what they returned. The video info fills scripts,
 * pages and definitions; a script result is kept per page url as that page's play data.
 */
public class LuaScriptStore {
	/** source name → its scripts in try order */
	final Map<String, List<LuaControlInfo>> scripts = new HashMap<String, List<LuaControlInfo>>();
	/** source name → (video id → page url) */
	final Map<String, Map<String, String>> pages = new HashMap<String, Map<String, String>>();
	/** page url → definition names the source has */
	final Map<String, ArrayList<String>> definitions = new HashMap<String, ArrayList<String>>();
	/** page url → the script result now used as its play data, and the one it replaced */
	private final Map<String, LuaScriptResult> results = new HashMap<String, LuaScriptResult>();
	private final Map<String, LuaScriptResult> replaced = new HashMap<String, LuaScriptResult>();

	public List<LuaControlInfo> getControlInfos(String sourceName) {
		return scripts.get(sourceName);
	}

	/** Video ids of the source that have a stored result. */
	public Iterable<String> getVideoIds(String sourceName) {
		List<String> ids = new ArrayList<String>();
		Map<String, String> urls = pages.get(sourceName);
		if (urls != null) {
			for (Map.Entry<String, String> e : urls.entrySet()) {
				// Only ids whose page has a result count; order follows the HashMap.
				if (results.get(e.getValue()) != null) {
					ids.add(e.getKey());
				}
			}
		}
		return ids;
	}

	public LuaScriptResult getResult(String sourceName, String videoId) {
		Map<String, String> urls = pages.get(sourceName);
		// Null when the source, the video or a stored result is missing.
		return urls == null ? null : results.get(urls.get(videoId));
	}

	/** True if r differs from the play data of url; r then replaces it. */
	public boolean isResultChanged(String url, LuaScriptResult r) {
		LuaScriptResult old = results.get(url);
		// Equal streams count as unchanged even if other fields differ; nothing is stored then.
		if (sameStreams(old, r)) {
			return false;
		}
		// The old result, possibly null, is kept for isSameResult to compare with.
		replaced.put(url, old);
		results.put(url, r);
		return true;
	}

	/** True if r equals the result it replaced for url. */
	public boolean isSameResult(String url, LuaScriptResult r) {
		return sameStreams(replaced.get(url), r);
	}

	public ArrayList<String> getDefinitions(String url) {
		return definitions.get(url);
	}

	public static boolean isSameDefinition(String a, String b) {
		// Trimmed and case-blind; two nulls match, a null and a value do not.
		return a == null ? b == null : b != null && a.trim().equalsIgnoreCase(b.trim());
	}

	private static boolean sameStreams(LuaScriptResult a, LuaScriptResult b) {
		// Two nulls are equal; a null and a result are not.
		if (a == null || b == null) {
			return a == b;
		}
		List<StreamItem> x = a.getStreams(), y = b.getStreams();
		if (x.size() != y.size()) {
			return false;
		}
		for (int i = 0; i < x.size(); i++) {
			// Order counts; formats go through String.valueOf, so two null formats match.
			if (!x.get(i).url.equals(y.get(i).url) || !String.valueOf(x.get(i).format).equals(String.valueOf(y.get(i).format))) {
				return false;
			}
		}
		return true;
	}
}
