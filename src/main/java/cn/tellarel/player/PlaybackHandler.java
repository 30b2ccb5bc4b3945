/*
 * Passes every message's what, arg1 and arg2 unchanged to CloudPlayer.handlePlaybackMessage on the
 * thread that owns the handler.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

final class PlaybackHandler extends Handler {

    final CloudPlayer controller;

    PlaybackHandler(CloudPlayer cloudPlayer) {
        controller = cloudPlayer;
    }

    @Override
    public final void handleMessage(Message message) {
        controller.handlePlaybackMessage(message.what, message.arg1, message.arg2);
    }
}
