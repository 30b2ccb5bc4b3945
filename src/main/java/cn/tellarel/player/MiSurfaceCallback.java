/*
 * Keeps activity.surfaceReady in step with the video surface: creation sets it and calls
 * requestPlayUrl, destruction clears it, and size changes are only logged.
 */
package cn.tellarel.player;

import android.view.SurfaceHolder;

import cn.tellarel.common.Logger;

final class MiSurfaceCallback
  implements SurfaceHolder.Callback
{
  final MiPlayerActivity activity;

  MiSurfaceCallback(MiPlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    Logger.debug("boxui.PlayerActivity", "surfaceChanged+++++++++++++++");
  }

  @Override
  public final void surfaceCreated(SurfaceHolder holder)
  {
    Logger.debug("boxui.PlayerActivity", "surfaceCreated+++++++++++++++++++");
    // Set before requestPlayUrl so that call sees the surface as usable.
    activity.surfaceReady = true;
    activity.requestPlayUrl();
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder)
  {
    Logger.debug("boxui.PlayerActivity", "surfaceDestroyed++++++++++++++++++++++++");
    // Cleared on destruction, so the flag stays false until surfaceCreated fires again.
    activity.surfaceReady = false;
  }
}
