/*
 * Keeps activity.surfaceReady in step with the video surface: creation sets it and calls
 * startPlayback, destruction clears it, and size changes are only logged.
 */
package cn.tellarel.player;

import android.view.SurfaceHolder;

import cn.tellarel.common.Logger;

final class PlayerSurfaceCallback
  implements SurfaceHolder.Callback
{
  final PlayerActivity activity;

  PlayerSurfaceCallback(PlayerActivity activity)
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
    // Set before startPlayback, so that call finds the surface marked ready.
    activity.surfaceReady = true;
    activity.startPlayback();
  }

  @Override
  public final void surfaceDestroyed(SurfaceHolder holder)
  {
    Logger.debug("boxui.PlayerActivity", "surfaceDestroyed++++++++++++++++++++++++");
    activity.surfaceReady = false;
  }
}
