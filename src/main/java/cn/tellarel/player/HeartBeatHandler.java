/*
 * Handler that runs the player activity's static heartbeat processing for message code 9999 on the
 * handler's thread.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

final class HeartBeatHandler extends Handler {

    final BasePlayerActivity activity;

    HeartBeatHandler(BasePlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        // Every other code returns here, while 9999 falls out of the switch to the heartbeat call
        // below.
        switch (message.what) {
            default:
                return;

            case 9999:
        }
        BasePlayerActivity.processMsgHeartBeat(activity);
    }
}
