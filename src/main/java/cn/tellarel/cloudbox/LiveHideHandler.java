/*
 * Hides the seek-backward indicator when it receives message 1002; any other code does nothing.
 */
package cn.tellarel.cloudbox;

import android.os.Handler;
import android.os.Message;

final class LiveHideHandler extends Handler {

    final LiveActivity activity;

    LiveHideHandler(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1002) {
            activity.seekBackwardFlag.hide();
        }
    }
}
