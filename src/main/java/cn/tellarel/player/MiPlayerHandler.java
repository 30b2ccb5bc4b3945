/*
 * Message dispatcher for MiPlayerActivity that runs on the handler's thread and turns codes into
 * actions: state changes, seek completion, progress and net-speed display, episode and segment
 * switching, definition and source changes, and replaying the stored URL. The largest branch, 999,
 * applies a pending seek target held in activity.currentPosition. When the cloud session uses play
 * mode 1 (segments), it maps that whole-video target to a segment index and an offset inside that
 * segment. It then either seeks within the current segment or switches to another one.
 * MiPlayerTimerTask posts code 1002 from its timer thread.
 */
package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

import cn.tellarel.common.device.DeviceInfo;
import cn.tellarel.exitnotice.Segment;
import cn.tellarel.common.Logger;

import java.util.ArrayList;

final class MiPlayerHandler extends Handler {

    final MiPlayerActivity activity;

    MiPlayerHandler(MiPlayerActivity playerActivity) {
        activity = playerActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {
            case 10:
                MiPlayerActivity.changeState(activity, 10, (Integer) message.obj);
                break;

            case 999:
                // position over the whole video when it is played in segments
                float position = activity.player.getCurrentPosition();
                // In segmented mode the player reports a position inside the current segment, so
                // the previous segment's endTime is added. For example, a player position of 5000
                // with a previous endTime of 60000 gives 65000.
                if (1 == activity.cloudSession.getPlayMode()
                        && activity.cloudSession.getCurrentSegmentIndex() > 0) {
                    int segmentIndex = activity.cloudSession.getCurrentSegmentIndex();
                    position += activity.cloudSession.getSegments()
                            .get(segmentIndex - 1).endTime;
                }

                // A target equal to the present position would seek nowhere, so it is pushed
                // forward by one seekStepMs.
                if (activity.currentPosition == position) {
                    Logger.debug("boxui.PlayerActivity", "压根就没收到啊");
                    activity.currentPosition += activity.seekStepMs;
                }
                if (activity.progressTimer != null) {
                    activity.progressTimer.cancel();
                    MiPlayerActivity.clearProgressTimer(activity);
                }
                float totalDuration = activity.getTotalDuration();
                // Clamps the target. Past the total duration it becomes the duration minus 1000,
                // and below zero it becomes 0. For example, a target of 130000 with a duration of
                // 120000 becomes 119000.
                if (activity.currentPosition > totalDuration) {
                    activity.currentPosition = (int) totalDuration - 1000;
                } else if (activity.currentPosition < 0) {
                    activity.currentPosition = 0;
                }
                Logger.debug("boxui.PlayerActivity",
                        "seek的目的：" + activity.currentPosition);
                Logger.debug("boxui.PlayerActivity",
                        "视频总的时长：" + activity.player.getDuration());
                // Segmented mode finds the first segment whose endTime is above the target. The
                // offset is the target minus the previous segment's endTime, or the target itself
                // for segment 0. If that segment is the current one, finishSeek seeks inside it;
                // otherwise playNextSegment loads it at that offset.
                if (1 == activity.cloudSession.getPlayMode()) {
                    int segmentIndex = activity.cloudSession.getCurrentSegmentIndex();
                    ArrayList<Segment> segments = activity.cloudSession
                            .getSegments();
                    int size = segments.size();
                    // Backward seek scans from the first segment. With segment ends 60000, 120000
                    // and 180000 and a target of 90000, index 0 is skipped and index 1 is chosen
                    // with offset 30000. If no segment ends after the target, it returns without
                    // seeking.
                    if (activity.currentPosition < position) {
                        int index = 0;
                        do {
                            if (index >= size) {
                                return;
                            }
                            if (segments.get(index).endTime <= (float) activity.currentPosition) {
                                index++;
                                continue;
                            }
                            if (index == 0) {
                                float offset = activity.currentPosition;
                                if (index == segmentIndex) {
                                    MiPlayerActivity.finishSeek(activity, (int) offset);
                                    return;
                                }
                                MiPlayerActivity.playNextSegment(activity, offset, index);
                                return;
                            }
                            float offset = activity.currentPosition
                                    - segments.get(index - 1).endTime;
                            if (index == segmentIndex) {
                                MiPlayerActivity.finishSeek(activity, (int) offset);
                                return;
                            }
                            MiPlayerActivity.playNextSegment(activity, offset, index);
                            return;
                        } while (true);
                    }
                    // Forward seek also skips segments ending at or before the present position,
                    // so only the current or a later segment can be picked.
                    if (activity.currentPosition > position) {
                        int index = 0;
                        do {
                            if (index >= size)
                                return;
                            Segment segment = segments
                                    .get(index);
                            if (segment.endTime <= position
                                    || segment.endTime <= (float) activity.currentPosition) {
                                index++;
                                continue;
                            }

                            if (index == 0) {
                                float offset = activity.currentPosition;
                                if (index == segmentIndex) {
                                    MiPlayerActivity.finishSeek(activity, (int) offset);
                                    return;
                                }
                                MiPlayerActivity.playNextSegment(activity, offset, index);
                                return;
                            }

                            float offset = (float) activity.currentPosition
                                    - segments
                                    .get(index - 1).endTime;
                            if (index == segmentIndex) {
                                MiPlayerActivity.finishSeek(activity, (int) offset);
                            } else {
                                MiPlayerActivity.playNextSegment(activity, offset, index);
                            }
                            return;
                        } while (true);
                    }
                    // Reached only when the clamped target equals the present position, and then
                    // no seek is issued.
                    return;
                }

                // Without segments the single stream seeks straight to the clamped target.
                MiPlayerActivity.finishSeek(activity, activity.currentPosition);
                return;

            case 1000:
                float duration = activity.getTotalDuration();
                // A zero total duration would divide by zero, so nothing is shown until it is
                // known. Otherwise arg1 is the position and progress is its fraction, so 30000 of
                // 120000 gives 0.25.
                if (0.0F == duration) {
                    return;
                } else {
                    float progress = message.arg1 / duration;
                    activity.playerUi.updateSeekProgress(message.arg1, progress);
                }
                return;

            case 1001:
                MiPlayerActivity.playNextEpisode(activity);
                return;

            case 1002:
                activity.playerUi.updateNetSpeed(DeviceInfo.getNetSpeed());
                return;

            case 1003:
                // obj is a Boolean. When it is true playback resumes, and the from-beginning
                // notice is hidden in both cases.
                if (((Boolean) message.obj).booleanValue()) {
                    activity.startPlayback();
                }
                MiPlayerActivity.hideFromBeginNotice(activity);
                return;

            case 1004:
                // obj, when present, is a Float offset into the next segment. The segment index
                // passed along is -1.
                float seekOffset = 0.0F;
                if (message.obj != null) {
                    seekOffset = ((Float) message.obj).floatValue();
                }
                MiPlayerActivity.playNextSegment(activity, seekOffset, -1);
                return;

            case 1005:
                // The URL is kept on the activity because code 1008 plays activity.playUrl again
                // later.
                activity.playUrl = (String) message.obj;
                MiPlayerActivity.onPlayUrlReady(activity, activity.playUrl);
                return;

            case 1006:
                int definition = ((Integer) message.obj).intValue();
                MiPlayerActivity.restartWithDefinition(activity, definition);
                return;

            case 1007:
                MiPlayerActivity.changeSource(activity);
                return;

            case 1008:
                // Plays the stored URL again from the resume position with the session headers. It
                // then shows the loading state and reports play times.
                activity.player.play(activity.playUrl,
                        MiPlayerActivity.getResumeStartPosition(activity), MiPlayerActivity.getSessionHeaders(activity));
                MiPlayerActivity.showLoadingState(activity);
                activity.reportPlayTimes();
                break;

            default:
                MiPlayerActivity.changeState(activity, message.what, message.arg1);
                break;
        }
    }
}
