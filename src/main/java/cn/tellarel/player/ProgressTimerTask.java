/*
 * Timer task that samples the media player's position and turns it into handler messages for
 * CloudPlayer. While preparing, any position above zero posts 0x2711. In other states it posts the
 * duration (0x2717) while durationFetched is still 0. It also tracks whether the whole-second
 * position changed since the last tick, switches the sub-state between normal and buffering, and
 * posts the position (0x2716) during normal playback.
 */
package cn.tellarel.player;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {

    final CloudPlayer controller;

    ProgressTimerTask(CloudPlayer cloudPlayer) {
        controller = cloudPlayer;
    }

    @Override
    public final void run() {
        int currentPosition = controller.mediaPlayer.getCurrentPosition();
        synchronized (this) {
            if (controller.state == CloudPlayer.STATE_PREPARING) {
                if (currentPosition > 0) {
                    controller.handler.sendEmptyMessage(0x2711);
                }
            } else {
                if (controller.durationFetched == 0) {
                    if (controller.mediaPlayer != null) {
                        int duration = controller.mediaPlayer.getDuration();
                        if (duration > 0) {
                            controller.handler.obtainMessage(0x2717, duration, 0).sendToTarget();
                        }
                    }
                }
                boolean positionChanged;
                // Compares whole seconds, so 4200 and 4900 both fall in second 4 and count as
                // unchanged, while 4900 and 5100 count as changed.
                if (controller.lastPosition / 1000 != currentPosition / 1000) {
                    positionChanged = true;
                } else {
                    positionChanged = false;
                }
                if (controller.state == CloudPlayer.STATE_PLAYING) {
                    if (controller.subState == CloudPlayer.SUB_STATE_NORMAL) {
                        if (positionChanged) {
                            controller.onPlaybackTick();
                        } else {
                            controller.stallCount++;
                        }
                        // position stuck for more than two ticks: report buffering
                        if (!positionChanged && controller.stallCount > 2) {
                            controller.onPlaybackTick();
                            controller.subState = CloudPlayer.SUB_STATE_BUFFERING;

                            controller.handler.sendEmptyMessage(0x2712);
                        }
                    } else if (controller.subState == CloudPlayer.SUB_STATE_BUFFERING
                            || controller.subState == CloudPlayer.SUB_STATE_STALLED) {
                        // Any change of second ends buffering or stalling, returns to normal and
                        // posts 0x2714.
                        if (positionChanged) {
                            controller.subState = CloudPlayer.SUB_STATE_NORMAL;
                            controller.handler.sendEmptyMessage(0x2714);
                        }
                    }
                }
                // Saved on every tick outside preparing, so the next tick compares against this
                // sample.
                controller.lastPosition = currentPosition;
                // Progress is reported only during normal playback, never while buffering or
                // stalled.
                if (controller.state == CloudPlayer.STATE_PLAYING
                        && controller.subState == CloudPlayer.SUB_STATE_NORMAL) {

                    controller.handler.obtainMessage(0x2716, controller.lastPosition, 0)
                            .sendToTarget();
                }
            }
        }
    }
}
