/*
 * Builds the player's overlay from views looked up by resource name in the activity's layout, and
 * switches their visibility as playback moves between loading, paused, seeking, error and playing.
 * The constructor finds each view, wraps the loading, countdown and pause-mask layouts in their
 * own helpers, then calls reset(). Volume changes go through STREAM_MUSIC and are clamped to the
 * stream's range. Progress updates are passed on to SeekProgressView, which drops normal updates
 * while it is in seek mode.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import cn.tellarel.utils.ResourceUtil;

import net.tsz.afinal.FinalBitmap;

/**
 * The player's overlay: loading (with the net speed), the pause mask with the recent-updates
 * ticker, the resume-tip panel, progress, episode label, seek icons, error and volume.
 */
public final class PlayerControls {
	private final Activity activity;
	private final AudioManager audioManager;
	private final View view;
	private final LoadingView loadingView;
	private final CountdownView countdownView;
	private final RecentUpdateView pauseMask;
	private final SeekProgressView progressView;
	private final TextView indexView;
	private final TextView episodeView;
	private final TextView volumeView;
	private final View seekForwardIcon;
	private final View seekBackwardIcon;
	private final View errorView;

	/**
	 * The activity's layout must already hold every named view, because each one is looked up
	 * once, here, and kept in a final field.
	 */
	public PlayerControls(Activity activity, FinalBitmap imageLoader) {
		this.activity = activity;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		view = find("playControlsView");
		loadingView = new LoadingView(activity, ResourceUtil.getId(activity, "playLoadingLayout"));
		countdownView = new CountdownView(activity, ResourceUtil.getId(activity, "playCountdownLayout"));
		pauseMask = new RecentUpdateView(activity, ResourceUtil.getId(activity, "playMaskLayout"), imageLoader);
		pauseMask.setVisibility(View.GONE);
		progressView = new SeekProgressView(activity);
		indexView = (TextView) find("playIndexView");
		episodeView = (TextView) find("playEpisodeView");
		volumeView = (TextView) find("playVolumeView");
		seekForwardIcon = find("playSeekForward");
		seekBackwardIcon = find("playSeekBackward");
		errorView = find("playErrorView");
		// Ends with the mask, seek icons, error and volume hidden, and the progress in normal mode
		// at zero; loading, the index and the countdown are left as they are.
		reset();
	}

	private View find(String name) {
		return activity.findViewById(ResourceUtil.getId(activity, name));
	}

	public View getView() {
		return view;
	}

	public SeekProgressView getProgressView() {
		return progressView;
	}

	/** Shows the number in the info overlay; -1 hides it. */
	public void setIndex(int index) {
		// Only -1 hides the label; any other value, including 0 or another negative number, is
		// shown as text.
		if (index == -1) {
			indexView.setVisibility(View.GONE);
		} else {
			indexView.setText(String.valueOf(index));
			indexView.setVisibility(View.VISIBLE);
		}
	}

	/** Clears the overlay for a new play. */
	public void reset() {
		pauseMask.setVisibility(View.GONE);
		seekForwardIcon.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		volumeView.setVisibility(View.GONE);
		// Normal mode has to come first, since update() is ignored in seek mode and the zero
		// values would not be drawn.
		progressView.setMode(SeekProgressView.MODE_NORMAL);
		progressView.update(0, 0, 0f);
	}

	public void showPauseIcon() {
		pauseMask.setVisibility(View.VISIBLE);
	}

	/** Loading after a seek: the seek icons go. */
	public void showBuffering() {
		// The pause mask is left as it is; only the seek icons and loading change.
		seekForwardIcon.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.GONE);
		loadingView.setContainerVisibility(View.VISIBLE);
	}

	public void showLoadingIcon() {
		loadingView.setContainerVisibility(View.VISIBLE);
	}

	/** Playing again: loading and the pause mask go. */
	public void hideLoading() {
		loadingView.setContainerVisibility(View.GONE);
		pauseMask.setVisibility(View.GONE);
	}

	/** Seeking forward. */
	public void showSeekForwardIcon() {
		// Only one seek direction is shown at a time, so the opposite icon and the mask are
		// hidden.
		pauseMask.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.GONE);
		seekForwardIcon.setVisibility(View.VISIBLE);
	}

	/** Seeking backward. */
	public void showSeekBackwardIcon() {
		pauseMask.setVisibility(View.GONE);
		seekForwardIcon.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.VISIBLE);
	}

	public void showError() {
		// Loading is hidden first so the loading view and the error view are never shown together.
		loadingView.setContainerVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	public void increaseVolume() {
		setVolume(getVolume() + 1);
	}

	public void decreaseVolume() {
		setVolume(getVolume() - 1);
	}

	/**
	 * Clamps the request to the range 0..max. For example, with a max of 15, raising from 15 asks
	 * for 16 and stays at 15, and lowering from 0 asks for -1 and stays at 0. The label then reads
	 * the volume back from AudioManager rather than showing the requested number.
	 */
	private void setVolume(int volume) {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.max(0, Math.min(volume, max)), 0);
		volumeView.setText(String.valueOf(getVolume()));
		volumeView.setVisibility(View.VISIBLE);
	}

	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	/** The resume tip: OK within its countdown plays from the start. */
	public void showResumeTip() {
		// isPanelShown() and hidePanel() both work through this countdown, so the panel counts as
		// shown exactly while it runs.
		countdownView.start();
	}

	public boolean isPanelShown() {
		return countdownView.isRunning();
	}

	public void hidePanel() {
		countdownView.reset();
	}

	public void updateEpisodes(int episodeNo, int total) {
		// For example, episode 3 of 12 shows "3/12".
		episodeView.setText(episodeNo + "/" + total);
	}

	public void updateProgress(int posMs, int remainMs, float ratio) {
		progressView.update(posMs, remainMs, ratio);
	}

	public void updateSeekProgress(int posMs, float ratio) {
		progressView.updateSeek(posMs, ratio);
	}

	public void updateNetSpeed(int kbps) {
		loadingView.setSpeedText(kbps);
	}

	/** Leaving the player: the panel and the mask's ticker stop. */
	public void saveState() {
		// The error view and the seek icons are not hidden here.
		countdownView.reset();
		pauseMask.setVisibility(View.GONE);
		loadingView.setContainerVisibility(View.GONE);
	}
}
