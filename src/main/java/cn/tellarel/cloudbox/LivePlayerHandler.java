/*
 * Applies playback-screen updates on the handler's thread for three codes: 999 refreshes the
 * playback bar's clock, 1001 hides the overlays, and 1005 retries playback if it is not playing.
 */
package cn.tellarel.cloudbox;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import cn.tellarel.common.device.DeviceInfo;

final class LivePlayerHandler extends Handler {

    final LiveActivity activity;

    LivePlayerHandler(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {

        if (msg.what == 999) {
            int currentTime = DeviceInfo.getCurrentTime();
            if (activity.playbackBar != null) {
                activity.playbackBar.updateTime(currentTime);
            }
        } else if (msg.what == 1001) {
            activity.infoPanel.dismiss();
            // The playback bar stays visible while handleOwner is CHANNLE_VIEW_HANDLE.
            if (LiveActivity.handleOwner != HandleOwner.CHANNLE_VIEW_HANDLE && activity.playbackBar != null) {
                activity.playbackBar.hide();
            }
            activity.playLoadingView.setVisibility(View.GONE);
            activity.seekBackwardFlag.hide();
        } else if (msg.what == 1005) {
            // Any state other than PLAYING, including PLAYING_LOAING, triggers retryPlay.
            if (activity.playState != PlayState.PLAYING) {
                activity.retryPlay();
            }
        }

    }
}
