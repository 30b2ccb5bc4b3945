/*
 * Runs UI and playback messages for LunboActivity on the handler's thread, changing its views,
 * flags and state. Code 10 carries an Integer in obj, and unknown codes pass what and arg1 to
 * changeState. Code 1011 starts the current episode only once the play info has been parsed and
 * the surface exists.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

import cn.tellarel.script.LuaControlInfo;

final class LunboHandler extends Handler {

    final LunboActivity activity;

    LunboHandler(LunboActivity lunboActivity) {
        activity = lunboActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 10:
                activity.changeState(10, ((Integer) message.obj).intValue());
                break;

            case 1009:
                activity.hideTitle();
                return;

            case 1010:
                activity.hideControls();
                return;

            case 1001:
                activity.playNextEpisode();
                return;

            case 1012:
                // cycle the loading dots
                String s = activity.dotView.getText().toString();
                // Advances one, two, three dots in a loop, so "." becomes "..". Any other text is
                // left as it is, so the dots stop moving.
                if (".".equals(s)) {
                    activity.dotView.setText("..");
                } else if ("..".equals(s)) {
                    activity.dotView.setText("...");
                } else if ("...".equals(s)) {
                    activity.dotView.setText(".");
                }
                // Reposts itself every 500 ms only while loading is visible, so hiding loading
                // ends the loop.
                if (activity.loadingVisible) {
                    sendEmptyMessageDelayed(1012, 500L);
                }
                break;

            case 1011:
                // playReady is set after PlayInfoCallback parses the episode list, and
                // surfaceReady is set when SurfaceCallback sees the surface created. If either is
                // false the message is dropped.
                if (activity.playReady && activity.surfaceReady) {
                    activity.startPlayEvent(String.valueOf(activity.episodes.get(activity.episodeIndex).getSvid()));
                    activity.titleView.setText(activity.episodes.get(activity.episodeIndex)
                            .getName());
                    activity.playStarted = false;
                    activity.luaController.start(activity.episodeIndex);
                }
                break;

            default:
                activity.changeState(message.what, message.arg1);
                break;
        }

    }
}
