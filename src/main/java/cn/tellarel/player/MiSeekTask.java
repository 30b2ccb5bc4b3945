/*
 * Runs on a timer while a seek is in progress, moving activity.currentPosition by stepMs on each
 * run and posting 1000 with the new position as arg1 and the direction flag as arg2. The step
 * restarts from seekStepMs whenever its sign no longer matches, and it grows with the accumulated
 * distance, so a longer seek moves faster.
 */
package cn.tellarel.player;

import java.util.TimerTask;

final class MiSeekTask extends TimerTask {

	final MiPlayerActivity activity;
	private int accumulated = 0, stepMs = 0;
	final float limit;
	final boolean forward;

	MiSeekTask(MiPlayerActivity activity, float limit, boolean forward) {
		this.activity = activity;
		this.limit = limit ;
		this.forward = forward ;
	}

	@Override
	public final void run() {
		if ((this.stepMs >= 0 && activity.seekStepMs < 0) || (this.stepMs <= 0 && activity.seekStepMs > 0)) {
			accumulated = 0;
			// Restarts from seekStepMs/10*18 whenever the direction flips, e.g. seekStep 10000 gives
			// stepMs = 18000; integer division drops the remainder first.
			stepMs = activity.seekStepMs / 10 * 18;
		}

		activity.currentPosition += this.stepMs;
		accumulated += this.stepMs;
		// Past the end the position is clamped to limit minus 1000, e.g. a limit of 600000 gives
		// 599000; below the start it is clamped to 0.
		if (activity.currentPosition > this.limit) {
			activity.currentPosition = ((int) this.limit - 1000);
		} else if (activity.currentPosition < 0) {
			activity.currentPosition = 0;
		}
		// the step grows the longer the seek runs
		if ((Math.abs(accumulated / 1000) > 900) && (Math.abs(accumulated / 1000) < 2400)) {
			stepMs = ((stepMs > 0) ? 36 : -36);
			stepMs *= 1000;
		} else if (Math.abs(accumulated / 1000) >= 2400) {
			stepMs = ((stepMs > 0) ? 120 : -120);
			stepMs *= 1000;
		}

		activity.handler.obtainMessage(1000, activity.currentPosition, this.forward?1:0).sendToTarget();
	}
}
