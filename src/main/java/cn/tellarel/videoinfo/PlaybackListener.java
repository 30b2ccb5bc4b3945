package cn.tellarel.videoinfo;

import cn.tellarel.proto.ProtoVideoInfo;

/** Receives an episode's video info from UrlFetcher. */
public interface PlaybackListener {
	/**
	 * Called on the main thread. info is null and succeeded is false when the fetch failed.
	 */
	void onVideoInfoLoaded(ProtoVideoInfo info, boolean succeeded);

	void onLog(String msg);
}
