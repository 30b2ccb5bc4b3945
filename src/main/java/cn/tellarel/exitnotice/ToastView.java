package cn.tellarel.exitnotice;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.tellarel.utils.ResourceUtil;

/**
 * The player's tip box: a message stays until dismissed, a hint goes after a few seconds. The
 * type tells the player which tip is up (10000 info, 10001-10004 intro and outro hints, 10005
 * load failure).
 */
public final class ToastView {
	private static final int HINT_MS = 5000;
	private final ViewGroup container;
	private final TextView textView;
	private final Handler handler = new Handler();
	private final Runnable hideTask = new Runnable() {
		public void run() {
			dismiss();
		}
	};
	private int type;

	public ToastView(Activity activity, int containerId) {
		container = (ViewGroup) activity.findViewById(containerId);
		textView = (TextView) container.findViewById(ResourceUtil.getId(activity, "playToastText"));
		container.setVisibility(View.GONE);
	}

	/** Shows the text until dismissed; the anchor is the view it is shown over. */
	public void showMessage(String text, int type, View anchor) {
		// A pending hide from an earlier hint is dropped, so it cannot hide this message.
		handler.removeCallbacks(hideTask);
		this.type = type;
		textView.setText(text);
		container.setVisibility(View.VISIBLE);
		container.bringToFront();
	}

	/** Shows the text for a few seconds. */
	public void showHint(String text, int type, View anchor) {
		showMessage(text, type, anchor);
		// This is posted after showMessage, because showMessage removes any pending hide.
		handler.postDelayed(hideTask, HINT_MS);
	}

	public boolean isShown() {
		return container.getVisibility() == View.VISIBLE;
	}

	public int getType() {
		return type;
	}

	public void dismiss() {
		handler.removeCallbacks(hideTask);
		container.setVisibility(View.GONE);
		// Type 0 means no tip is up.
		type = 0;
	}
}
