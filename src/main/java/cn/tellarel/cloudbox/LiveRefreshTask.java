/*
 * Each time its timer fires, refreshes program info and then the channel list, running on the
 * timer's thread.
 */
package cn.tellarel.cloudbox;

import java.util.TimerTask;

final class LiveRefreshTask extends TimerTask {

    final LiveActivity activity;

    LiveRefreshTask(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshProgramInfo();
        activity.refreshChannelList();
    }
}
