package cn.tellarel.cloudbox;

import android.app.Activity;
import android.app.Application;

public class CloudboxApp extends Application {
	private Activity visibleActivity;

	/** Records which player activity is in the foreground. */
	public void setActivityVisible(Activity activity, boolean visible) {
		if (visible) {
			visibleActivity = activity;
		} else if (visibleActivity == activity) {
			visibleActivity = null;
		}
	}
}
