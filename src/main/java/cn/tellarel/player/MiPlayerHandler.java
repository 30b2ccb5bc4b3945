package cn.tellarel.player;

import android.os.Handler;
import android.os.Message;

import cn.tellarel.core.device.DeviceInfo;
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
                activity.handleCommand(10, (Integer) message.obj);
                break;

            case 999:
                // position over the whole video when it is played in segments
                float position = activity.player.getCurrentPosition();
                if (1 == activity.segmentController.getSegmentMode()
                        && activity.segmentController.getCurrentSegmentIndex() > 0) {
                    int segmentIndex = activity.segmentController.getCurrentSegmentIndex();
                    position += ((Segment) activity.segmentController.getSegments()
                            .get(-1 + segmentIndex)).startTime;
                }

                if ((float) activity.seekTarget == position) {
                    Logger.debug("boxui.PlayerActivity", "压根就没收到啊");
                    activity.seekTarget += activity.seekStep;
                }
                if (activity.seekTask != null) {
                    activity.seekTask.cancel();
                    activity.clearSeekTask();
                }
                float totalDuration = activity.getDuration();
                if (activity.seekTarget > totalDuration) {
                    activity.seekTarget = (int) totalDuration - 1000;
                } else if (activity.seekTarget < 0) {
                    activity.seekTarget = 0;
                }
                Logger.debug("boxui.PlayerActivity",
                        (new StringBuilder("seek的目的：")).append(
                                activity.seekTarget).toString());
                Logger.debug("boxui.PlayerActivity",
                        (new StringBuilder("视频总的时长：")).append(
                                activity.player.getDuration()).toString());
                if (1 == activity.segmentController.getSegmentMode()) {
                    int segmentIndex = activity.segmentController.getCurrentSegmentIndex();
                    ArrayList<Segment> segments = activity.segmentController
                            .getSegments();
                    int size = segments.size();
                    if ((float) activity.seekTarget < position) {
                        int index = 0;
                        do {
                            if (index >= size) {
                                return;
                            }
                            if (((Segment) segments.get(index)).startTime <= (float) activity.seekTarget) {
                                index++;
                                continue;
                            }
                            if (index == 0) {
                                float offset = activity.seekTarget;
                                if (index == segmentIndex) {
                                    activity.seekDirect((int) offset);
                                    return;
                                }
                                activity.seekSegment(offset, index);
                                return;
                            }
                            float offset = activity.seekTarget
                                    - ((Segment) segments.get(-1 + index)).startTime;
                            if (index == segmentIndex) {
                                activity.seekDirect((int) offset);
                                return;
                            }
                            activity.seekSegment(offset, index);
                            return;
                        } while (true);
                    }
                    if ((float) activity.seekTarget > position) {
                        int index = 0;
                        do {
                            if (index >= size)
                                return;
                            Segment segment = (Segment) segments
                                    .get(index);
                            if (segment.startTime <= position
                                    || segment.startTime <= (float) activity.seekTarget) {
                                index++;
                                continue;
                            }

                            if (index == 0) {
                                float offset = activity.seekTarget;
                                if (index == segmentIndex) {
                                    activity.seekDirect((int) offset);
                                    return;
                                }
                                activity.seekSegment(offset, index);
                                return;
                            }

                            float offset = (float) activity.seekTarget
                                    - ((Segment) segments
                                    .get(-1 + index)).startTime;
                            if (index == segmentIndex) {
                                activity.seekDirect((int) offset);
                            } else {
                                activity.seekSegment(offset, index);
                            }
                            return;
                        } while (true);
                    }
                    return;
                }

                activity.seekDirect(activity.seekTarget);
                return;

            case 1000:
                float duration = activity.getDuration();
                if (0.0F == duration) {
                    return;
                } else {
                    float progress = (float) message.arg1 / duration;
                    activity.progressReporter.updateProgress(message.arg1, progress);
                }
                return;

            case 1001:
                activity.onPrepared();
                return;

            case 1002:
                activity.progressReporter.update(DeviceInfo.getDeviceInfo());
                return;

            case 1003:
                if (((Boolean) message.obj).booleanValue()) {
                    activity.refreshControls();
                }
                activity.hideLoading();
                return;

            case 1004:
                float seekOffset = 0.0F;
                if (message.obj != null) {
                    seekOffset = ((Float) message.obj).floatValue();
                }
                activity.seekSegment(seekOffset, -1);
                return;

            case 1005:
                activity.currentUrl = (String) message.obj;
                activity.playUrl(activity.currentUrl);
                return;

            case 1006:
                int progressValue = ((Integer) message.obj).intValue();
                activity.setProgress(progressValue);
                return;

            case 1007:
                activity.onCompletion();
                return;

            case 1008:
                activity.player.setDataSource(activity.currentUrl,
                        activity.getSourceType(), activity.getQualityLevel());
                activity.onLoadComplete();
                activity.startPlayback();
                break;

            default:
                activity.handleCommand(message.what, message.arg1);
                break;
        }
    }
}
