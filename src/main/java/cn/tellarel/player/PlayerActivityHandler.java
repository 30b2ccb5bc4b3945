/*
 * Turns numeric message codes from seek timers, HTTP callbacks and other senders into
 * PlayerActivity actions on the handler's thread. Code 999 commits a seek: it cancels seekTimer,
 * clamps lastPosition into the current duration and, in play mode 1, maps that whole-program
 * target to a segment index and an offset within that segment. Other codes update seek progress or
 * net speed, store a refetched URL, or start playback of currentUrl.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

import cn.tellarel.common.device.DeviceInfo;
import cn.tellarel.exitnotice.Segment;
import cn.tellarel.common.Logger;

import java.util.ArrayList;

/**
 * Dispatches player messages by what; any unlisted code is a state applied with arg1.
 */
final class PlayerActivityHandler extends Handler {

    final PlayerActivity activity;

    PlayerActivityHandler(PlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        // For 999, f is the whole-program position; for 1004 it is the segment offset, and it
        // stays 0 if a 1004 message has no obj.
        float f = 0.0F;
        if (message.what == 999) {
            f = activity.cloudPlayer.getCurrentPosition();
            // In play mode 1 the previous segment's endTime is added to make the position
            // whole-program; e.g. 5000 into segment 1, after segment 0 ends at 60000, gives 65000.
            if ((activity.mediaSource.getPlayMode() == 1) && (activity.mediaSource.getCurrentSegmentIndex() > 0)) {
                int j = activity.mediaSource.getCurrentSegmentIndex();
                f += activity.mediaSource.getSegments().get(j - 1).endTime;
            }
            // If the target still equals the current position, it is nudged by one seekStep so the
            // seek moves anyway.
            if (activity.lastPosition == f) {
                Logger.debug("boxui.PlayerActivity", "压根就没收到啊");
                activity.lastPosition += activity.seekStep;
            }
            if (activity.seekTimer != null) {
                activity.seekTimer.cancel();
                activity.seekTimer = null;
            }
            float duration = activity.getCurrentDuration();
            // Past the end the target becomes duration minus 1000, e.g. 120000 gives 119000; below
            // 0 it becomes 0.
            if (activity.lastPosition > duration) {
                activity.lastPosition = ((int) duration - 1000);
            } else if (activity.lastPosition < 0) {
                activity.lastPosition = 0;
            }
            Logger.debug("boxui.PlayerActivity", "seek的目的：" + activity.lastPosition);
            Logger.debug("boxui.PlayerActivity", "视频总的时长：" + activity.cloudPlayer.getDuration());
            if (activity.mediaSource.getPlayMode() == 1) {
                int mCurrentSegIndex = activity.mediaSource.getCurrentSegmentIndex();
                ArrayList<Segment> segs = activity.mediaSource.getSegments();
                int size = segs.size();
                // Both the backward and forward cases pick the first segment whose endTime is past
                // the target; if the target equals f, or no segment qualifies, nothing is played.
                if (activity.lastPosition < f) {
                    for (int j = 0; j < size; j++) {
                        Segment seg = segs.get(j);
                        if (seg.endTime > activity.lastPosition) {
                            // Segment 0 starts at 0, so the target is already its offset; later
                            // segments subtract the previous endTime, e.g. a target of 70000 after
                            // an endTime of 60000 gives 10000.
                            if (j == 0) {
                                f = activity.lastPosition;
                            } else {
                                f = activity.lastPosition - segs.get(j - 1).endTime;
                            }
                            if (j == mCurrentSegIndex) {
                                PlayerActivity.seekToPosition(activity, (int) f);
                                return;
                            }
                            PlayerActivity.playSegmentAt(activity, f, j);
                            return;
                        }
                    }

                } else if (activity.lastPosition > f) {
                    for (int j = 0; j < size; j++) {
                        Segment seg = segs.get(j);
                        if ((seg.endTime > f) && (seg.endTime > activity.lastPosition)) {
                            if (j == 0) {
                                f = activity.lastPosition;
                            } else {
                                f = activity.lastPosition - segs.get(j - 1).endTime;
                            }
                            if (j == mCurrentSegIndex) {
                                PlayerActivity.seekToPosition(activity, (int) f);
                            } else {
                                PlayerActivity.playSegmentAt(activity, f, j);
                            }
                            return;
                        }
                    }
                }
            } else {
                PlayerActivity.seekToPosition(activity, activity.lastPosition);
                return;
            }
        } else if (message.what == 1000) {
            float duration = activity.getCurrentDuration();
            // Skipped when the duration is zero to avoid dividing by zero; the seek task's
            // direction flag in arg2 is not used here.
            if (0.0F != duration) {
                activity.controls.updateSeekProgress(message.arg1, message.arg1 / duration);
            }
        } else if (1001 == message.what) {
            PlayerActivity.playNextEpisode(activity);
        } else if (1004 == message.what) {
            if (message.obj != null) {
                f = ((Float) message.obj).floatValue();
            }
            PlayerActivity.playSegmentAt(activity, f, -1);
        } else if (1002 == message.what) {
            activity.controls.updateNetSpeed(DeviceInfo.getNetSpeed());
        } else if (message.what == 1003) {
            activity.restartPlaybackFromSkip();
        } else if (message.what == 1005) {
            activity.currentUrl = (String) message.obj;
            PlayerActivity.applyPlayUrl(activity, activity.currentUrl);
        } else if (message.what == 1006) {
            int definition = ((Integer) message.obj).intValue();
            PlayerActivity.restartWithDefinition(activity, definition);
        } else if (message.what == 1007) {
            PlayerActivity.changeSource(activity);
        } else if (message.what == 1008) {
            activity.cloudPlayer.play(activity.currentUrl, PlayerActivity.getStartPosition(activity), PlayerActivity.getHeaders(activity));
            PlayerActivity.enterPrepareState(activity);
            activity.reportPlayTimes();
        } else if (message.what == 10) {
            // Code 10 carries its state argument as a boxed Integer in obj, as
            // PlayerRefetchCallback sends it, rather than in arg1.
            PlayerActivity.applyState(activity, 10, (Integer) message.obj);
        } else {
            PlayerActivity.applyState(activity, message.what, message.arg1);
        }
    }
}
