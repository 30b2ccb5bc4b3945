/*
 * Drives the progress bar and two time labels. The bar's max is 1000, so a ratio of 0.25 sets it
 * to 250. updateSeek() switches to seek mode and shows the seek label. Normal updates are then
 * dropped until setMode(MODE_NORMAL) is called.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tellarel.common.DeviceUtils;
import cn.tellarel.utils.ResourceUtil;

/** The progress bar with the position and remaining time; in seek mode it shows the seek target. */
public final class SeekProgressView {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_SEEK = 1;
	private final ProgressBar bar;
	private final TextView timeView;
	private final TextView seekView;
	private int mode = MODE_NORMAL;

	SeekProgressView(Activity activity) {
		bar = (ProgressBar) activity.findViewById(ResourceUtil.getId(activity, "playProgressBar"));
		timeView = (TextView) activity.findViewById(ResourceUtil.getId(activity, "playTimeView"));
		seekView = (TextView) activity.findViewById(ResourceUtil.getId(activity, "playSeekTimeView"));
		bar.setMax(1000);
	}

	public void setMode(int mode) {
		this.mode = mode;
		seekView.setVisibility(mode == MODE_SEEK ? View.VISIBLE : View.GONE);
	}

	void update(int posMs, int remainMs, float ratio) {
		if (mode == MODE_NORMAL) {
			bar.setProgress((int) (ratio * 1000));
			// Shows the position, then the remaining time with a leading minus sign.
			timeView.setText(DeviceUtils.formatTime(posMs) + " / -" + DeviceUtils.formatTime(remainMs));
		}
	}

	void updateSeek(int posMs, float ratio) {
		setMode(MODE_SEEK);
		bar.setProgress((int) (ratio * 1000));
		seekView.setText(DeviceUtils.formatTime(posMs));
	}
}
