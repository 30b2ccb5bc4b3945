package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.tellarel.utils.ResourceUtil;

/** The volume bar (STREAM_MUSIC) that up/down show for a few seconds. */
public final class VolumeProgressView {
	/** How long the bar stays after the last change. */
	private static final long SHOW_MS = 3000L;
	private RelativeLayout container;
	private ProgressBar progressBar;
	private AudioManager audioManager;
	private Handler handler = new Handler();
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			container.setVisibility(View.GONE);
		}
	};

	public VolumeProgressView(Activity activity, int parent) {
		container = (RelativeLayout) activity.findViewById(parent);
		progressBar = (ProgressBar) container.findViewById(ResourceUtil.getId(activity, "pbVolume"));
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
	}

	/** Reads the maximum and current volume into the bar. */
	public void init() {
		progressBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		progressBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	public void volumeUp() {
		setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1);
	}

	public void volumeDown() {
		setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1);
	}

	private void setVolume(int volume) {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Clamped to 0..max, e.g. with max 15, up at 15 stays 15 and down at 0 stays 0.
		volume = Math.max(0, Math.min(max, volume));
		// Flags 0, so the system shows no volume panel; this bar is the only display.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// The max is set again on each change, so the bar scales right even if init() was never
		// called.
		progressBar.setMax(max);
		progressBar.setProgress(volume);
	}

	/** Shows the bar and hides it SHOW_MS after the last call. */
	public void show() {
		container.setVisibility(View.VISIBLE);
		// The earlier hide is removed before posting, so repeated presses keep the bar up until
		// SHOW_MS after the last one.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, SHOW_MS);
	}
}
