package cn.tellarel.exitnotice;

import android.os.CountDownTimer;

/** A 5 s countdown that shows the seconds left and closes the panel at the end. */
final class CountdownTickTimer extends CountDownTimer {
	final CountdownView owner;

	CountdownTickTimer(CountdownView owner) {
		super(5000, 1000);
		this.owner = owner;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		// Integer division truncates, so a tick just under 5000 ms shows 4.
		owner.timeLeftView.setText(String.valueOf(millisUntilFinished / 1000));
	}

	@Override
	public void onFinish() {
		owner.reset();
	}
}
