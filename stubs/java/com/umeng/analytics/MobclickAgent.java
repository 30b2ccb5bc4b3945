// Stand-in for the Umeng analytics SDK: it records the events and pages it is given.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records calls in memory only; Umeng's SDK sends them to its servers.
 */
public class MobclickAgent {
	/** Every call, in order: "event:ID", "event:ID{params}", "resume:Page", "pause:Page". */
	public static final List<String> records = new ArrayList<String>();

	public static void onError(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
		records.add("event:" + eventId);
	}

	public static void onEvent(Context context, String eventId, Map<String, String> params) {
		records.add("event:" + eventId + params);
	}

	public static void onResume(Context context) {
		records.add("resume:" + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		records.add("pause:" + context.getClass().getSimpleName());
	}
}
