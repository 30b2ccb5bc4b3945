/*
 * A one-shot thread: after start() it downloads and parses a ProtoVideoInfo, then posts the result
 * to the main looper, where cancel() can still suppress it.
 */
package cn.tellarel.videoinfo;

import android.os.Handler;
import android.os.Looper;

import cn.tellarel.common.Logger;
import cn.tellarel.proto.ProtoVideoInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Fetches an episode's video info in the background and hands it to the listener on the main thread. */
public final class UrlFetcher extends Thread {
	private final String url;
	private final PlaybackListener listener;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Set by cancel() on another thread and read on the main thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public UrlFetcher(String url, PlaybackListener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	public void run() {
		ProtoVideoInfo info = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// A non-200 answer, like any exception, leaves info null, which reaches the listener
			// as succeeded false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				info = ProtoVideoInfo.parseFrom(in);
				in.close();
			}
		} catch (Exception e) {
			Logger.info("UrlFetcher", "video info failed: " + e);
		}
		final ProtoVideoInfo result = info;
		main.post(new Runnable() {
			public void run() {
				// Checked at delivery time, so cancel() takes effect even after the download has
				// finished.
				if (!cancelled) {
					listener.onVideoInfoLoaded(result, result != null);
				}
			}
		});
	}

	/** No callback is delivered afterwards. */
	public void cancel() {
		cancelled = true;
	}
}
