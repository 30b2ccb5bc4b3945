/*
 * Runs full-screen video playback: it reads an episode description from the launching intent,
 * fetches its video info, obtains a play URL and drives a CloudPlayer on a SurfaceView. Control
 * flows from onCreate or onRestart through loadEpisode, the UrlFetcher answer in
 * onVideoInfoLoaded, startPlayback and onPlayUrlDetermined to CloudPlayer.play. Player callbacks,
 * remote keys and touch zones all move playState through setState, which updates controls and
 * toasts and drives retries, the next segment or episode, and exit. Package-level static methods
 * that take the activity expose its private steps to other classes, and the play events collected
 * per play are sent as JSON in onDestroy.
 */
package cn.tellarel.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.tellarel.bean.PlayEventBean;
import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.CloudboxApp;
import cn.tellarel.cloudbox.StatsHelper;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.common.ScreenSize;
import cn.tellarel.exitnotice.ChangeListener;
import cn.tellarel.exitnotice.DefinitionUtils;
import cn.tellarel.exitnotice.ExitNoticeDialog;
import cn.tellarel.exitnotice.MediaSource;
import cn.tellarel.exitnotice.PlayInfoHolder;
import cn.tellarel.exitnotice.Player;
import cn.tellarel.exitnotice.PlayerControls;
import cn.tellarel.exitnotice.SeekProgressView;
import cn.tellarel.exitnotice.ToastView;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.PageData;
import cn.tellarel.proto.ProtoVideoInfo;
import cn.tellarel.proto.RecentList;
import cn.tellarel.report.LogReporter;
import cn.tellarel.utils.ApiUrls;
import cn.tellarel.utils.ResourceUtil;
import cn.tellarel.videoinfo.EpisodeInfo;
import cn.tellarel.videoinfo.PlaybackListener;
import cn.tellarel.videoinfo.UrlFetcher;

import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends BasePlayerActivity implements PlaybackListener,
        ChangeListener, PlayerListener {
    private static final String TAG = "boxui.PlayerActivity";

    /**
     * loadEpisode appends the episode meid to this base to form the URL handed to UrlFetcher, so
     * the value must end with a separator.
     */
    public static String mediaBaseUrl = Cloudbox.SERVER + "media/episodes/";

    /**
     * 当前播放url.
     */
    public static String currentPlayUrl;

    // 播放状态
    private static final int STATE_IDLE = 0;
    /**
     * States are only ever compared for equality, so the gaps between the values carry no meaning;
     * STATE_SEEKING is also passed as the param of STATE_LOADING to pick the buffering display.
     */
    private static final int STATE_INFO = 1;
    private static final int STATE_PREPARE = 2;
    private static final int STATE_PLAYING = 4;
    private static final int STATE_PAUSE = 5;
    private static final int STATE_LOADING = 6;
    private static final int STATE_SEEKING = 8;
    private static final int STATE_FINISH = 9;
    private static final int STATE_ERROR = 10;

    // 播放失败原因
    private static final int ERROR_BAD_INTENT = 2;
    /**
     * Error codes travel as the param of setState(STATE_ERROR, code) and reach
     * ApiUrls.reportPlayError only when episode info and a non-empty currentUrl exist.
     */
    private static final int ERROR_NO_REFETCH = 3;
    private static final int ERROR_VIDEO_INFO_INVALID = 5;
    private static final int ERROR_PLAY_URL_NULL = 6;
    private static final int ERROR_VIDEO_INFO_FAILED = 7;
    private static final int ERROR_DEFINITION_UNAVAILABLE = 8;
    private static final int ERROR_SOURCE_URL_NULL = 9;

    // handler 消息
    private static final int MSG_RESUME_AFTER_SEEK = 999;
    /**
     * Handler message codes; MSG_SEEK carries the target position in arg1 and the direction (1
     * forward, 0 back) in arg2, and MSG_DEFINITION_CHANGED carries the definition in obj.
     */
    private static final int MSG_SEEK = 1000;
    private static final int MSG_NEXT_EPISODE = 1001;
    private static final int MSG_RESTART_FROM_SKIP = 1003;
    private static final int MSG_NEXT_SEGMENT = 1004;
    private static final int MSG_DEFINITION_CHANGED = 1006;
    private static final int MSG_SOURCE_CHANGED = 1007;
    private static final int MSG_PLAY_CURRENT_URL = 1008;

    // 按键动作
    private static final int KEY_UP = 1999;
    /**
     * These action values lie outside the Android key codes that mapKeyCode checks, so mapKeyCode
     * accepts either a raw KeyEvent code or an action that is already mapped; onTouchEvent relies
     * on this by passing actions directly.
     */
    private static final int KEY_DOWN = 2000;
    private static final int KEY_LEFT = 2001;
    private static final int KEY_RIGHT = 2002;
    private static final int KEY_CENTER = 2003;
    private static final int KEY_MENU = 2004;
    private static final int KEY_BACK = 2005;

    // 播放模式
    private static final int PLAY_MODE_EPISODE = 0;
    /**
     * Compared with mediaSource.getPlayMode(); in segment mode durations and positions span all
     * segments of the episode rather than the current file.
     */
    private static final int PLAY_MODE_SEGMENT = 1;

    private static AudioManager audioManager;

    /**
     * Created in onCreate and onRestart and cancelled and nulled in onPause, so at most one
     * network speed task runs at a time.
     */
    private Timer netSpeedTimer;
    /**
     * Non-null only while a held seek key repeats; seekBy creates it only when null, and key up,
     * restartPlayback and onPause cancel and clear it.
     */
    Timer seekTimer;
    /**
     * Signed step in milliseconds, recomputed on each seek press: with seekSeconds 10 it is +10000
     * forward or -10000 back.
     */
    int seekStep;

    /**
     * Current UI state; the two-argument setState writes it only after its switch, and
     * changeSource also writes it directly.
     */
    int playState = STATE_IDLE;

    private ToastView toastView;
    /**
     * Closed play events appended by recordPlayEvent; onDestroy serialises the whole list in one
     * report.
     */
    private final ArrayList<PlayEventBean> playEvents = new ArrayList<PlayEventBean>();
    /**
     * When ready and hidden, Back shows this dialog instead of leaving; loadEpisode replaces it
     * only when it is missing or not ready.
     */
    private ExitNoticeDialog menuDialog;

    MediaSource mediaSource;
    PlayerControls controls;

    CloudPlayer cloudPlayer;

    private FinalBitmap cacheManager;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    /**
     * URL handed to the player; resetPlayback clears it, and the error path reports a play error
     * only when it is non-empty.
     */
    String currentUrl;
    private UrlFetcher urlFetcher;

    /** 上次播放到的进度. */
    int lastPosition;

    /**
     * Playback starts only when both videoInfoLoaded and surfaceReady are true; urlRequested is
     * cleared when a URL request starts and set once a URL is taken, and while playNextPending is
     * true onError gives up without refetching.
     */
    boolean videoInfoLoaded, surfaceReady, urlRequested, playNextPending;

    /**
     * State to return to once a pause or the settings panel ends; onPrepared and onBufferingFinish
     * set it to STATE_PLAYING while the player is held paused.
     */
    int pendingState = STATE_IDLE;

    /**
     * Open event for the current play, created in onPlayUrlDetermined and closed and cleared by
     * recordPlayEvent, so at most one is open.
     */
    private PlayEventBean currentEvent;

    /**
     * Passed as the STATE_SEEKING param for backward seeks; since 0 differs from playingState,
     * setState then shows the backward icon.
     */
    private int skipHeadOffset = 0;

    /**
     * Marker compared with the STATE_SEEKING param: seekBy passes it for forward seeks, so a param
     * of 1 selects the forward icon.
     */
    private int playingState = 1;

    /**
     * Seconds moved per seek step; seekBy turns it into milliseconds.
     */
    private int seekSeconds = 10;

    Handler handler = new PlayerActivityHandler(this);

    private final SurfaceHolder.Callback surfaceCallback = new PlayerSurfaceCallback(this);

    /**
     * When true, reaching the tail time in onProgress does not finish the episode; the right key
     * on toast 10003 sets it, and resetPlayback sets it from the skip setting.
     */
    private boolean skipTailDone = false;
    /**
     * Set after the head-skip or resume hint has been decided once for the current play, so
     * onProgress shows it at most once.
     */
    private boolean skipHeadDone = false;
    /**
     * Chooses which hint onProgress shows: the head-skip hint when true, the resume tip when
     * false; getSeekPosition clears it when resuming from history.
     */
    private boolean skipHeadEnabled = true;
    /**
     * Kept hidden and disabled; onCreate only styles it.
     */
    private EditText logView;

    // logEvents 下标
    private final int logLoading = 0;
    /**
     * Each index selects the same slot of logEvents, and reportPlayEvent switches on the literal
     * values 0 to 5, so these constants and the array order must stay in step.
     */
    private final int logError = 1;
    private final int logBegin = 2;
    private final int logEnd = 3;
    private final int logUrlError = 4;
    private final int logShare = 5;

    /**
     * 播放流程送统计. <br>
     */
    private String[] logEvents = new String[] {
            "play_loading", // 0
            "play_error", // 1
            // Action:加载成功
            "play_event", // 2
            // Action:结束
            "play_event", // 3
            "play_get_video_info_error", // 4
            "play_baidushare" // 5
    };

    /**
     * Skips the call when the state is already current, so repeated callbacks do not redo UI work;
     * the implied param 0 means STATE_PLAYING through here never calls cloudPlayer.start().
     */
    private void setState(int state) {
        if (playState != state) {
            setState(state, 0);
        }
    }

    // 调整UI状态
    private void setState(int state, int param) {
        // playState is assigned only after this switch, so each case still sees the previous
        // state; the STATE_ERROR branch depends on that to tell an info failure from a playback
        // failure.
        switch (state) {
            case STATE_IDLE:
                break;
            case STATE_INFO:
                showPlayInfo();
                break;
            case STATE_PREPARE:
                showPlayInfo();
                pendingState = STATE_PREPARE;
                break;
            case STATE_PLAYING: // 进入正在播放阶段
                pendingState = STATE_PLAYING;
                controls.setIndex(-1);
                toastView.dismiss();
                // Param 1 asks to resume the player, as when leaving pause; onPrepared and
                // onBufferingFinish use the one-argument form because the player is already
                // running.
                if (param == 1) {
                    cloudPlayer.start();
                }
                break;
            case STATE_PAUSE:
                Logger.info(TAG, "进入暂停状态!!!");
                controls.setIndex(-1);
                controls.showPauseIcon();
                cloudPlayer.pause();
                mediaSource.notifyPaused();
                break;
            case STATE_LOADING:
                Logger.info(TAG, "播放界面进入loading状态");
                // seekToPosition passes STATE_SEEKING here so the buffering indicator shows
                // instead of clearing the control index.
                if (param == STATE_SEEKING) {
                    controls.showBuffering();
                } else {
                    controls.setIndex(-1);
                }
                controls.showLoadingIcon();
                pendingState = STATE_LOADING;
                break;
            case STATE_SEEKING:
                controls.setIndex(-1);
                if (param == playingState) {
                    controls.showSeekForwardIcon();
                } else {
                    controls.showSeekBackwardIcon();
                }
                break;

            // 播放出错，提示重新播放
            case STATE_ERROR:
                if (mediaSource != null && mediaSource.getEpisodeInfo() != null
                        && DeviceUtils.isNotEmpty(currentUrl)) {
                    ApiUrls.reportPlayError(getApplicationContext(), mediaSource.getEpisodeInfo().getMeid(),
                            mediaSource.getEpisodeInfo().getName(),
                            mediaSource.getEpisodeInfo().getSite(), currentUrl, param);
                }
                Logger.info(TAG, "播放界面收到播放失败");
                controls.showError();
                // With the previous state STATE_INFO, no URL was obtained, so the URL-error event
                // is reported and toast 10005 offers another title; from PREPARE or PLAYING the
                // source reloads and the player stops, with the load-failure toast only when there
                // is no retry position; from any other state only the error display is shown.
                if (playState == STATE_INFO) {
                    reportPlayEvent(logUrlError);
                    String tip = "从" + mediaSource.getSourceName() + "加载失败，看看别的片子吧~";
                    toastView.showMessage(tip, 10005, controls.getView());
                    Logger.info(TAG, "当前状态：INFO");
                } else if (playState == STATE_PREPARE || playState == STATE_PLAYING) {
                    reportPlayEvent(logError);
                    mediaSource.reload();
                    Logger.info(TAG, "当前状态：PLAY");
                    // A positive retry position is handed to mediaSource.seekTo before the player
                    // stops; zero or a negative value leads straight to the failure toast.
                    int retryPosition = mediaSource.getRetryPosition();
                    if (retryPosition > 0) {
                        mediaSource.seekTo(retryPosition);
                        cloudPlayer.stop();
                    } else {
                        cloudPlayer.stop();
                        String tip = "从" + mediaSource.getSourceName() + "加载失败，看看别的片子吧~";
                        toastView.showMessage(tip, 10005, controls.getView());
                    }
                }
                break;
            case STATE_FINISH:
                // Each advance is posted 200 ms later rather than run inline. Example: in segment
                // mode on the last segment of episode 3 of 5, moveToNextSegment returns false and
                // moveToNextEpisode returns true, so MSG_NEXT_EPISODE is sent; when both fail the
                // activity exits to Cloudbox.
                if (mediaSource.getPlayMode() == PLAY_MODE_EPISODE) {
                    if (mediaSource.moveToNextEpisode()) {
                        handler.sendEmptyMessageDelayed(MSG_NEXT_EPISODE, 200);
                    } else {
                        exitToCloud();
                    }
                } else if (PLAY_MODE_SEGMENT == mediaSource.getPlayMode()) {
                    if (mediaSource.moveToNextSegment()) {
                        handler.sendEmptyMessageDelayed(MSG_NEXT_SEGMENT, 200);
                    } else if (mediaSource.moveToNextEpisode()) {
                        handler.sendEmptyMessageDelayed(MSG_NEXT_EPISODE, 200);
                    } else {
                        exitToCloud();
                    }
                }
                break;
            default:
                break;
        }
        Logger.info("libin", "yyyyyyyyyyyyy设置当前状态  " + " id=" + state);
        playState = state;
    }

    /**
     * A width or height of 0 means the video size is not yet known, so the layout is left
     * unchanged; otherwise DeviceUtils scales the size for scaleType and the result goes into the
     * surface's RelativeLayout params, which the cast requires of its parent.
     */
    private void resizeSurface(int scaleType, int width, int height) {
        if (width != 0 && height != 0) {
            ScreenSize targetSize = DeviceUtils.getScaledSize(width, height,
                    scaleType);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView
                    .getLayoutParams();
            params.width = (int) targetSize.width;
            params.height = (int) targetSize.height;
            surfaceView.setLayoutParams(params);
            Logger.info(TAG, "开始变形: " + params.width + " " + params.height);
        }
    }

    /**
     * A negative index keeps the current segment. resetPlayback(true) keeps the head-skip flags so
     * the head hint is not shown again mid-episode. A position above 0 such as 12500.0f starts at
     * 12500 ms; otherwise getSeekPosition(true) returns 0 and the segment starts from its
     * beginning.
     */
    static void playSegmentAt(PlayerActivity activity, float position, int index) {
        if (activity.mediaSource != null && index >= 0) {
            activity.mediaSource.setSegmentIndex(index);
        }
        Logger.info(TAG, "onCloudBoxComplete 开始播放下一部分!!!!!!");
        activity.cloudPlayer.stop();
        activity.resetPlayback(true);
        activity.currentUrl = activity.mediaSource.getPlayUrl();
        activity.controls.updateEpisodes(activity.mediaSource.getEpisodeNo(),
                activity.mediaSource.getTotalEpisodes());
        if (position > 0f) {
            activity.cloudPlayer.play(activity.currentUrl, (int) position,
                    activity.mediaSource.getHeaders());
        } else {
            activity.cloudPlayer.play(activity.currentUrl, activity.getSeekPosition(true),
                    activity.mediaSource.getHeaders());
        }
    }

    /**
     * Uses the two-argument setState, so the call runs even when state equals the current state.
     */
    static void applyState(PlayerActivity activity, int state, int param) {
        activity.setState(state, param);
    }

    /**
     * shouldPlay true, used between segments, keeps skipHeadDone and skipHeadEnabled; false
     * re-arms the head hint for a new play. Either way the URL is cleared and the state moves to
     * STATE_PREPARE, which shows the play info unless already there.
     */
    private void resetPlayback(boolean shouldPlay) {
        // skipTailDone starts true when skipping is disabled, so the automatic tail finish in
        // onProgress never fires then.
        skipTailDone = !DefinitionUtils.isSkipEnabled();
        if (!shouldPlay) {
            skipHeadDone = false;
            skipHeadEnabled = true;
        }
        pendingState = STATE_PREPARE;
        currentUrl = null;
        setState(STATE_PREPARE);
    }

    /**
     * Works only while playing, paused, seeking or loading with a positive duration. The first
     * press moves lastPosition by one step and posts MSG_SEEK at once, then a timer repeats the
     * seek task every 100 ms after 500 ms; later presses while it runs only cancel a pending
     * resume and refresh the step. Example: lastPosition 60000 forward sends 70000 with arg2 1.
     * Always returns 0.
     */
    private int seekBy(boolean forward) {
        float duration = getCurrentDuration();
        if ((playState == STATE_PLAYING || playState == STATE_PAUSE
                || playState == STATE_SEEKING || playState == STATE_LOADING) && duration > 0) {
            handler.removeMessages(MSG_RESUME_AFTER_SEEK);
            if (playState != STATE_SEEKING) {
                setState(STATE_SEEKING, forward ? playingState : skipHeadOffset);
            }
            seekStep = seekSeconds * 1000;
            if (!forward) {
                seekStep *= -1;
            }
            // 定时器运行期间不再重复创建
            if (seekTimer == null) {
                lastPosition += seekStep;
                handler.obtainMessage(MSG_SEEK, lastPosition, forward ? 1 : 0)
                        .sendToTarget();
                seekTimer = new Timer();
                seekTimer.schedule(new PlayerSeekTask(this, duration, forward), 500, 100);
            }
        }
        return 0;
    }

    /**
     * Forwards the URL only when info and surface are both ready; onPlayUrlDetermined then sets
     * urlRequested back to true.
     */
    static void applyPlayUrl(PlayerActivity activity, String playUrl) {
        if (activity.videoInfoLoaded && activity.surfaceReady) {
            activity.urlRequested = false;
            activity.onPlayUrlDetermined(playUrl);
        }
    }

    // 获取跳转的位置：历史进度或片头
    private int getSeekPosition(boolean isContinue) {
        // isContinue true always yields 0. Otherwise a positive history position in milliseconds
        // wins and disables the head hint; failing that, head skipping with a positive head length
        // gives its milliseconds, e.g. 45.5 s gives 45500; else 0, with skipHeadEnabled left as it
        // was.
        int pos = 0;
        if (!isContinue) {
            int position = mediaSource.getEpisodeInfo().getHistoryPosition();
            float startPosition = mediaSource.getHeadSeconds();
            if (position > 0) {
                // Resuming from history turns off the head-skip hint in onProgress and allows the
                // resume tip instead.
                skipHeadEnabled = false;
                Logger.debug("libin", "跳转到历史播放的位置：" + position);
                pos = position;
            } else if (DefinitionUtils.isSkipEnabled() && startPosition > 0f) {
                skipHeadEnabled = true;
                Logger.debug("libin", "跳过片头：" + startPosition * 1000);
                pos = (int) (startPosition * 1000);
            }
        }
        return pos;
    }

    /**
     * Pauses the raw media player before seeking so playback does not run on during the seek, then
     * moves to STATE_LOADING with the buffering display. The direct onProgress call refreshes the
     * bar from lastPosition; since playState is no longer SEEKING, that call updates the controls
     * instead of returning early.
     */
    static void seekToPosition(PlayerActivity activity, int position) {
        if (activity.cloudPlayer.mediaPlayer != null) {
            activity.cloudPlayer.mediaPlayer.pause();
            activity.cloudPlayer.seekTo(position);
        }
        activity.setState(STATE_LOADING, STATE_SEEKING);
        activity.onProgress(activity.lastPosition);
        activity.controls.getProgressView().setMode(SeekProgressView.MODE_NORMAL);
    }

    /**
     * With the error toast shown, type 10005 lets only Back and Center through and type 10006
     * drops every key except Back. While settings are open, which is checked only outside that
     * error-toast case, every key goes to the media source.
     */
    private void handleKeyDown(int key) {
        if (playState == STATE_ERROR && toastView.isShown()) {
            if (toastView.getType() == 10005 && key != KEY_BACK && key != KEY_CENTER
                    || toastView.getType() == 10006 && (key == KEY_RIGHT || key != KEY_BACK)) {
                return;
            }
        } else if (mediaSource.inSettings) {
            Logger.info(TAG, "当前是设置状态");
            mediaSource.handleSettingKey(key);
            return;
        }
        switch (key) {
            case KEY_UP:
                controls.increaseVolume();
                break;
            case KEY_DOWN:
                controls.decreaseVolume();
                break;
            case KEY_LEFT:
                // With the head-skipped hint 10001 showing, Left rewinds to 0 to watch the head
                // instead of seeking back.
                if (toastView.isShown() && toastView.getType() == 10001) {
                    setState(STATE_LOADING);
                    cloudPlayer.seekTo(0);
                    toastView.dismiss();
                    break;
                }
                seekBy(false);
                break;
            case KEY_RIGHT:
                // Right answers the visible hint: 10003 cancels the coming automatic tail skip,
                // 10002 jumps to the end of the head, 10004 finishes the episode now; with no such
                // toast it seeks forward.
                if (toastView.isShown()) {
                    if (toastView.getType() == 10003) {
                        toastView.dismiss();
                        skipTailDone = true;
                        break;
                    }
                    if (toastView.getType() == 10002) {
                        toastView.dismiss();
                        setState(STATE_LOADING);
                        cloudPlayer.seekTo((int) (mediaSource.getHeadSeconds() * 1000));
                        break;
                    }
                    if (toastView.getType() == 10004) {
                        toastView.dismiss();
                        setState(STATE_FINISH);
                        break;
                    }
                }
                seekBy(true);
                break;
            case KEY_CENTER:
            case KEY_MENU:
                // With the panel open, Center or Menu only closes it and restarts from the head
                // skip. Otherwise they toggle: pause resumes with a player start, error exits, and
                // playing, loading or preparing pauses once video info is loaded; other states
                // ignore the key.
                if (controls.isPanelShown()) {
                    controls.hidePanel();
                    Message message = new Message();
                    message.what = MSG_RESTART_FROM_SKIP;
                    handler.sendMessage(message);
                    break;
                }
                if (playState != STATE_PLAYING && playState != STATE_LOADING
                        && playState != STATE_PREPARE) {
                    if (playState == STATE_PAUSE) {
                        setState(STATE_PLAYING, 1);
                        break;
                    }
                    if (playState == STATE_ERROR) {
                        exitToCloud();
                    }
                    break;
                }
                if (videoInfoLoaded) {
                    setState(STATE_PAUSE);
                }
                break;
            case KEY_BACK:
                handleBack();
                break;
            default:
                break;
        }
    }

    /**
     * The definition is only logged; the new definition is already selected in the media source,
     * whose URL is read after a full reset that re-arms the head hint.
     */
    static void restartWithDefinition(PlayerActivity activity, int definition) {
        activity.recordPlayEvent();
        activity.playNextPending = false;
        Logger.info(TAG, "onCloudBoxComplete 开始播放第" + definition + "集");
        activity.cloudPlayer.stop();
        activity.resetPlayback(false);
        activity.currentUrl = activity.mediaSource.getPlayUrl();
        activity.startPlayback();
    }

    /**
     * Mirrors the key-down filter for the error toast: with type 10005 only Back passes, and with
     * type 10006 nothing does.
     */
    private void handleKeyUp(int key) {
        if (playState != STATE_ERROR || !toastView.isShown()
                || (toastView.getType() != 10005 || key == KEY_BACK) && toastView.getType() != 10006) {
            switch (key) {
                case KEY_LEFT:
                    // Releasing Left or Right during a seek ends the repeating timer and schedules
                    // the resume after 1 s through restartPlayback.
                    if (playState == STATE_SEEKING) {
                        restartPlayback();
                    }
                    break;
                case KEY_RIGHT:
                    if (playState == STATE_SEEKING) {
                        if (seekTimer != null) {
                            seekTimer.cancel();
                            seekTimer = null;
                        }
                        restartPlayback();
                    }
                    break;
                case KEY_BACK:
                    Logger.info(TAG, "放开：返回");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns -1 for anything unmapped, and callers treat only positive results as handled.
     * Example: KEYCODE_ENTER, KEYCODE_DPAD_CENTER and KEY_CENTER all map to KEY_CENTER (2003).
     */
    private static int mapKeyCode(int keyCode) {
        int keyAction = -1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KEY_BACK:
                keyAction = KEY_BACK;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KEY_UP:
                keyAction = KEY_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KEY_DOWN:
                keyAction = KEY_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KEY_LEFT:
                keyAction = KEY_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KEY_RIGHT:
                keyAction = KEY_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KEY_CENTER:
                keyAction = KEY_CENTER;
                break;
            case KeyEvent.KEYCODE_MENU:
            case KEY_MENU:
                keyAction = KEY_MENU;
                break;
            default:
                break;
        }
        return keyAction;
    }

    /**
     * Only nulls the field without cancelling, and returns null so the caller can assign the
     * result in one expression.
     */
    static Timer clearSeekTimer(PlayerActivity activity) {
        activity.seekTimer = null;
        return null;
    }

    /**
     * 发送播放流程事件.
     * 
     * @param index 根据数组顺序发送对应的event
     */
    private void reportPlayEvent(int index) {
        // Indexes 0, 1 and 4 share the Play_Error action with the video id and name when a source
        // exists, 2 sends Begin-Play, and 3 and 5 send End-Play with no ids; 2 and 3 use the same
        // event name and differ only by action. Any other index sends nothing.
        switch (index) {
            case 0: // 点播loading
            case 1: // Action:Error
            case 4: // URL取不到
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("action", "Play_Error");
                if (mediaSource != null) {
                    params.put("videoId", mediaSource.getVideoId());
                    params.put("videoName", mediaSource.getVideoName());
                }
                StatsHelper.recordEventWithParams(this, logEvents[index], params);
                break;
            case 2: // 点播加载成功---同样Action:开始播放
                HashMap<String, String> parama = new HashMap<String, String>();
                parama.put("action", "Begin-Play");
                if (mediaSource != null) {
                    parama.put("videoId", mediaSource.getVideoId());
                    parama.put("videoName", mediaSource.getVideoName());
                }
                StatsHelper.recordEventWithParams(this, logEvents[index], parama);
                break;
            case 5: // 百度分享次数
            case 3: // 结束
                HashMap<String, String> params2 = new HashMap<String, String>();
                params2.put("action", "End-Play");
                StatsHelper.recordEventWithParams(this, logEvents[index], params2);
                break;
            default:
                break;
        }
    }

    /*
     * 分段视频返回当前实际总时长，单一视频返回播放器总时长
     */
    final float getCurrentDuration() {
        // Milliseconds, like the positions in onProgress; in segment mode the total of all
        // segments is used so the bar covers the whole episode, and with no media source the
        // player's own duration is used.
        return mediaSource != null && mediaSource.getPlayMode() == PLAY_MODE_SEGMENT
                ? mediaSource.getTotalDuration() : cloudPlayer.getDuration();
    }

    /**
     * The episode arrives as MediaItem bytes in the intent extra "url"; a parse failure or a
     * NullPointerException puts the activity in error with ERROR_BAD_INTENT. The media source is
     * built before the fetcher starts, since onVideoInfoLoaded uses it.
     */
    private void loadEpisode() {
        try {
            MediaItem.Builder itemBuilder = MediaItem.newBuilder();
            itemBuilder.mergeFrom(getIntent().getByteArrayExtra("url"));
            MediaItem movieInfo = itemBuilder.build();
            Logger.info(TAG, "电影名称：" + movieInfo.getTitle());
            Logger.info(TAG, "电影总集数：" + movieInfo.getTotalEpisodes());
            Logger.info(TAG, "电影第几集：" + movieInfo.getEpisodeNo());
            String vid = movieInfo.getRelateId();
            if (menuDialog == null || !menuDialog.isContentReady()) {
                menuDialog = new ExitNoticeDialog(this, null, vid, cacheManager);
            }
            EpisodeInfo episodeInfo = new EpisodeInfo(movieInfo);
            mediaSource = new MediaSource(this, episodeInfo, cacheManager);
            String url = mediaBaseUrl + episodeInfo.getMeid();
            // 发起请求
            Logger.info(TAG, "发起请求的url: " + url);
            urlFetcher = new UrlFetcher(url, this);
            urlFetcher.start();
            setState(STATE_INFO);
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            setState(STATE_ERROR, ERROR_BAD_INTENT);
        } catch (NullPointerException e) {
            e.printStackTrace();
            setState(STATE_ERROR, ERROR_BAD_INTENT);
        }
        if (mediaSource == null) {
            // nothing to play: an empty source answers the error screen's keys and the pause
            mediaSource = new MediaSource(this, new EpisodeInfo(MediaItem.getDefaultInstance()), cacheManager);
        }
    }

    /**
     * Same sequence as restartWithDefinition: close the current event, stop, reset with the head
     * hint re-armed, take the new URL and request playback.
     */
    static void playNextEpisode(PlayerActivity activity) {
        Logger.info(TAG, "playNextEpisode()");
        activity.recordPlayEvent();
        activity.playNextPending = false;
        Logger.info(TAG, "onCloudBoxComplete 开始播放下一集");
        activity.cloudPlayer.stop();
        activity.resetPlayback(false);
        activity.currentUrl = activity.mediaSource.getPlayUrl();
        activity.startPlayback();
    }

    /** 开始播放 */
    final void startPlayback() {
        // Requests a url only when info is loaded and the url flag is set; the answer comes back
        // through applyPlayUrl or onPlayUrlDetermined.
        if (videoInfoLoaded && surfaceReady) {
            urlRequested = false;
            mediaSource.requestPlayUrl();
        }
    }

    /**
     * Clearing the index and resetting the controls before setting the episode number gives each
     * new play a fresh panel, and the first tip is shown as toast type 10000.
     */
    final void showPlayInfo() {
        controls.setIndex(-1);
        controls.reset();
        controls.setIndex(mediaSource.getEpisodeNo());
        toastView.showMessage(mediaSource.getFirstTip(), 10000, controls.getView());
    }

    /**
     * Repeats the reset steps inline instead of calling resetPlayback, so the skip flags and tail
     * setting of the current play are kept while the new source's URL is requested.
     */
    static void changeSource(PlayerActivity activity) {
        activity.playNextPending = false;
        Logger.info(TAG, "changeSource");
        Logger.info(TAG, "播放url: " + activity.mediaSource.getPlayUrl());
        activity.recordPlayEvent();
        activity.pendingState = STATE_PREPARE;
        activity.currentUrl = null;
        activity.setState(STATE_PREPARE);
        activity.currentUrl = activity.mediaSource.getPlayUrl();
        activity.startPlayback();
        if (activity.playState != STATE_INFO && activity.playState != STATE_PREPARE) {
            activity.showPlayInfo();
        }
        activity.playState = STATE_PREPARE;
    }

    /**
     * Also updates skipHeadEnabled as a side effect of getSeekPosition.
     */
    static int getStartPosition(PlayerActivity activity) {
        return activity.getSeekPosition(false);
    }

    /**
     * 保存最近观看记录.
     */
    private void saveRecentWatched() {
        // Saves only when a history position is set. The list is rebuilt with this episode's key
        // first, drops other copies of it regardless of case and caps the total at 200 keys.
        // Example: stored [A, B, key] becomes [key, A, B]. A stored list that fails to parse is
        // only printed, and the loop goes on with whatever the builder holds.
        EpisodeInfo episodeInfo = mediaSource.getEpisodeInfo();
        if (episodeInfo.getHistoryPosition() != 0) {
            String key = "recentwatched_" + episodeInfo.getMeid();
            RecentList.Builder oldList = RecentList.newBuilder();
            byte[] bytes = Cocos2dxLocalStorage.getByteItem("recentwatchedlist");
            if (bytes != null) {
                try {
                    oldList.mergeFrom(bytes);
                } catch (InvalidProtocolBufferException e) {
                    e.printStackTrace();
                }
            }
            RecentList.Builder newList = RecentList.newBuilder();
            newList.addKey(key);
            for (String item : oldList.getKeyList()) {
                if (item.equalsIgnoreCase(key)) {
                    continue;
                }
                newList.addKey(item);
                // 最多保留200条
                if (newList.getKeyCount() == 200) {
                    break;
                }
            }
            Logger.info(TAG, "当前一共有：" + newList.getKeyCount());
            newList.setTime(new Date().getTime());
            Cocos2dxLocalStorage.setByteItem("recentwatchedlist", newList.build().toByteArray());
            Cocos2dxLocalStorage.setByteItem(key, episodeInfo.toProto().toByteArray());
            Logger.info("libin", "------------------->保存播放记录<-------------------");
        }
    }

    static ArrayList getHeaders(PlayerActivity activity) {
        return activity.mediaSource.getHeaders();
    }

    /**
     * The resume message is sent 1 s later so a new seek press can remove it through seekBy before
     * playback resumes.
     */
    private void restartPlayback() {
        Logger.info(TAG, "快进放开了，进行快进");
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }

        if (playState == STATE_SEEKING) {
            handler.sendEmptyMessageDelayed(MSG_RESUME_AFTER_SEEK, 1000);
        }
    }

    /**
     * 处理返回按钮逻辑.
     * 
     * @return 始终返回0
     */
    private int handleBack() {
        // Leaves at once when there is no dialog, it is not ready or it is already shown;
        // onKeyDown hides a shown dialog on Back before reaching here. Always returns 0.
        Logger.info(TAG, "按下：返回");
        if (menuDialog == null || !menuDialog.isContentReady() || menuDialog.isShown()) {
            cloudPlayer.stop();
            exitToCloud();
        } else {
            menuDialog.show();
        }
        return 0;
    }

    static void enterPrepareState(PlayerActivity activity) {
        activity.setState(STATE_PREPARE);
    }

    /**
     * 每片播放结束记录播放时间
     * @return 是否更新成功，true为成功
     */
    final boolean recordPlayEvent() {
        // Returns false when no play is open. Example: opened at 1000000 ms and closed at 1045000
        // ms gives a duration of 45 s, and end holds the player position in whole seconds.
        if (currentEvent == null) {
            return false;
        }
        // The duration field holds the start time in milliseconds until this call, which turns it
        // into elapsed seconds; the event is then let go, so it is closed only once per play.
        currentEvent.duration = (System.currentTimeMillis() - currentEvent.duration) / 1000;
        currentEvent.end = cloudPlayer.getCurrentPosition() / 1000;
        playEvents.add(currentEvent);
        currentEvent = null;
        return true;
    }

    /**
     * 上传播放次数
     */
    final void reportPlayTimes() {
        // Reports only when the stored config string contains the meid as a substring; the GET is
        // sent with no callback, so its result is ignored. Example: meid m1 with edition 3 appends
        // ?meid=m1&num=3.
        String meid = mediaSource.getEpisodeInfo().getMeid();
        int num = mediaSource.getEpisodeInfo().getEdition();
        Logger.info("libin", "playTimesUpdate 开始检测上传   meid=" + meid + "    当前级数=" + num);
        String localList = AppPrefs.getInstance(getApplicationContext()).getString("share_play_time_conf");
        if (DeviceUtils.isNotEmpty(localList)) {
            if (localList.contains(meid)) {
                Logger.info("libin", "playTimesUpdate 本地列表数据 存在");
                FinalHttp fb = new FinalHttp();
                String url = ApiUrls.playTimesUrl() + "?meid=" + meid + "&num=" + num;
                Logger.info("libin", "playTimesUpdate   开始上传  url==== " + url);
                fb.get(url, (AjaxCallBack) null);
            } else {
                Logger.info("libin", "playTimesUpdate 本地列表数据 不存在!!!!");
            }
        } else {
            Logger.info("libin", "playTimesUpdate 本地列表数据 为空");
        }
    }

    /**
     * Always returns true.
     */
    static boolean setPlayNextPending(PlayerActivity activity) {
        activity.playNextPending = true;
        return true;
    }

    /**
     * 退出到Cloudbox主界面.
     */
    public final void exitToCloud() {
        // Saves progress and stores the volume as its decimal text before leaving; NO_HISTORY
        // keeps the started Cloudbox screen out of the back stack, and finish ends this activity
        // after the fade transition.
        saveRecentWatched();
        byte[] volume = (controls.getVolume() + "").getBytes();
        Cocos2dxLocalStorage.setByteItem("volume", volume);
        controls.setIndex(-1);
        toastView.dismiss();
        Intent intent = new Intent(PlayerActivity.this, Cloudbox.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);

        // 动画
        overridePendingTransition(ResourceUtil.getAnimId(this, "activity_fade_in"), ResourceUtil
                .getAnimId(this, "activity_fade_out"));
        finish();
    }

    /**
     * A definition change wins over a source change. A new definition is applied 200 ms after
     * stopping, with the definition boxed in obj, or fails into error. A different source URL,
     * compared ignoring case, stops and posts MSG_SOURCE_CHANGED and returns early, skipping the
     * resume and resize below; the same URL falls through.
     */
    @Override
    public void onSettingChanged(Player player, boolean sourceChanged, boolean definitionChanged,
            int definition) {
        Logger.info("libin", "yyyyyyyyyyyyy隐藏setting");
        if (definitionChanged) {
            cloudPlayer.stop();
            if (mediaSource.trySelectDefinition(definition)) {
                Message message = new Message();
                message.what = MSG_DEFINITION_CHANGED;
                message.obj = definition;
                handler.sendMessageDelayed(message, 200);
            } else {
                setState(STATE_ERROR, ERROR_DEFINITION_UNAVAILABLE);
            }
        } else if (sourceChanged) {
            String newUrl = player.getPlayUrl();
            Logger.info("libin", "change source   new url====" + newUrl);
            if (newUrl == null) {
                setState(STATE_ERROR, ERROR_SOURCE_URL_NULL);
            } else if (!newUrl.equalsIgnoreCase(currentUrl)) {
                cloudPlayer.stop();
                handler.sendEmptyMessageDelayed(MSG_SOURCE_CHANGED, 200);
                return;
            }
        }
        // A paused player resumes only if already prepared; otherwise the state goes back to
        // preparing.
        if (playState == STATE_PAUSE) { // 暂停中修改设置后，重新播放
            if (cloudPlayer.isPrepared()) {
                setState(STATE_PLAYING, 1);
            } else {
                setState(STATE_PREPARE);
            }
        }
        // 设置画面
        resizeSurface(mediaSource.getScaleMode(), cloudPlayer.getVideoWidth(), cloudPlayer.getVideoHeight());
    }

    /**
     * Only a definition switch acts here, resizing with the scale type derived from the new
     * definition code; source and subtitle switches change nothing.
     */
    @Override
    public void onSourceSwitched(PlayInfoHolder holder, int type) {
        Logger.info(TAG, "切换的类型: " + type);
        // 清晰度切换后按新类型重新调整画面
        if (type == MediaSource.TYPE_DEFINITION) {
            resizeSurface(DefinitionUtils.definitionToType(holder.getDefinitionCode()),
                    cloudPlayer.getVideoWidth(), cloudPlayer.getVideoHeight());
        } else if (type == MediaSource.TYPE_SOURCE) {
        } else if (type == MediaSource.TYPE_SUBTITLE) {
        }
    }

    /**
     * A result of -1 from applyVideoInfo marks the info unusable. On success the playback is reset
     * with the head hint re-armed, and a missing URL ends in ERROR_PLAY_URL_NULL instead of a
     * request.
     */
    @Override
    public void onVideoInfoLoaded(ProtoVideoInfo videoInfo, boolean succeeded) {
        if (succeeded) {
            if (mediaSource.applyVideoInfo(videoInfo) == -1) {
                setState(STATE_ERROR, ERROR_VIDEO_INFO_INVALID);
                return;
            }
            resetPlayback(false);
            currentUrl = mediaSource.getPlayUrl();
            // videoInfoLoaded is set before startPlayback, which does nothing without it.
            videoInfoLoaded = true;
            Logger.info(TAG, "本机IP：" + DeviceUtils.getLocalIp());
            if (currentUrl != null) {
                startPlayback();
            } else {
                setState(STATE_ERROR, ERROR_PLAY_URL_NULL);
            }
        } else {
            Logger.info(TAG, "获取信息失败");
            setState(STATE_ERROR, ERROR_VIDEO_INFO_FAILED);
        }
    }

    @Override
    public final void onFinish(CloudPlayer player) {
        // Every natural end goes through STATE_FINISH, which picks the next segment, the next
        // episode or exit.
        Logger.debug(TAG, "onFinish(CloudPlayer player)     time = " + player.getCurrentPosition());
        Logger.info(TAG, "收到播放器FINISH的通知");
        setState(STATE_FINISH);
    }

    @Override
    public void onLog(String msg) {
    }

    /**
     * When paused or in settings, the player is held paused and pendingState remembers that it
     * should play; otherwise the one-argument setState enters playing without calling start again.
     */
    @Override
    public void onPrepared() {
        playNextPending = false;
        if (playState == STATE_PAUSE || mediaSource.inSettings) {
            pendingState = STATE_PLAYING;
            cloudPlayer.pause();
        } else {
            setState(STATE_PLAYING);
            controls.hideLoading();
        }
    }

    /**
     * Surface size follows VIDEO_SIZE_CHANGED once both dimensions are non-zero, and
     * DURATION_READY copies the player duration into the episode info.
     */
    @Override
    public void onInfo(int arg1) {
        if (arg1 == CloudPlayer.VIDEO_SIZE_CHANGED) {
            int w = cloudPlayer.getVideoWidth();
            int h = cloudPlayer.getVideoHeight();
            if (w != 0 && h != 0) {
                resizeSurface(mediaSource.getScaleMode(), w, h);
            }
        } else if (arg1 == CloudPlayer.DURATION_READY) {
            mediaSource.getEpisodeInfo().setDuration(cloudPlayer.getDuration());
        }
    }

    @Override
    public void onPlayUrlDetermined(String playUrl) {
        Logger.info(TAG, "onPlayUrlDetermined() playUrl: " + playUrl);
        // The URL is stored before the readiness check, so it is kept even when playback cannot
        // start yet.
        currentUrl = playUrl;
        if (!videoInfoLoaded || !surfaceReady) {
            return;
        }
        urlRequested = true;
        controls.updateEpisodes(mediaSource.getEpisodeNo(), mediaSource.getTotalEpisodes());
        // For site 100 an m3u8 playlist is downloaded first; any other url is played as it is
        // after 200 ms.
        if (mediaSource.getEpisodeInfo().getSite() == 100) {
            // 先请求m3u8再下载m3u8文件
            if (!currentUrl.contains(".m3u8")) {
                handler.sendEmptyMessageDelayed(MSG_PLAY_CURRENT_URL, 200);
            } else {
                FinalHttp fb = new FinalHttp();
                fb.get(currentUrl, new PlayerM3u8Callback(this));
            }
        } else {
            Logger.info(TAG, "mCloudPlayer_.play: " + currentUrl);
            // Starts at the history or head-skip position from getSeekPosition(false) and reports
            // the play count right after play is called.
            cloudPlayer.play(currentUrl, getSeekPosition(false),
                    mediaSource.getHeaders());
            setState(STATE_PREPARE);
            // 播放开始后上传播放次数
            reportPlayTimes();
        }

        // 记录本次播放事件，duration 先存开播时刻
        String meid = mediaSource.getVideoId();
        int num = mediaSource.getEpisodeInfo().getEdition();
        String site = mediaSource.getEpisodeInfo().getSiteName();
        long start = getSeekPosition(false) / 1000;

        currentEvent = new PlayEventBean();
        currentEvent.meid = meid;
        currentEvent.duration = System.currentTimeMillis();
        currentEvent.edition = num;
        currentEvent.site = site;
        currentEvent.start = start;
    }

    @Override
    public void onError() {
        Logger.info(TAG, "收到播放器ERROR的通知");
        String playUrl = mediaSource != null ? mediaSource.getPlayUrl() : "";
        // No refetch is tried when the current or media URL is empty, the current URL contains one
        // fixed host, or a next play is pending; these end in ERROR_NO_REFETCH.
        if (!DeviceUtils.isNotEmpty(currentUrl) || currentUrl.contains("pcs.baidu.com")
                || !DeviceUtils.isNotEmpty(playUrl) || playNextPending) {
            setState(STATE_ERROR, ERROR_NO_REFETCH);
            return;
        }

        String meid = mediaSource.getEpisodeInfo().getMeid();
        int site = mediaSource.getEpisodeInfo().getSite();
        int num = mediaSource.getEpisodeInfo().getEdition();
        String quality = mediaSource.getEpisodeInfo().getQuality();
        // Placeholders are filled by plain text replacement: meid m1, site 3, edition 2 and
        // quality hd turn [meid], [site], [edition] and [quality] into those values.
        String url = ApiUrls.playUrlTemplate().replace("[meid]", meid)
                .replace("[site]", "" + site).replace("[edition]", "" + num)
                .replace("[quality]", quality);
        Logger.info("libin", "重新抓取播放链接 请求url === " + url);
        FinalHttp fb = new FinalHttp();
        // A failure while adding headers, such as reading the MAC address or UUID, is only
        // printed, and the refetch request below is still sent.
        try {
            fb.addHeader("Charset", "UTF-8");
            fb.addHeader("Accept-Encoding", "gzip");
            fb.addHeader("X-Version", Cocos2dxHelper.getAppVersion());
            String uuid = (DeviceUtils.getUuid(Cocos2dxHelper.getWifiMacAddress()));
            Logger.info("libin", "uuid===" + uuid);
            fb.addHeader("X-UUID", uuid);
            fb.addHeader("host", "api.mediahub.example");
        } catch (Exception e) {
            e.printStackTrace();
        }

        fb.get(url, new PlayerRefetchCallback(this));
    }

    @Override
    public void onProgress(int time) {
        float duration = getCurrentDuration();
        // While seeking, the player is paused within 1 s of the end so it does not finish
        // mid-seek, and the bar is left to the seek task.
        if (playState == STATE_SEEKING) {
            if (time >= duration - 1000) {
                cloudPlayer.mediaPlayer.pause();
            }
            return;
        }
        // 分段播放时加上前面各段的时长
        if (time != lastPosition && mediaSource.getPlayMode() == PLAY_MODE_SEGMENT
                && mediaSource.getCurrentSegmentIndex() > 0) {
            time += mediaSource.getSegments().get(mediaSource.getCurrentSegmentIndex() - 1).endTime;
        }
        lastPosition = time;
        if (duration > 0) {
            controls.updateProgress(time, (int) (duration - time), (float) time / duration);
            mediaSource.updatePosition(time);
            // Saves when the whole-second position is a multiple of 5, e.g. 10400 ms gives 10.
            if ((time / 1000) % 5 == 0) {
                saveRecentWatched();
            }
        }
        if (playState == STATE_PLAYING) {
            if (!skipHeadDone) {
                // With a positive head length and the head hint on, the hint says the head was
                // skipped (10001) or offers to skip it (10002), depending on the skip setting;
                // after a history resume the resume tip shows instead.
                if (mediaSource.getHeadSeconds() > 0f && skipHeadEnabled) {
                    if (DefinitionUtils.isSkipEnabled()) {
                        Logger.info(TAG, "通知，已经跳过了片头");
                        toastView.showHint("已经跳过片头,按遥控器 [左键 < ] 可以回看片头", 10001,
                                controls.getView());
                    } else {
                        Logger.info(TAG, "通知，可以跳过片头");
                        toastView.showHint("按 [右键 > ] 可跳过片头", 10002, controls.getView());
                    }
                } else if (mediaSource.getResumeSeconds() > 0f && !skipHeadEnabled) {
                    float resumeTime = cloudPlayer.getCurrentPosition();
                    if (resumeTime > 0f) {
                        controls.showResumeTip();
                        controls.setIndex((int) resumeTime);
                    }
                }

                skipHeadDone = true;
            }
            // 片尾
            float tailTime = mediaSource.getTailSeconds();
            if (tailTime > 0f) {
                if (DefinitionUtils.isSkipEnabled()) {
                    if (tailTime == (time / 1000) + 5) {
                        toastView.showHint("即将跳过片尾,按 [右键 > ] 可以观看片尾", 10003,
                                controls.getView());
                    } else if (tailTime == (time / 1000) && !skipTailDone) {
                        setState(STATE_FINISH);
                    }
                } else {
                    if (tailTime == (time / 1000)) {
                        toastView.showHint("按 [右键 > ] 可跳过片尾", 10004, controls.getView());
                    }
                }
            }
        }
    }

    /**
     * The loading event is reported on every buffering start, but only a playing player switches
     * to loading.
     */
    @Override
    public void onBufferingStart() {
        Logger.info(TAG, "界面收到开始loading，onBufferingStart");
        reportPlayEvent(logLoading);
        if (playState == STATE_PLAYING) {
            setState(STATE_LOADING);
        }
    }

    @Override
    public void onBufferingFinish() {
        Logger.info(TAG, "界面收到开始loading结束的回调，onBufferingFinish");
        // While paused or in settings, a pending play or load becomes a pending play and the
        // player is held paused; outside a seek the state returns to playing.
        if (playState == STATE_PAUSE || mediaSource.inSettings) {
            if (pendingState == STATE_PLAYING || pendingState == STATE_LOADING) {
                pendingState = STATE_PLAYING;
            }
            cloudPlayer.pause();
        } else {
            if (playState != STATE_SEEKING) {
                setState(STATE_PLAYING);
                controls.hideLoading();
            } else {
                Logger.info(TAG, "当前的状态已经在loading了");
            }
        }
    }

    /**
     * Unlike getSeekPosition, history is ignored: it seeks to the end of the head in milliseconds
     * when skipping is on and the head is positive, otherwise to 0.
     */
    public final void restartPlaybackFromSkip() {
        resetPlayback(false);
        float startPosition = mediaSource.getHeadSeconds();
        int seekPosition = 0;
        if (DefinitionUtils.isSkipEnabled() && startPosition > 0f) {
            skipHeadEnabled = true;
            Logger.info(TAG, "跳过片头：" + startPosition * 1000);
            seekPosition = (int) (startPosition * 1000);
        }
        cloudPlayer.seekTo(seekPosition);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(ResourceUtil.getLayoutId(this, "play_activity_layout"));

        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        // The bitmap cache keeps its disk files in the private pic directory and is shared with
        // the controls, dialogs and media source built below.
        cacheManager = FinalBitmap.create(this);
        String basepath = getDir("pic", Context.MODE_PRIVATE).getAbsolutePath();
        Logger.debug("libin", "disc 路径===" + basepath);
        cacheManager.configDiskCachePath(basepath);

        surfaceView = (SurfaceView) findViewById(ResourceUtil.getId(this,
                "playSurfaceView"));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        controls = new PlayerControls(this, cacheManager);
        // A stored page from playMediaInfo gives an exit dialog before the episode loads; a bad or
        // missing entry leaves menuDialog null until loadEpisode.
        byte[] bytes = Cocos2dxLocalStorage.getByteItem("playMediaInfo");
        PageData mediaInfo = null;
        PageData.Builder builder = PageData.newBuilder();
        if (bytes != null) {
            try {
                builder.mergeFrom(bytes);
                mediaInfo = builder.build();
            } catch (InvalidProtocolBufferException e1) {
                e1.printStackTrace();
            }
        }
        if (mediaInfo != null) {
            menuDialog = new ExitNoticeDialog(this, mediaInfo, "", cacheManager);
        }

        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(surfaceCallback);
        // The player is a shared instance; this activity becomes its surface owner and listener,
        // so its callbacks arrive here.
        cloudPlayer = CloudPlayer.getInstance(this);
        cloudPlayer.setSurfaceView(surfaceView);
        cloudPlayer.setListener(this);
        toastView = new ToastView(this,
                ResourceUtil.getId(this, "playToastView"));
        logView = (EditText) findViewById(ResourceUtil.getId(this, "play_log"));
        logView.setAlpha((float) 0.8);
        logView.setEnabled(false);
        logView.setSelected(false);
        logView.setTextSize(30);
        logView.setTextColor(Color.RED);
        logView.setInputType(InputType.TYPE_NULL);
        logView.setVisibility(View.GONE);
        netSpeedTimer = new Timer();
        // The network speed task runs every second after a 1 s delay until onPause cancels it;
        // onRestart starts it again.
        netSpeedTimer.scheduleAtFixedRate(new NetSpeedTask(this), 1000, 1000);
        // Runs last because loading uses the controls, toast, cache and player set up above.
        loadEpisode();
    }

    @Override
    protected void onDestroy() {
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onDestroy");
        if (cacheManager != null) {
            cacheManager.onDestroy();
        }
        // The open event is closed first so the current play is part of the report.
        recordPlayEvent();
        try {
            // Sends one record of type play, with the time in seconds and a data array holding one
            // object per event.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "play");
            jsonObject.put("time", System.currentTimeMillis() / 1000);
            JSONArray array = new JSONArray();
            for (PlayEventBean event : playEvents) {
                JSONObject item = new JSONObject();
                item.put("meid", event.meid);
                item.put("duration", event.duration);
                item.put("start", event.start);
                item.put("end", event.end);
                item.put("site", event.site);
                item.put("edition", event.edition);
                array.put(item);
            }
            jsonObject.put("data", array);
            LogReporter.getInstance(getApplicationContext()).logEvent(4, "",
                    jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The superclass call sits in finally so the activity is torn down even if building or
            // sending the report fails.
            super.onDestroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the dialog is shown, Back only hides it and other keys go to the default handling,
        // bypassing the player keys.
        if (menuDialog != null && menuDialog.isShown()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                menuDialog.hide();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        int keyAction = mapKeyCode(keyCode);
        if (keyAction > 0) {
            handleKeyDown(keyAction);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int keyAction = mapKeyCode(keyCode);
        if (keyAction > 0) {
            handleKeyUp(keyAction);
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onNewIntent");
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsHelper.onPagePause(this);
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onPause");
        // Pausing stops fetching, playback and both timers, saves progress and resets to idle;
        // onRestart starts the net speed timer again and reloads the episode from the start.
        if (urlFetcher != null) {
            urlFetcher.cancel();
        }
        mediaSource.onHostPause();

        cloudPlayer.stop();
        if (netSpeedTimer != null) {
            netSpeedTimer.cancel();
            netSpeedTimer = null;
        }
        if (seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }
        saveRecentWatched();
        reportPlayEvent(logEnd);
        // resetPlayback re-arms the head hint and passes through STATE_PREPARE, then the state is
        // dropped to idle, which changes no UI.
        resetPlayback(false);
        setState(STATE_IDLE);
        controls.saveState();
        toastView.dismiss();
        if (cacheManager != null) {
            cacheManager.onPause();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onRestart");
        netSpeedTimer = new Timer();
        netSpeedTimer.scheduleAtFixedRate(new NetSpeedTask(this), 1000, 1000);
        // A new media source and fetch are built, so a restarted activity plays from a fresh info
        // request.
        loadEpisode();
    }

    @Override
    protected void onResume() {
        ((CloudboxApp) getApplication()).setActivityVisible(this, true);
        super.onResume();
        StatsHelper.onPageResume(this);
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onResume");
        // The shared play URL is cleared on each resume.
        currentPlayUrl = null;
        if (cacheManager != null) {
            cacheManager.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported on every start, including a return from the background.
        reportPlayEvent(logBegin);
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onStart");
    }

    @Override
    protected void onStop() {
        ((CloudboxApp) getApplication()).setActivityVisible(this, false);
        super.onStop();
        Logger.info(TAG, "播放activity++++++++++++++++++++++++++++++++ onStop");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        ScreenSize screen = DeviceUtils.getScreenSize();
        float x = event.getX();
        float y = event.getY();
        // 屏幕按九宫格映射为按键
        int touchKey = -1;
        // The screen is split into thirds: left and right middle cells map to Left and Right, top
        // and bottom middle cells to Up and Down, the centre to Center and the top-left corner to
        // Menu. Example on 1920x1080: x 100, y 500 gives Left; other corners and exact borders map
        // to -1 and are not handled.
        if (x < screen.width / 3 && y > screen.height / 3 && y < screen.height / 3 * 2) {
            touchKey = KEY_LEFT;
        } else if (x > screen.width / 3 * 2 && y > screen.height / 3
                && y < screen.height / 3 * 2) {
            touchKey = KEY_RIGHT;
        } else if (x > screen.width / 3 && x < screen.width / 3 * 2 && y < screen.height / 3) {
            touchKey = KEY_UP;
        } else if (x > screen.width / 3 && x < screen.width / 3 * 2 && y > screen.height / 3 * 2) {
            touchKey = KEY_DOWN;
        } else if (x > screen.width / 3 && x < screen.width / 3 * 2 && y > screen.height / 3
                && y < screen.height / 3 * 2) {
            touchKey = KEY_CENTER;
        } else if (x < screen.width / 3 && y < screen.height / 3) {
            touchKey = KEY_MENU;
        }
        int keyAction = mapKeyCode(touchKey);
        if (keyAction > 0) {
            // Down and up run the key handlers; other actions on a mapped cell, such as moves, are
            // consumed without effect.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                handleKeyDown(keyAction);

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handleKeyUp(keyAction);
            }
            return true;
        }
        return false;
    }

}
