/*
 * Shows a countdown container and drives it through CountdownHandler and CountdownTickTimer. start
 * resets the count to 5, shows the container and sends a what-0 message carrying the count. reset
 * hides the container, cancels the timer and drops any pending what-0 messages.
 */
package cn.tellarel.exitnotice;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellarel.utils.ResourceUtil;

public final class CountdownView {
	private boolean running;
	Handler handler = new CountdownHandler(this);
	/** 倒计时时间 */
	public int countdownSeconds = 5;
	private RelativeLayout container;
	private CountDownTimer timer = new CountdownTickTimer(this);
	TextView timeLeftView;

	public CountdownView(Context context, int parent) {
		Activity activity = (Activity) context;
		container = (RelativeLayout) activity.findViewById(parent);
		timeLeftView = (TextView) container.findViewById(ResourceUtil.getId(
				activity, "tvTimeLeft"));
		// The view therefore starts hidden and not running.
		reset();
	}

	public boolean isRunning() {
		return running;
	}

	/***
	 * 重置
	 */
	public void reset() {
		container.setVisibility(View.GONE);
		running = false;
		timer.cancel();
		handler.removeMessages(0);
	}

	/***
	 * 开始倒计时
	 */
	public void start() {
		countdownSeconds = 5;
		container.setVisibility(View.VISIBLE);
		running = true;
		Message msg = new Message();
		msg.what = 0;
		msg.obj = countdownSeconds;
		handler.sendMessage(msg);
	}
}
