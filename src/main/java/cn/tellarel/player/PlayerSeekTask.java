/*
 * Advances a seek on each timer run: lastPosition moves by stepMs, is clamped to [0, limit-1000],
 * and is posted as arg1 of a 1000 message with the direction as arg2, which PlayerActivityHandler
 * turns into seek progress.
 */
package cn.tellarel.player;

import java.util.TimerTask;

final class PlayerSeekTask extends TimerTask {

    final PlayerActivity activity;
    final float limit;
    final boolean forward;
    private int accumulated = 0, stepMs = 0;

    PlayerSeekTask(PlayerActivity activity, float limit, boolean forward) {
        this.activity = activity;
        this.limit = limit;
        this.forward = forward;
    }

    @Override
    public final void run() {
        if ((this.stepMs >= 0 && activity.seekStep < 0) || (this.stepMs <= 0 && activity.seekStep > 0)) {
            this.accumulated = 0;
            // Reset whenever the signs disagree, including the first run while stepMs is 0; e.g. a
            // seekStep of -10000 gives -18000.
            this.stepMs = activity.seekStep / 10 * 18;
        }

        activity.lastPosition += this.stepMs;
        accumulated += this.stepMs;
        if (activity.lastPosition > limit) {
            activity.lastPosition = ((int) limit - 1000);
        } else if (activity.lastPosition < 0) {
            activity.lastPosition = 0;
        }
        // the step grows the longer the seek runs
        if ((Math.abs(accumulated / 1000) > 900) && (Math.abs(accumulated / 1000) < 2400)) {
            // Beyond 900 s accumulated, each run moves 36 s, and from 2400 s it moves 120 s,
            // keeping the same sign.
            stepMs = ((stepMs > 0) ? 36 : -36);
            stepMs *= 1000;
        } else if (Math.abs(accumulated / 1000) >= 2400) {
            stepMs = ((stepMs > 0) ? 120 : -120);
            stepMs *= 1000;
        }

        activity.handler.obtainMessage(1000, activity.lastPosition, this.forward?1:0).sendToTarget();
    }
}
