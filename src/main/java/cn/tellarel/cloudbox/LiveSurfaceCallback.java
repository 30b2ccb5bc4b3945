/*
 * Starts playback as soon as the surface exists, the first point at which a drawing surface is
 * ready; destruction and size changes are ignored.
 */
package cn.tellarel.cloudbox;

import android.view.SurfaceHolder;

final class LiveSurfaceCallback implements SurfaceHolder.Callback {

    final LiveActivity activity;

    LiveSurfaceCallback(LiveActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder surfaceholder) {   // surface 创建完毕
        activity.startPlay();
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder surfaceholder) {
    }

    @Override
    public final void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }
}
