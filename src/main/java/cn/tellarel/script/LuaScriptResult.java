package cn.tellarel.script;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** What one run of a Lua script gave: its streams, or an error code (16, 17, 18) or error info. */
public class LuaScriptResult {
	public static final int CODE_CRASH = 16;
	public static final int CODE_DECRYPT = 17;
	public static final int CODE_UNKNOWN = 18;

	final List<StreamItem> streams = new ArrayList<StreamItem>();
	int errorCode;
	String error;
	boolean urlTypeMismatch;
	private LuaControlInfo controlInfo;

	/**
	 * 0 means the script ran; with a nonzero code, streams stays empty.
	 */
	LuaScriptResult(int errorCode) {
		this.errorCode = errorCode;
	}

	public List<StreamItem> getStreams() {
		return streams;
	}

	public boolean isSuccess() {
		// All three must hold: code 0, no error field, and at least one stream, each with a url.
		return errorCode == 0 && !hasErrorInfo() && isDataValid();
	}

	public int getErrorCode() {
		return errorCode;
	}

	/** The script returned an error field. */
	public boolean hasErrorInfo() {
		return !TextUtils.isEmpty(error);
	}

	/** There are streams and each has a url. */
	public boolean isDataValid() {
		// An empty list is invalid, so a script returning streams = {} counts as failed.
		if (streams.isEmpty()) {
			return false;
		}
		for (StreamItem item : streams) {
			if (TextUtils.isEmpty(item.url)) {
				return false;
			}
		}
		return true;
	}

	/** The script gave a urlType other than the one its params ask for. */
	public boolean isUrlTypeMismatch() {
		return urlTypeMismatch;
	}

	public LuaControlInfo getControlInfo() {
		return controlInfo;
	}

	public void setControlInfo(LuaControlInfo controlInfo) {
		this.controlInfo = controlInfo;
	}
}
