package cn.tellarel.script;

import android.content.Context;

import cn.tellarel.common.Logger;
import cn.tellarel.exitnotice.LuaScriptStore;
import cn.tellarel.report.LogReporter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

/**
 * Runs the Lua scripts that find a video's stream urls (on luaj).
 *
 * <p>A script is kept in the app's files under lua/ by its control info's filename, with the
 * file time set to the info's mtime (Unix seconds). When the file is missing or older than the
 * mtime, execute() returns null and downloads it from the info's download url in the background;
 * once it is stored, the listener given to prepare() gets onLuaUpdateSuccess().
 *
 * <p>Calling convention: the script file is one chunk, called with two arguments:
 * <pre>
 *   local url, params = ...
 *   -- url:    the page url of the current source (nil in the carousel)
 *   -- params: the info's params JSON as a Lua table (objects and arrays become tables)
 *   return { streams = { { url = "...", format = "高清" }, ... }, urlType = "...", error = "..." }
 * </pre>
 * streams are in priority order; format is a definition name; urlType (optional) is compared with
 * params.urlType; error (optional) marks a failed fetch. A script that raises an error gives code
 * 16; an encrypted script (encrypt=1) gives 17, as there is no cipher to open it; any other failure
 * (bad params, no table returned, unreadable file) gives 18.
 */
final class LuaEngine {
	private static final String TAG = "LuaEngine";
	/** LogReporter level of Lua error events */
	private static final int LOG_LEVEL = 1;
	private static LuaEngine instance;

	private final Context context;
	private LuaUpdateListener listener;

	private LuaEngine(Context context) {
		this.context = context;
	}

	static synchronized LuaEngine getInstance(Context ctx) {
		if (instance == null) {
			// The application context is kept so that the long-lived singleton holds no Activity.
			instance = new LuaEngine(ctx.getApplicationContext());
		}
		return instance;
	}

	void prepare(LuaUpdateListener listener) {
		// Each call replaces the listener, so only the latest one gets onLuaUpdateSuccess(); the
		// download thread reads this field.
		this.listener = listener;
	}

	/** Blocking; null when the script first has to be downloaded. */
	LuaScriptResult execute(String url, LuaControlInfo info, LuaScriptStore store) {
		File file = new File(new File(context.getFilesDir(), "lua"), info.getFilename());
		// mtime is in seconds and lastModified() in milliseconds: an mtime of 1000 needs a file
		// time of at least 1000000. Every call that finds the file missing or stale starts another
		// download.
		if (!file.isFile() || file.lastModified() < info.getMtime() * 1000) {
			download(info, file);
			return null;
		}
		// This check comes after the freshness check, so encrypted scripts are still downloaded
		// and kept up to date.
		if (info.isEncrypted()) {
			Logger.debug(TAG, "no cipher for encrypted script " + info.getFilename());
			return new LuaScriptResult(LuaScriptResult.CODE_DECRYPT);
		}
		LuaTable params;
		String text;
		try {
			// params must be a JSON object; an array or malformed text throws here and gives
			// CODE_UNKNOWN.
			params = (LuaTable) toLua(new JSONObject(info.getParams()));
			text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			Logger.debug(TAG, "script failed: " + e);
			return new LuaScriptResult(LuaScriptResult.CODE_UNKNOWN);
		}
		LuaValue answer;
		try {
			// Each run gets fresh standard globals, so no Lua state carries over from one run to
			// the next.
			LuaValue chunk = JsePlatform.standardGlobals().load(text, info.getFilename());
			answer = chunk.call(url == null ? LuaValue.NIL : LuaValue.valueOf(url), params);
		} catch (LuaError e) {
			Logger.debug(TAG, "script crashed: " + e.getMessage());
			return new LuaScriptResult(LuaScriptResult.CODE_CRASH);
		}
		if (!answer.istable()) {
			return new LuaScriptResult(LuaScriptResult.CODE_UNKNOWN);
		}
		LuaScriptResult result = new LuaScriptResult(0);
		LuaValue streams = answer.get("streams");
		for (int i = 1; streams.istable() && i <= streams.length(); i++) {
			StreamItem item = new StreamItem();
			// A missing url or format stays null; isDataValid() then rejects a stream without a
			// url.
			item.url = streams.get(i).get("url").optjstring(null);
			item.format = streams.get(i).get("format").optjstring(null);
			result.streams.add(item);
		}
		result.error = answer.get("error").optjstring(null);
		LuaValue urlType = answer.get("urlType");
		// The two urlTypes are compared as strings, and a nil on either side never counts as a
		// mismatch.
		result.urlTypeMismatch = !urlType.isnil() && !params.get("urlType").isnil()
				&& !urlType.tojstring().equals(params.get("urlType").tojstring());
		return result;
	}

	/** Sends a "lua" log event for a script whose params ask for error reports (errorVate 1). */
	void reportError(LuaControlInfo info, int code, String msg) {
		// A null info or one that doesn't ask for error reports sends nothing.
		if (info == null || !info.isLogable()) {
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("id", info.getId());
			data.put("siteName", info.getSiteName());
			data.put("filename", info.getFilename());
			data.put("code", code);
			data.put("msg", msg);
			LogReporter.getInstance(context).logEvent(LOG_LEVEL, "lua", data.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void download(final LuaControlInfo info, final File file) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(info.getDownload()).openConnection();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
						Logger.debug(TAG, "download " + info.getDownload() + ": " + conn.getResponseCode());
						return;
					}
					file.getParentFile().mkdirs();
					// The script is written under a .part name and renamed afterwards, so
					// execute() never reads a half-written file under the real name.
					File part = new File(file.getPath() + ".part");
					InputStream in = conn.getInputStream();
					OutputStream out = new FileOutputStream(part);
					in.transferTo(out);
					out.close();
					in.close();
					// The file time is set to the mtime before the rename, so the next freshness
					// check passes at once.
					part.setLastModified(info.getMtime() * 1000);
					part.renameTo(file);
					// This runs on the download thread; with no prior prepare() call nobody is
					// told.
					if (listener != null) {
						listener.onLuaUpdateSuccess();
					}
				} catch (Exception e) {
					Logger.debug(TAG, "download " + info.getDownload() + " failed: " + e);
				}
			}
		}.start();
	}

	/**
	 * Numbers go through doubleValue(), so longs above 2^53 lose precision; JSON null becomes nil,
	 * so that key ends up absent from the table.
	 */
	private static LuaValue toLua(Object json) throws Exception {
		if (json instanceof JSONObject) {
			LuaTable table = new LuaTable();
			JSONObject o = (JSONObject) json;
			for (Iterator<String> keys = o.keys(); keys.hasNext();) {
				String key = keys.next();
				table.set(key, toLua(o.get(key)));
			}
			return table;
		}
		if (json instanceof JSONArray) {
			LuaTable table = new LuaTable();
			JSONArray a = (JSONArray) json;
			for (int i = 0; i < a.length(); i++) {
				// JSON arrays move to Lua's 1-based indexes: element 0 becomes t[1].
				table.set(i + 1, toLua(a.get(i)));
			}
			return table;
		}
		if (json instanceof Boolean) {
			return LuaValue.valueOf((Boolean) json);
		}
		if (json instanceof Number) {
			return LuaValue.valueOf(((Number) json).doubleValue());
		}
		return json == JSONObject.NULL ? LuaValue.NIL : LuaValue.valueOf(String.valueOf(json));
	}
}
