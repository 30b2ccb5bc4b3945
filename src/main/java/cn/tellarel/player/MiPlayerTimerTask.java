/*
 * Posts code 1002 to the activity's handler so the net-speed readout is refreshed on the handler's
 * thread, not the timer thread.
 */
package cn.tellarel.player;

import java.util.TimerTask;

final class MiPlayerTimerTask extends TimerTask {

    final MiPlayerActivity activity;

    MiPlayerTimerTask(MiPlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public final void run() {
        activity.handler.sendEmptyMessage(1002);
    }
}
