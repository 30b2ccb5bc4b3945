package cn.tellarel.exitnotice;

import android.os.Handler;
import android.os.Message;

/** Counts the panel's seconds down once a second; at zero the panel closes. */
final class CountdownHandler extends Handler {
	final CountdownView owner;

	CountdownHandler(CountdownView owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		// msg.obj is the number shown; starting from 3 it shows 3, 2, 1, 0, then the panel resets.
		if (msg.what == 0) {
			owner.timeLeftView.setText(String.valueOf(msg.obj));
			if (owner.countdownSeconds > 0) {
				owner.countdownSeconds--;
				sendMessageDelayed(obtainMessage(0, owner.countdownSeconds), 1000);
			} else {
				owner.reset();
			}
		}
	}
}
