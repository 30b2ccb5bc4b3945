/*
 * Each tick posts 999 to playerHandler, which moves the clock update from the timer thread onto
 * the handler's thread.
 */
package cn.tellarel.cloudbox;

import java.util.TimerTask;

final class PollTimerTask extends TimerTask {

    final LiveActivity activity;

    PollTimerTask(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.playerHandler.sendEmptyMessage(999);
    }
}
