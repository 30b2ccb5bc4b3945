/*
 * Tracks whether LunboActivity's surface exists. Creation sets surfaceReady and schedules the next
 * episode, destruction clears the flag, and size changes are only logged. LunboHandler's 1011
 * branch will not start an episode while surfaceReady is false.
 */
package cn.tellarel.player;

import android.view.SurfaceHolder;

import cn.tellarel.common.Logger;

final class SurfaceCallback implements android.view.SurfaceHolder.Callback {

    final LunboActivity activity;

    SurfaceCallback(LunboActivity lunboActivity) {
        activity = lunboActivity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        Logger.debug(LunboActivity.LOG_TAG, "surfaceChanged+++++++++++++++");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceholder) {
        Logger.debug(LunboActivity.LOG_TAG, "surfaceCreated+++++++++++++++++++");
        activity.surfaceReady = true;
        activity.scheduleNextEpisode();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Logger.debug(LunboActivity.LOG_TAG, "surfaceDestroyed++++++++++++++++++++++++");
        activity.surfaceReady = false;
    }
}
