package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import cn.tellarel.utils.ResourceUtil;

/**
 * The Mi player's overlay: the centre icon (loading or error) with a message under it, the title
 * and source, the pause and seek icons, the progress bar, the net speed and the volume.
 */
public final class PlayerUi {
	private final Activity activity;
	private final AudioManager audioManager;
	private final LoadingView loadingView;
	private final SeekProgressView seekView;
	private final TextView titleView;
	private final TextView sourceView;
	private final TextView messageView;
	private final TextView speedView;
	private final TextView volumeView;
	private final View pauseIcon;
	private final View seekForwardIcon;
	private final View seekBackwardIcon;

	public PlayerUi(Activity activity) {
		this.activity = activity;
		audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		loadingView = new LoadingView(activity);
		seekView = new SeekProgressView(activity);
		titleView = (TextView) find("playTitleView");
		sourceView = (TextView) find("playSourceView");
		messageView = (TextView) find("playMessageView");
		speedView = (TextView) find("playSpeedView");
		volumeView = (TextView) find("playVolumeView");
		pauseIcon = find("playPauseIcon");
		seekForwardIcon = find("playSeekForward");
		seekBackwardIcon = find("playSeekBackward");
		// Every overlay starts hidden and the progress bar starts in normal mode.
		dismiss();
	}

	private View find(String name) {
		return activity.findViewById(ResourceUtil.getId(activity, name));
	}

	/**
	 * The centre icon; animate starts it as an animation. A still icon is held as a one-frame
	 * animation, so that a start still pending from the loading icon finds an animation.
	 */
	public void showIcon(int drawableId, boolean animate) {
		loadingView.showLoading(drawableId, animate);
		if (!animate) {
			AnimationDrawable still = new AnimationDrawable();
			// This wraps the drawable that showLoading just set. It is one frame of 1 ms,
			// one-shot, so a pending start leaves it on that frame.
			still.addFrame(loadingView.loadingImage.getBackground(), 1);
			still.setOneShot(true);
			loadingView.loadingImage.setBackground(still);
		}
	}

	/** The line under the icon: the loading hint or the error. */
	public void showMessage(String message) {
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	/** Playing or seeking: the icon, the message, the pause and seek icons go. */
	public void hideOverlay() {
		loadingView.hideLoading();
		messageView.setVisibility(View.GONE);
		pauseIcon.setVisibility(View.GONE);
		seekForwardIcon.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.GONE);
	}

	/** Paused by the user. */
	public void showPause() {
		pauseIcon.setVisibility(View.VISIBLE);
	}

	/** Held paused for the settings menu or after buffering: only the loading icon goes. */
	public void showMenuPause() {
		// Unlike hideOverlay(), this leaves the message, the pause icon and the seek icons as they
		// are.
		loadingView.hideLoading();
	}

	public void showSeekForward() {
		seekBackwardIcon.setVisibility(View.GONE);
		seekForwardIcon.setVisibility(View.VISIBLE);
	}

	public void showSeekBackward() {
		seekForwardIcon.setVisibility(View.GONE);
		seekBackwardIcon.setVisibility(View.VISIBLE);
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void setTitle(String title, String source) {
		titleView.setText(title);
		sourceView.setText(source);
	}

	public void increaseVolume() {
		// adjustStreamVolume keeps the level within the stream's range. With flags 0 no system
		// panel shows, so volumeView is the only display.
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
		showVolume();
	}

	public void decreaseVolume() {
		audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
		showVolume();
	}

	private void showVolume() {
		volumeView.setText(String.valueOf(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)));
		volumeView.setVisibility(View.VISIBLE);
	}

	public void updateProgress(int posMs, int remainMs, float ratio) {
		seekView.update(posMs, remainMs, ratio);
	}

	public void updateSeekProgress(int posMs, float ratio) {
		seekView.updateSeek(posMs, ratio);
	}

	public void updateNetSpeed(int kbps) {
		// For example 512 reads "512 kb/s".
		speedView.setText(kbps + " kb/s");
	}

	public void hideLoading() {
		loadingView.hideLoading();
	}

	public SeekProgressView getSeekView() {
		return seekView;
	}

	/** Leaving the player: every overlay goes. */
	public void dismiss() {
		hideOverlay();
		volumeView.setVisibility(View.GONE);
		// Normal mode hides the seek time and lets update() draw the playback progress again.
		seekView.setMode(SeekProgressView.MODE_NORMAL);
	}
}
