/*
 * Each timer run posts an empty 1002 message to the activity's handler, which
 * PlayerActivityHandler treats as a net-speed refresh.
 */
package cn.tellarel.player;

import java.util.TimerTask;

final class NetSpeedTask extends TimerTask {

    final PlayerActivity activity;

    NetSpeedTask(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.handler.sendEmptyMessage(1002);
    }
}
