/*
 * Hides the channel list on message 1000, but only in multi-channel mode; other codes are ignored.
 */
package cn.tellarel.cloudbox;

import android.os.Handler;
import android.os.Message;

final class LiveRefreshHandler extends Handler {

    final LiveActivity activity;

    LiveRefreshHandler(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        if (msg.what == 1000) {
            if (activity.multiChannelMode) {
                activity.channelListView.hide();
            }
        }
    }
}
