/*
 * Plays one episode full screen by driving a shared CloudPlayer from an integer state: 1 while
 * episode info is fetched, 2 while a stream loads, 4 playing, 5 paused, 6 buffering, 8 seeking, 9
 * finished and 10 failed, set mostly through applyState. Startup parses a MediaItem from the
 * intent, builds a MediaSource and starts a UrlFetcher; onVideoInfoLoaded and onPlayUrlDetermined
 * then start playback once video info and the surface are both ready. Player callbacks and remote
 * keys or screen touches, normalized to one set of action codes, move the state, and delayed work
 * is posted to the Handler as numbered messages that the static helpers at the end serve. Progress
 * is kept in a recent-watched list in local storage, and per-play events are collected and sent as
 * one JSON log when the activity is destroyed.
 */
package cn.tellarel.player;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.tellarel.bean.PlayEventBean;
import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.CloudboxApp;
import cn.tellarel.cloudbox.StatsHelper;
import cn.tellarel.exitnotice.ChangeListener;
import cn.tellarel.exitnotice.DefinitionUtils;
import cn.tellarel.exitnotice.MediaSource;
import cn.tellarel.exitnotice.PlayInfoHolder;
import cn.tellarel.exitnotice.Player;
import cn.tellarel.exitnotice.PlayerUi;
import cn.tellarel.exitnotice.SeekProgressView;
import cn.tellarel.exitnotice.Segment;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.Logger;
import cn.tellarel.common.ScreenSize;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.ProtoVideoInfo;
import cn.tellarel.proto.RecentList;
import cn.tellarel.report.LogReporter;
import cn.tellarel.utils.ApiUrls;
import cn.tellarel.utils.ResourceUtil;
import cn.tellarel.videoinfo.EpisodeInfo;
import cn.tellarel.videoinfo.PlaybackListener;
import cn.tellarel.videoinfo.UrlFetcher;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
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

public class MiPlayerActivity extends BasePlayerActivity implements
		PlaybackListener, ChangeListener, PlayerListener {
	/**
	 * Static, so one value is shared by every instance; onResume sets it back to null each time
	 * this screen comes to the front.
	 */
	public static String pendingUrl;
	/**
	 * initEpisode appends the episode's meid directly to this prefix to form the info request URL.
	 */
	public static String episodeBaseUrl = Cloudbox.SERVER + "media/episodes/";

	/**
	 * Signed seek step in milliseconds set by startSeek: +10000 forward and -10000 backward while
	 * seekLimit is 10.
	 */
	int seekStepMs;
	private AudioManager audioManager;
	CloudPlayer player;
	Timer progressTimer;
	/**
	 * Last position seen by onProgress, in ms across all segments for segmented media; startSeek
	 * moves it by seekStepMs before posting the seek message.
	 */
	int currentPosition;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	MediaSource cloudSession;
	/**
	 * Current screen state id; 0 at start and after onPause. Written at the end of applyState, and
	 * directly by changeSource.
	 */
	int state = 0;

	PlayerUi playerUi;

	/**
	 * State to return to after a pause or the settings overlay; applyState sets it to 2, 4 or 6,
	 * and onBufferingFinish collapses 4 or 6 to 4.
	 */
	int pendingState = 0;

	private UrlFetcher urlRequester;
	String playUrl;
	boolean videoInfoLoaded;
	private PlayEventBean currentEvent;
	private FinalBitmap cacheManager;

	/**
	 * Skips the transition when the id is unchanged, so repeated callbacks such as a buffering
	 * start while already buffering do not replay the UI work; applyState itself always runs.
	 */
	private void setState(int id) {
		if (state != id) {
			applyState(id, 0);
		}
	}

	/**
	 * Runs the UI and player work for the new id, then records the id in state for every id,
	 * including ids with no case such as 0. extra carries a direction, an error reason or a flag
	 * depending on the id.
	 */
	private void applyState(int id, int extra) {
		switch (id) {

		// Buffering: shows the animated progress icon; entered from playing via onBufferingStart
		// and after a seek via finishSeek.
		case 6:
			Logger.debug("boxui.PlayerActivity","播放界面进入loading状态");
			pendingState = 6;
			playerUi.showIcon(ResourceUtil.getDrawableId(this, "mi_progress_animation"),
					true);
			break;
		case 9:
			// When a play finishes, the player first tries the next segment, then the next episode,
			// and leaves only when neither is available.
			if(cloudSession.getPlayMode() == 0){//单段资源
				if(cloudSession.moveToNextEpisode()){
					this.handler.sendEmptyMessageDelayed(1001, 200L);
				}else{
					exitToCloudbox();
				}
			}else if(1 == cloudSession.getPlayMode()){//分段资源
				if(cloudSession.moveToNextSegment()){
					this.handler.sendEmptyMessageDelayed(1004, 200L);
				}else{
					if(cloudSession.moveToNextEpisode()){
						this.handler.sendEmptyMessageDelayed(1001, 200L);
					}else{
						exitToCloudbox();
					}
				}
			}
			break;
		// Failure: extra is the reason code sent with the play URL, e.g. 3 from onError or 6 when
		// the info held no URL. The report is skipped until a session, an episode and a play URL
		// exist.
		case 10:
			Logger.debug("boxui.PlayerActivity","播放界面收到播放失败");
			if(null != cloudSession && null != cloudSession.getEpisodeInfo() && DeviceUtils.isNotEmpty(this.playUrl)){
				//上报播放地址
				ApiUrls.reportPlayError(getApplicationContext(), cloudSession.getEpisodeInfo().getMeid(), cloudSession.getEpisodeInfo().getName() , cloudSession.getEpisodeInfo().getSite(), playUrl, extra);
			}
			// A failure while episode info is still pending (state 1) only shows the error icon
			// and message; there is no retry.
			if (state == 1) {
				recordPlayEvent(4);
				String msg = "从" + cloudSession.getSourceName()
						+ "加载失败，看看别的片子吧~";
				playerUi.showIcon(ResourceUtil.getDrawableId(this,
						"mi_icon_error"), false);
				playerUi.showMessage(msg);
				Logger.debug("boxui.PlayerActivity","当前状态：INFO");
			} else if (state == 2 || state == 4) {// 播放
				recordPlayEvent(1);
				cloudSession.reload();
				Logger.debug("boxui.PlayerActivity","当前状态：PLAY");
				int playPosition = cloudSession.getRetryPosition();
				if(playPosition <= 0){
					player.stop();
					String msg = "从" + cloudSession.getSourceName()
					+ "加载失败，看看别的片子吧~";
					playerUi.showIcon(ResourceUtil.getDrawableId(this,
							"mi_icon_error"), false);
					playerUi.showMessage(msg);
				}else{
					cloudSession.seekTo(playPosition);
					player.stop();
				}
			}
			break;
		// Loading a stream: refreshes title, spinner and tip text from the session.
		case 2:
			updateLoadingUi();
			pendingState = 2;
			break;
		// Playing: extra 1 resumes the player from a pause; extra 0, as passed by setState, leaves
		// the player alone and only hides the overlay.
		case 4:
			pendingState = 4;
			if (extra == 1) {
				player.start();
			}
			playerUi.hideOverlay();
			break;

		// Pause: extra 1, used by the menu key and onBufferingFinish, shows the menu variant of
		// the pause overlay; any other value shows the plain one.
		case 5:
			Logger.debug("boxui.PlayerActivity","进入暂停状态!!!");
			player.pause();
			if (extra == 1) {
				playerUi.showMenuPause();
			} else {
				playerUi.showPause();
			}
			break;
		// Seeking: extra is seekForwardFlag (1) or seekBackwardFlag (0) and picks the arrow shown.
		case 8:
			playerUi.hideOverlay();
			if (extra == seekForwardFlag) {
				playerUi.showSeekForward();
			} else {
				playerUi.showSeekBackward();
			}
			break;
		case 1:
			updateLoadingUi();
			break;
		}
		Logger.debug("playerdev","yyyyyyyyyyyyy设置当前状态   id=" + id);
		// Assigned after the switch so cases can still compare against the previous state, as the
		// failure case does with states 1, 2 and 4.
		state = id;
	}

	/**
	 * Sizes the surface view to the video under the given scale mode; a zero width or height
	 * leaves the layout untouched.
	 */
	private void resizeSurface(int scale, int videoWidth, int videoHeight) {
		if (videoWidth == 0 || videoHeight == 0) {
			return;
		}
		ScreenSize size = DeviceUtils.getScaledSize(videoWidth, videoHeight,
				scale);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) surfaceView
				.getLayoutParams();
		params.width = (int) size.width;
		params.height = (int) size.height;
		surfaceView.setLayoutParams(params);
		Logger.debug("boxui.PlayerActivity","开始变形: " + params.width + " "
				+ params.height);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(ResourceUtil.getLayoutId(this,
				"mi_play_activity"));
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		cacheManager = FinalBitmap.create(this);
		File diskCacheDir = getDir("pic", MODE_PRIVATE);
		String picPath = diskCacheDir.getAbsolutePath();
		Logger.info("playerdev", "disc 路径===" + picPath);
		cacheManager.configDiskCachePath(picPath);
		this.surfaceView = (SurfaceView) findViewById(ResourceUtil.getId(this,
				"playSurfaceView"));
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);
		playerUi = new PlayerUi(this);
		// The player is a shared instance, so this activity's surface and listener are attached to
		// it before any playback request.
		player = CloudPlayer.getInstance(this);
		player.setSurfaceView(surfaceView);
		player.setListener(this);
		uiTimer = new Timer();
		// The UI timer first fires one second after creation and then once every second. onPause
		// cancels it, and onRestart starts it again.
		uiTimer.scheduleAtFixedRate(new MiPlayerTimerTask(this), 1000, 1000);
		// Runs last so that playerUi, the player and cacheManager exist before the session and the
		// info request use them.
		initEpisode();
	}

	private final SurfaceHolder.Callback surfaceCallback = new MiSurfaceCallback(
			this);
	private Timer uiTimer;
	private boolean skipDisabled = false;
	/**
	 * surfaceReady and urlReady gate playback together with videoInfoLoaded; urlReady is cleared
	 * when a URL is requested and set in onPlayUrlDetermined.
	 */
	boolean surfaceReady;
	boolean urlReady;

	/**
	 * Makes the intro or from-beginning notice appear once per play; resetPlayback(false) rearms
	 * it, resetPlayback(true) for a new segment does not.
	 */
	private boolean skipNoticeShown = false;
	private boolean skipIntroPending = true;
	/**
	 * Set by markRestartPending; while true, onError skips the URL refetch and fails at once with
	 * reason 3. Cleared by onPrepared and by each restart helper.
	 */
	boolean restartPending;
	boolean fromBeginShown = false;
	
	/**
	 * Prepares for a new stream: the pending and current state become 2 and the old URL is
	 * dropped. forceFetch true keeps the notice flags, as used when moving to the next segment.
	 */
	private void resetPlayback(boolean forceFetch) {
		// skipDisabled follows each play's skip setting; while set, it blocks the automatic stop at
		// the outro in onProgress.
		skipDisabled = !DefinitionUtils.isSkipEnabled();
		if (!forceFetch) {
			skipNoticeShown = false;
			skipIntroPending = true;
		}
		pendingState = 2;
		playUrl = null;
		setState(2);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onRestart");
		// A new Timer is needed because onPause cancels the old one and a cancelled Timer cannot
		// be scheduled again. initEpisode then re-reads the same intent and builds a new session.
		uiTimer = new Timer();
		uiTimer.scheduleAtFixedRate(new MiPlayerTimerTask(this), 1000, 1000);
		initEpisode();
	}

	@Override
	protected void onStop() {
		((CloudboxApp) this.getApplication()).setActivityVisible(this, false);
		super.onStop();
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onStop");

	}

	/**
	 * Direction flags passed as extra to state 8; seekLimit is the seek step in seconds.
	 */
	private int seekForwardFlag = 1;
	private int seekBackwardFlag = 0;
	private int seekLimit = 10;

	/**
	 * Finished play events, filled by saveCurrentEvent and sent in one report from onDestroy.
	 */
	private ArrayList<PlayEventBean> playEvents = new ArrayList<PlayEventBean>();

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The screen is split into a 3x3 grid: middle-left and middle-right seek, top-middle and
		// bottom-middle change volume, the centre selects and top-left pauses. Other corners and
		// points exactly on a third line map to nothing. On 1920x1080, a touch at (300, 500) is
		// left of 640 and between 360 and 720, so it seeks back.
		ScreenSize ss = DeviceUtils.getScreenSize();

		float x = event.getX();
		float y = event.getY();
		int rs = -1;
		if (x < ss.width / 3.0F && y > ss.height / 3.0F && y < ss.height / 3.0F * 2.0F) {
			rs = 2001;
		} else if (x > ss.width / 3.0F * 2.0F && y > ss.height / 3.0F && y < ss.height / 3.0F * 2.0F) {
			rs = 2002;
		} else if (y < ss.height / 3.0F && x > ss.width / 3.0F && x < ss.width / 3.0F * 2.0F) {
			rs = 1999;
		} else if (y > ss.height / 3.0F * 2.0F && x > ss.width / 3.0F && x < ss.width / 3.0F * 2.0F) {
			rs = 2000;
		} else if (x > ss.width / 3.0F && x < ss.width / 3.0F * 2.0F && y > ss.height / 3.0F
				&& y < ss.height / 3.0F * 2.0F) {
			rs = 2003;
		} else if (x < ss.width / 3.0F && y < ss.height / 3.0F) {
			// 屏幕左上角
			rs = 2004;
		}
		// Touch codes pass through mapKeyCode unchanged, so touches and keys share one handler; -1
		// leaves the event unconsumed.
		rs = mapKeyCode(rs);
		boolean consumed = rs > 0;
		if (consumed) {
			// A press starts the action and a release ends it, matching onKeyDown and onKeyUp;
			// other touch actions are consumed but do nothing.
			if(event.getAction() == MotionEvent.ACTION_DOWN){
				this.handleKeyAction(rs);
			}else if(event.getAction() == MotionEvent.ACTION_UP){
				this.handleKeyRelease(rs);
			}
		}
		return consumed;
	}

	/**
	 * Normalizes hardware key codes and the touch codes to one action code. Back only comes from a
	 * key, since no touch region yields 2005; unmapped codes give -1.
	 */
	private static int mapKeyCode(int code) {
		int rs = -1;
		switch (code) {
		case KeyEvent.KEYCODE_BACK:
		case 2005:
			rs = 2005;
			break;
		case KeyEvent.KEYCODE_MENU:
		case 2004:
			rs = 2004;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
		case 1999:
			rs = 1999;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case 2000:
			rs = 2000;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case 2001:
			rs = 2001;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case 2002:
			rs = 2002;
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case 2003:
			rs = 2003;
			break;
		default:
			break;
		}
		return rs;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int action = mapKeyCode(keyCode);
		boolean consumed = action > 0;
		if (consumed) {
			this.handleKeyAction(action);
		}
		return consumed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		int action = mapKeyCode(keyCode);
		boolean consumed = action > 0;
		if (consumed) {
			this.handleKeyRelease(action);
		}
		return consumed;
	}

	/**
	 * While the settings overlay is open, every action goes to the session instead.
	 */
	private void handleKeyAction(int action) {
		if (cloudSession.inSettings) {
			Logger.debug("boxui.PlayerActivity","当前是设置状态");
			cloudSession.handleSettingKey(action);
		} else {
			switch (action) {
			case 2003:
				handleSelect();
				break;
			case 2001:
				// While the from-beginning notice is up, left does not seek: the queued message
				// 1003 is replaced by one carrying true and sent at once.
				if (fromBeginShown) {
					handler.removeMessages(1003);
					handler.sendMessage(handler.obtainMessage(
							1003, true));
				} else {
					startSeek(false);
				}
				break;
			case 2002:
				startSeek(true);
				break;
			case 2000:
				playerUi.decreaseVolume();
				break;
			case 1999:
				playerUi.increaseVolume();
				break;
			case 2005:
				handleBack();
				break;
			// Ignored until episode info has loaded; the session is notified before the pause
			// overlay is shown.
			case 2004:
				if (videoInfoLoaded) {
					cloudSession.notifyPaused();
					applyState(5, 1);
				}
				break;
			}
		}
	}

	/**
	 * Only a release while seeking (state 8) ends the seek.
	 */
	private void handleKeyRelease(int action) {
		switch (action) {
		case 2001:
			if (state == 8) {
				endSeek();
			}
			break;
		case 2002:
			if (state == 8) {
				if (progressTimer != null) {
					progressTimer.cancel();
					progressTimer = null;
				}
				endSeek();
			}
			break;
		case 2005:
			Logger.debug("boxui.PlayerActivity","放开：返回");
			break;
		default:
			break;
		}
	}

	final boolean saveCurrentEvent() {
		boolean rs = false;
		if (currentEvent != null) {
			// duration holds the start wall-clock time in ms until here; this turns it into
			// elapsed seconds, e.g. 1700000125000 - 1700000005000 = 120000 ms gives 120. The event
			// is then let go, so it is added only once.
			currentEvent.duration = (System.currentTimeMillis() - currentEvent.duration) / 1000;
			// end is the player's own position in seconds, not the segment-adjusted value kept in
			// currentPosition.
			currentEvent.end = player.getCurrentPosition() / 1000;
			playEvents.add(currentEvent);
			currentEvent = null;
			rs = true;
		}
		return rs;
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatsHelper.onPagePause(this);
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onPause");
		// Stops the info fetch and the player, then cancels both timers, saves history while the
		// session still holds the position and logs the end event.
		if (urlRequester != null) {
			this.urlRequester.cancel();
		}
		cloudSession.onHostPause();
		player.stop();
		if (uiTimer != null) {
			uiTimer.cancel();
			uiTimer = null;
		}
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		saveRecentWatched();
		recordPlayEvent(3);
		// resetPlayback sets state 2 and runs its loading UI; setState(0) then leaves the screen
		// in state 0 for onRestart.
		resetPlayback(false);
		setState(0);
		if(null != cacheManager){cacheManager.onPause();}
	}

	@Override
	protected void onDestroy() {
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onDestroy");
		if(null != cacheManager){cacheManager.onDestroy();}
		// An event still open is closed first so its time counts. The report is {type: play, time:
		// seconds, data: [events]} sent as LogReporter kind 4; an exception is only printed, so
		// super.onDestroy still runs.
		saveCurrentEvent();
		try {
			JSONObject json = new JSONObject();
			json.put("type", "play");
			json.put("time", System.currentTimeMillis() / 1000);
			JSONArray jsa = new JSONArray();
			for (PlayEventBean event : playEvents) {
				JSONObject js = new JSONObject();
				js.put("meid", event.meid);
				js.put("duration", event.duration);
				js.put("start", event.start);
				js.put("end", event.end);
				js.put("site", event.site);
				js.put("edition", event.edition);
				jsa.put(js);
			}
			json.put("data", jsa);
			LogReporter.getInstance(getApplicationContext()).logEvent(4, "",
					json.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onNewIntent");
	}

	@Override
	protected void onStart() {
		super.onStart();
		recordPlayEvent(2);
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onStart");
	}

	@Override
	protected void onResume() {
		((CloudboxApp) this.getApplication()).setActivityVisible(this, true);
		super.onResume();
		StatsHelper.onPageResume(this);
		Logger.debug("boxui.PlayerActivity","播放activity++++++++++++++++++++++++++++++++ onResume");
		pendingUrl = null;
		if(null != cacheManager){cacheManager.onResume();}
	}

	/**
	 * All delayed work below, codes 999 to 1008, is posted to this handler.
	 */
	Handler handler = new MiPlayerHandler(this);
	private final int codeZero = 0;
	private final int codeOne = 1;
	private final int codeTwo = 2;
	private final int codeThree = 3;
	private final int codeFour = 4;
	private final int codeFive = 5;
	/**
	 * Indexed by recordPlayEvent's code: 0 buffering, 1 a playback error, 2 and 3 start and end, 4
	 * a failure before playback, 5 the share event.
	 */
	private String[] playEventNames = new String[] { "play_loading",
			"play_error", "play_event", "play_event", "play_get_video_info_error", "play_baidushare"};

	/**
	 * Sends a named stats event: 2 from onStart, 3 from onPause, 5 with an End-Play action, and 0,
	 * 1 or 4 as Play_Error with video id and name when a session exists. Other codes are ignored.
	 */
	private void recordPlayEvent(int code) {
		switch (code) {
		case 2:
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("action", "Begin-Play");
			if(null != cloudSession){
				map.put("videoId", cloudSession.getVideoId());
				map.put("videoName", cloudSession.getVideoName());
			}
			StatsHelper.recordEventWithParams(this,
					playEventNames[codeTwo], map);
			break;
		case 3:
			HashMap<String, String> endMap = new HashMap<String, String>();
			endMap.put("action", "End-Play");
			StatsHelper.recordEventWithParams(this,
					playEventNames[codeThree], endMap);
			break;
		case 5:
			HashMap<String, String> shareMap = new HashMap<String, String>();
			shareMap.put("action", "End-Play");
			StatsHelper.recordEventWithParams(this,
					playEventNames[codeFive], shareMap);
			break;
		case 0:
		case 1:
		case 4:
			HashMap<String, String> errorMap = new HashMap<String, String>();
			errorMap.put("action", "Play_Error");
			if(null != cloudSession){
				errorMap.put("videoId", cloudSession.getVideoId());
				errorMap.put("videoName", cloudSession.getVideoName());
			}
			StatsHelper.recordEventWithParams(this,
					playEventNames[code], errorMap);
			break;
		default:
			break;
		}
	}

	/**
	 * Segmented media (mode 1) takes the session's total across segments, any other mode the
	 * player's duration for the current stream; both are in ms, as compared with positions in
	 * onProgress.
	 */
	final float getTotalDuration() {
		return this.cloudSession != null && this.cloudSession.getPlayMode() == 1 ? cloudSession
				.getTotalDuration() : player.getDuration();
	}

	/**
	 * Parses the episode from the intent's "url" byte extra, builds a fresh session and starts the
	 * info request to episodeBaseUrl + meid; state 1 marks the pending info.
	 */
	private void initEpisode() {
		try {
			MediaItem.Builder builder = MediaItem.newBuilder();
			// A missing "url" extra or unparsable bytes end in state 10 with reason 2, which stays.
			builder.mergeFrom(this.getIntent().getByteArrayExtra("url"));
			MediaItem ep = builder.build();
			Logger.debug("boxui.PlayerActivity","电影名称：" + ep.getTitle());
			Logger.debug("boxui.PlayerActivity","电影第几集：" + ep.getEpisodeNo());
			EpisodeInfo info = new EpisodeInfo(ep);
			cloudSession = new MediaSource(this, info, cacheManager);
			String requestUrl = MiPlayerActivity.episodeBaseUrl + info.getMeid();
			Logger.debug("boxui.PlayerActivity","发起请求的url: " + requestUrl);
			urlRequester = new UrlFetcher(requestUrl, this);
			urlRequester.start();
			setState(1);
		} catch (InvalidProtocolBufferException e) {
			e.printStackTrace();
			this.applyState(10, 2);
		} catch (NullPointerException e) {
			e.printStackTrace();
			this.applyState(10, 2);
		}
		// On onRestart a failed parse leaves the previous session in place, so this only fills a
		// null session on first creation.
		if (cloudSession == null) {
			// nothing to play: an empty session answers the error screen's keys and the pause
			cloudSession = new MediaSource(this, new EpisodeInfo(MediaItem.getDefaultInstance()), cacheManager);
		}
	}

	/**
	 * Shared by states 1 and 2: title, spinner and the session's first tip.
	 */
	private void updateLoadingUi() {
		playerUi.setTitle(cloudSession.getEpisodeInfo().getName());
		playerUi.showIcon(ResourceUtil.getDrawableId(
				MiPlayerActivity.this, "mi_progress_animation"), true);
		playerUi.showMessage(this.cloudSession.getFirstTip());
	}

	/**
	 * Needs both the info and the surface; urlReady stays false until onPlayUrlDetermined sets it
	 * again.
	 */
	final void requestPlayUrl() {
		if (videoInfoLoaded && surfaceReady) {
			urlReady = false;
			cloudSession.requestPlayUrl();
		}
	}

	/**
	 * History is saved before leaving; NO_HISTORY keeps the launched screen off the back stack
	 * once left, and finish removes this screen.
	 */
	private void exitToCloudbox() {
		saveRecentWatched();
		playerUi.dismiss();
		Intent intent = new Intent(this, Cloudbox.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		overridePendingTransition(
				ResourceUtil.getAnimId(this, "activity_fade_in"),
				ResourceUtil.getAnimId(this, "activity_fade_out"));
		finish();
	}

	/**
	 * Runs only once the episode has a non-zero history position.
	 */
	private void saveRecentWatched() {
		EpisodeInfo info = cloudSession.getEpisodeInfo();
		if (info.getHistoryPosition() != 0) {
			String key = "recentwatched_" + info.getMeid();
			RecentList.Builder l = RecentList.newBuilder();
			byte[] data = Cocos2dxLocalStorage.getByteItem("recentwatchedlist");
			if (data != null) {
				try {
					l.mergeFrom(data);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			// 新的列表以当前影片开头，最多保留200条
			RecentList.Builder al = RecentList.newBuilder();
			al.addKey(key);
			// Stored [b, KEY, c] with key KEY gives [KEY, b, c]; the match ignores case, and
			// copying stops once the list holds 200 keys including the new one.
			for (String itemKey : l.getKeyList()) {
				if (itemKey.equalsIgnoreCase(key)) {
					continue;
				}
				al.addKey(itemKey);
				if (al.getKeyCount() == 200) {
					break;
				}
			}

			Logger.debug("boxui.PlayerActivity","当前一共有：" + al.getKeyCount());
			// The list is stamped with the save time in ms, then both the list and this episode's
			// record under its own key are written.
			al.setTime(new Date().getTime());

			Cocos2dxLocalStorage.setByteItem("recentwatchedlist",
					al.build().toByteArray());
			MediaItem item = info.toProto();
			Cocos2dxLocalStorage.setByteItem(key, item.toByteArray());
			Logger.info("playerdev","------------------->保存播放记录<-------------------recordLength=" + item.getRecordLength());
		}
	}

	/**
	 * Stops the repeating seek steps and, if still seeking, posts 999 after one second; a new seek
	 * press in that second removes it in startSeek.
	 */
	private void endSeek() {
		Logger.debug("boxui.PlayerActivity","快进放开了，进行快进");
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
		if (state == 8) {
			handler.sendEmptyMessageDelayed(999, 1000);
		}

	}

	/**
	 * Playing or buffering pauses once info is loaded, paused resumes the player, and the error
	 * screen leaves.
	 */
	private void handleSelect() {
		if (state == 4 || state == 6) {
			if (videoInfoLoaded) {
				setState(5);
			}
		} else if (state == 5) {
			applyState(4, 1);
		} else if (state == 10) {
			exitToCloudbox();
		}
	}

	/**
	 * Stops the player and leaves in any state outside the settings overlay.
	 */
	private int handleBack() {
		Logger.debug("boxui.PlayerActivity","按下：返回");
		player.stop();
		exitToCloudbox();
		return 0;
	}

	/**
	 * Reports a play only for episodes whose meid appears in the stored share_play_time_conf
	 * string. Meid m1 and edition 3 give playTimesUrl + "?meid=m1&num=3"; the GET has no callback,
	 * so its result is ignored.
	 */
	final void reportPlayTimes() {
		String meid = this.cloudSession.getEpisodeInfo().getMeid();
		int edition = this.cloudSession.getEpisodeInfo().getEdition();
		Logger.debug("playerdev", "playTimesUpdate 开始检测上传   meid=" + meid + "    当前级数=" + edition);
		
		//判断本地列表是否存在该数据
		String ids = AppPrefs.getInstance(this.getApplicationContext())
				.getString("share_play_time_conf");
		if(DeviceUtils.isNotEmpty(ids)){
			if(ids.contains(meid)){
				Logger.debug("playerdev", "playTimesUpdate 本地列表数据 存在");
				StringBuilder sb = new StringBuilder();
				FinalHttp finalhttp = new FinalHttp();
				sb.append(ApiUrls.playTimesUrl())
				.append("?meid=").append(meid).append("&num=").append(edition);
				String url = sb.toString();
				Logger.debug("playerdev", "playTimesUpdate   开始上传  url==== " + url);
				finalhttp.get(url, (AjaxCallBack) null);
			}else{
				Logger.debug("playerdev", "playTimesUpdate 本地列表数据 不存在!!!!");
			}
		}else{
			Logger.debug("playerdev", "playTimesUpdate 本地列表数据 为空");
		}
	}

	/**
	 * Resets state and seeks to 0, or to the intro end when skipping is on, e.g. 90.5 s gives
	 * 90500 ms.
	 */
	public final void startPlayback() {
		resetPlayback(false);
		int startTime = 0;
		float introDuration = cloudSession.getHeadSeconds();
		if (DefinitionUtils.isSkipEnabled() && introDuration > 0) {
			skipIntroPending = true;
			Logger.debug("boxui.PlayerActivity","跳过片头：" + introDuration
					* 1000);
			startTime = (int) (introDuration * 1000);
		}
		player.seekTo(startTime);
	}

	/**
	 * A definition change takes priority over a source change; both stop the player and continue
	 * through a message after 200 ms, and a failed definition or a null source URL ends in state
	 * 10 with reason 8 or 9.
	 */
	@Override
	public final void onSettingChanged(Player source, boolean sourceChanged,
			boolean definitionChanged, int definition) {
		Logger.debug("playerdev","yyyyyyyyyyyyy隐藏setting");
		if (definitionChanged) {
			this.player.stop();
			if (cloudSession.trySelectDefinition(definition)) {
				handler.sendMessageDelayed(
						handler.obtainMessage(
								1006,
								definition), 200);
			} else {
				applyState(10, 8);
			}
		} else if (sourceChanged) {
			String url = source.getPlayUrl();
			Logger.debug("playerdev", "change source   new url====" + url);
			if (url == null) {
				applyState(10, 9);
			} else if (url.equalsIgnoreCase(this.playUrl)) {
			} else {
				this.player.stop();
				handler.sendEmptyMessageDelayed(
						1007, 200L);
				// Returns early, skipping the resume and resize below.
				return;
			}
		}
		// If paused, play resumes and the overlay hides; the surface is then resized for the
		// session's scale mode.
		if (state == 5) {
			applyState(4, 1);
		}
		int scale = this.cloudSession.getScaleMode();
		resizeSurface(scale, this.player.getVideoWidth(), this.player.getVideoHeight());
	}

	@Override
	public final void onSourceSwitched(final PlayInfoHolder holder,
			final int type) {
		Logger.debug("boxui.PlayerActivity","切换的类型: " + type);
		// Only definition switches resize, with the scale mode taken from the definition code
		// rather than the session.
		if (type == MediaSource.TYPE_DEFINITION) {
			int scale = DefinitionUtils.definitionToType(holder
					.getDefinitionCode());
			resizeSurface(scale, this.player.getVideoWidth(),
					this.player.getVideoHeight());
		}
	}

	/**
	 * applyVideoInfo returning -1 gives reason 5, a missing play URL reason 6 and a failed request
	 * reason 7. videoInfoLoaded is set before requestPlayUrl so its check can pass.
	 */
	@Override
	public final void onVideoInfoLoaded(ProtoVideoInfo info, boolean success) {
		if (success) {
			int rs = cloudSession.applyVideoInfo(info);
			if (rs == -1) {
				// 调用接口失败，通知播放器ERROR
				this.applyState(10, 5);
				return;
			}
			this.resetPlayback(false);
			playUrl = cloudSession.getPlayUrl();
			videoInfoLoaded = true;
			Logger.debug("boxui.PlayerActivity","本机IP：" + DeviceUtils.getLocalIp());
			if (playUrl != null) {
				requestPlayUrl();
			} else {
				// 获取视频播放信息失败，或者返回的地址为空
				this.applyState(10, 6);
			}
		} else {
			Logger.debug("boxui.PlayerActivity","获取信息失败");
			this.applyState(10, 7);
		}
	}

	/**
	 * When fromBeginning is true, the start position is always 0. Otherwise a saved history position takes
	 * priority over skipping the intro. For example, an intro of 90.5 s gives 90500 ms.
	 */
	private int getStartPosition(boolean fromBeginning) {
		int rs = 0;
		if (!fromBeginning) {
			int historyPosition = this.cloudSession.getEpisodeInfo().getHistoryPosition();
			float introDuration = this.cloudSession.getHeadSeconds();
			// A history position wins and clears skipIntroPending, so onProgress offers the
			// from-beginning notice rather than the intro one.
			if (historyPosition > 0) {
				skipIntroPending = false;
				Logger.debug("boxui.PlayerActivity","跳转到历史播放的位置：" + historyPosition);
				rs = historyPosition;
			} else if (DefinitionUtils.isSkipEnabled() && introDuration > 0.0F) {
				skipIntroPending = true;
				Logger.debug("boxui.PlayerActivity","跳过片头：" + introDuration * 1000.0F);
				rs = (int) (introDuration * 1000.0F);
			}
		}
		return rs;
	}

	@Override
	public final void onFinish(CloudPlayer player) {
		Logger.debug("boxui.PlayerActivity","收到播放器FINISH的通知");
		this.setState(9);
	}

	@Override
	public final void onLog(String message) {
		Logger.debug("playerdev", message);
	}

	/**
	 * If paused or in settings when the stream is ready, it stays paused and pendingState records
	 * that it was ready to play.
	 */
	@Override
	public final void onPrepared() {
		this.restartPending = false;
		if (state != 5 && !cloudSession.inSettings) {
			this.setState(4);
		} else {
			this.pendingState = 4;
			this.player.pause();
		}
	}

	/**
	 * A size change resizes only for a non-zero size; duration readiness copies the player's
	 * duration into the episode info.
	 */
	@Override
	public final void onInfo(int type) {
		if (type == CloudPlayer.VIDEO_SIZE_CHANGED) {
			int videoWidth = this.player.getVideoWidth();
			int videoHeight = this.player.getVideoHeight();
			if(videoWidth != 0 && videoHeight != 0){
				this.resizeSurface(this.cloudSession.getScaleMode(),
						videoWidth, videoHeight);
			}
		} else if (type == CloudPlayer.DURATION_READY) {
			this.cloudSession.getEpisodeInfo().setDuration(this.player.getDuration());
		} 
	}

	/**
	 * Site 100 is handled apart: a URL without .m3u8 posts 1008 after 200 ms, while an m3u8 one is
	 * downloaded first and handed to MiM3u8Callback. Any other site plays at once from
	 * getStartPosition and reports the play.
	 */
	@Override
	public final void onPlayUrlDetermined(String url) {
		Logger.debug("boxui.PlayerActivity","onPlayUrlDetermined() playUrl: " + url);
		this.playUrl = url;
		if (this.videoInfoLoaded && this.surfaceReady) {
			this.urlReady = true;
			playerUi.setTitle(cloudSession.getVideoName(),
					cloudSession.getSourceName());
			if(cloudSession.getEpisodeInfo().getSite() == 100){
				if(!this.playUrl.contains(".m3u8")){
					this.handler.sendEmptyMessageDelayed(1008, 200);
				}else{
					// 先请求m3u8文件，再决定播放地址
					FinalHttp finalhttp = new FinalHttp();
					finalhttp.get(this.playUrl, new MiM3u8Callback(this));
				}
			}else{
				player.play(this.playUrl, getStartPosition(false), cloudSession.getHeaders());
				this.setState(2);
				reportPlayTimes();
			}

			// 播放记录信息
			String meid = cloudSession.getVideoId();
			int edition = cloudSession.getEpisodeInfo().getEdition();
			String site = this.cloudSession.getEpisodeInfo().getSiteName();
			// getStartPosition runs again here for the event in seconds, so history 125500 ms
			// records start 125; its flag changes repeat with the same result.
			long start = getStartPosition(false) / 1000;

			// duration holds the start time in ms until saveCurrentEvent converts it; a new event
			// replaces one not yet saved.
			currentEvent = new PlayEventBean();
			currentEvent.meid = meid;
			currentEvent.duration = System.currentTimeMillis();
			currentEvent.edition = edition;
			currentEvent.site = site;
			currentEvent.start = start;
		}
	}


	/**
	 * A player error triggers one refetch of the play URL unless the current or session URL is
	 * empty, the URL is on the excluded host, or a restart is pending; each of those ends in
	 * reason 3.
	 */
	@Override
	public final void onError() {
		Logger.debug("boxui.PlayerActivity","收到播放器ERROR的通知");
		String newestUrl = this.cloudSession != null ? this.cloudSession
				.getPlayUrl() : "";
		if (DeviceUtils.isNotEmpty(this.playUrl) && !this.playUrl.contains("pcs.baidu.com")
				&& DeviceUtils.isNotEmpty(newestUrl) && !this.restartPending) {
			// 尝试更新播放地址
			String meid = cloudSession.getEpisodeInfo().getMeid();
			int site = cloudSession.getEpisodeInfo().getSite();
			int edition = cloudSession.getEpisodeInfo().getEdition();
			String quality = cloudSession.getEpisodeInfo().getQuality();
			// The template's [meid], [site], [edition] and [quality] placeholders are filled in;
			// numbers become their decimal text, e.g. site 3 becomes "3".
			String url = ApiUrls.playUrlTemplate().replace("[meid]", meid)
					.replace("[site]", "" + site).replace("[edition]", "" + edition)
					.replace("[quality]", quality);
			Logger.debug("playerdev", "重新抓取播放链接 请求url === " + url);
			FinalHttp finalHttp = new FinalHttp();
			try {
				finalHttp.addHeader("Charset", "UTF-8");
				finalHttp.addHeader("Accept-Encoding", "gzip");
				finalHttp.addHeader("X-Version", Cocos2dxHelper.getAppVersion());
				String uuid = DeviceUtils.getUuid(Cocos2dxHelper.getWifiMacAddress());
				Logger.debug("playerdev","uuid==="+uuid);
				finalHttp.addHeader("X-UUID", uuid);
				finalHttp.addHeader("host","api.videobox.example");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// MiRefetchCallback receives the response; header errors are only printed and the
			// request is still sent.
			finalHttp.get(url,
					new MiRefetchCallback(this));
		} else {
			applyState(10, 3);
		}
	}

	@Override
	public final void onProgress(int currentPositionMs) {
		final float totalDuration = this.getTotalDuration();
		// While seeking, playback pauses once within one second of the end, e.g. a total of 600000
		// ms pauses at 599000 ms or later.
		if (state == 8) {
			if (currentPositionMs >= totalDuration - 1000) {
				player.mediaPlayer.pause();
			}

		} else {
			// Offsets positions by the previous segment's endTime, e.g. 5000 ms into the second
			// segment after one ending at 300000 gives 305000. A raw position equal to the stored
			// one is not offset.
			if (currentPositionMs != this.currentPosition
					&& cloudSession.getPlayMode() == 1) {
				if (cloudSession.getCurrentSegmentIndex() > 0) {
					// 分段资源的位置要加上之前各段的时长
					currentPositionMs += cloudSession
							.getSegments()
							.get(cloudSession.getCurrentSegmentIndex() - 1).endTime;
				}
			}
			this.currentPosition = currentPositionMs;
			if (totalDuration > 0) {
				// The UI gets position, remaining time and fraction, e.g. 150000 of 600000 ms
				// gives 450000 remaining and 0.25.
				playerUi.updateProgress(currentPositionMs,
						(int) (totalDuration - currentPositionMs),
						currentPositionMs / totalDuration);
				cloudSession.updatePosition(currentPositionMs);
				// Progress is persisted when the whole-second value is a multiple of 5, e.g. 25000
				// to 25999 ms all give 25. Since onProgress can run several times within that second,
				// the save may happen more than once per 5-second mark.
				if (currentPositionMs / 1000 % 5 == 0) {
					saveRecentWatched();
				}
			}
			if (state == 4) {
				// 跳过片头通知
				if (!skipNoticeShown) {
					if (cloudSession.getHeadSeconds() > 0 && skipIntroPending) {
						if (DefinitionUtils.isSkipEnabled()) {
							Logger.debug("boxui.PlayerActivity","通知，已经跳过了片头");
						} else {
							Logger.debug("boxui.PlayerActivity","通知，可以跳过片头");
						}
					} else if (cloudSession.getResumeSeconds() > 0 && !skipIntroPending) {
						if (player.getCurrentPosition() > 0) {
							ImageView iv = new ImageView(this);
							iv.setImageResource(ResourceUtil.getDrawableId(
									MiPlayerActivity.this, "from_begin"));
							Toast t = new Toast(this);
							t.setView(iv);
							t.setDuration(Toast.LENGTH_LONG);
							t.show();
							fromBeginShown = true;
							handler.removeMessages(1003);
							// The hide message (1003 with false) fires after 5 s; until then left
							// sends 1003 with true instead of seeking.
							handler.sendMessageDelayed(handler.obtainMessage(1003, false), 5000);
						}
					}
					skipNoticeShown = true;
				}
				// outro is in seconds and compared with whole seconds of position, e.g. 1320400 ms
				// gives 1320.
				float outro = cloudSession.getTailSeconds();
				int seconds = currentPositionMs / 1000;
				if (outro > 0 && DefinitionUtils.isSkipEnabled()) {
					// The intro-skip path stops playback only when the current second equals the
					// outro time exactly and skipping is not disabled; any other second falls through to
					// the empty branch and nothing happens.
					if (outro == seconds + 5 || outro != seconds
							|| skipDisabled) {
					} else {
						setState(9);
					}
				}
			}
		}
	}

	/**
	 * Every buffering start is logged as event 0, but the state moves to buffering only from
	 * playing.
	 */
	@Override
	public final void onBufferingStart() {
		Logger.debug("boxui.PlayerActivity","界面收到开始loading，onBufferingStart");
		recordPlayEvent(0);
		if (state == 4) {
			this.setState(6);
		}
	}

	@Override
	public final void onBufferingFinish() {
		Logger.debug("boxui.PlayerActivity","界面收到开始loading结束的回调，onBufferingFinish");
		// Paused or in settings: the screen stays paused with the menu overlay and a pending play
		// or buffering state becomes play. Seeking keeps its state; anything else plays and hides
		// the spinner.
		if (state == 5 || cloudSession.inSettings) {
			if (pendingState == 4
					|| pendingState == 6) {
				pendingState = 4;
			}
			applyState(5, 1);
		} else if (state == 8) {
			Logger.debug("boxui.PlayerActivity","当前的状态已经在loading了");
		} else {
			this.setState(4);
			this.playerUi.hideLoading();
		}
	}

	/**
	 * Acts in playing, paused, seeking or buffering states with a known duration.
	 */
	private int startSeek(boolean forward) {
		final float total = getTotalDuration();
		if ((state == 4 || state == 5 || state == 8 || state == 6)
				&& total > 0) {
			// Cancels a pending seek finish from endSeek so a new press extends the same seek.
			handler.removeMessages(999);
			if (state != 8) {
				applyState(8, forward ? seekForwardFlag : seekBackwardFlag);
			}
			seekStepMs = seekLimit * 1000;
			if (!forward) {
				seekStepMs *= -1;
			}
			// The first press jumps one step at once through message 1000 with position and
			// direction, e.g. 60000 ms back to 50000, then MiSeekTask repeats after 500 ms every
			// 100 ms; later presses only refresh seekStepMs.
			if (progressTimer == null) {
				currentPosition = currentPosition + seekStepMs;
				handler.obtainMessage(1000, currentPosition, forward ? 1 : 0)
						.sendToTarget();
				progressTimer = new Timer();
				progressTimer.schedule(new MiSeekTask(this, total, forward),
						500, 100);
			}
		}
		return 0;
	}

	// 以下方法供播放辅助类调用

	static void playNextSegment(MiPlayerActivity activity, float position, int segment) {
		// A negative segment keeps the current index; a position of 0 or less starts the segment
		// from 0, since getStartPosition(true) is 0.
		if (activity.cloudSession != null && segment >= 0) {
			activity.cloudSession.setSegmentIndex(segment);
		}
		Logger.debug("boxui.PlayerActivity",
				"onCloudBoxComplete 开始播放下一部分!!!!!!");
		activity.player.stop();
		activity.resetPlayback(true);
		activity.playUrl = activity.cloudSession.getPlayUrl();
		if (position > 0.0F) {
			activity.player.play(activity.playUrl, (int) position, activity.cloudSession.getHeaders());
		} else {
			activity.player.play(activity.playUrl, activity.getStartPosition(true), activity.cloudSession.getHeaders());
		}
	}

	/**
	 * Goes straight to applyState, so an id is applied again even when it is already current.
	 */
	static void changeState(MiPlayerActivity activity, int id, int extra) {
		activity.applyState(id, extra);
	}

	/**
	 * Ignored unless info and surface are both ready; urlReady is cleared before the normal URL
	 * path runs.
	 */
	static void onPlayUrlReady(MiPlayerActivity activity, String url) {
		if (activity.videoInfoLoaded && activity.surfaceReady) {
			activity.urlReady = false;
			activity.onPlayUrlDetermined(url);
		}
	}

	/**
	 * Pauses and seeks the player, enters buffering, refreshes the progress UI from
	 * currentPosition and returns the seek bar to normal mode.
	 */
	static void finishSeek(MiPlayerActivity activity, int position) {
		if (activity.player.mediaPlayer != null) {
			activity.player.mediaPlayer.pause();
			activity.player.seekTo(position);
		}
		activity.applyState(6, 8);
		activity.onProgress(activity.currentPosition);
		activity.playerUi.getSeekView().setMode(SeekProgressView.MODE_NORMAL);
	}

	/**
	 * Closes the current play event, stops and resets, then requests the session's URL for the
	 * chosen definition.
	 */
	static void restartWithDefinition(MiPlayerActivity activity, int definition) {
		activity.restartPending = false;
		activity.saveCurrentEvent();
		Logger.debug("boxui.PlayerActivity", "onCloudBoxComplete 开始播放第" + definition + "集");
		activity.player.stop();
		activity.resetPlayback(false);
		activity.playUrl = activity.cloudSession.getPlayUrl();
		activity.requestPlayUrl();
	}

	/**
	 * Only drops the reference; the timer is not cancelled here.
	 */
	static Timer clearProgressTimer(MiPlayerActivity activity) {
		activity.progressTimer = null;
		return null;
	}

	/**
	 * Same restart sequence as restartWithDefinition for the session's current episode, which
	 * state 9 advances before posting 1001.
	 */
	static void playNextEpisode(MiPlayerActivity activity) {
		Logger.debug("boxui.PlayerActivity", "playNextEpisode()");
		activity.restartPending = false;
		activity.saveCurrentEvent();
		Logger.debug("boxui.PlayerActivity", "onCloudBoxComplete 开始播放下一集");
		activity.player.stop();
		activity.resetPlayback(false);
		activity.playUrl = activity.cloudSession.getPlayUrl();
		activity.requestPlayUrl();
	}

	/**
	 * Clears the notice flag so left seeks again.
	 */
	static boolean hideFromBeginNotice(MiPlayerActivity activity) {
		activity.fromBeginShown = false;
		return false;
	}

	/**
	 * Repeats resetPlayback's state steps without touching the skip and notice flags, then
	 * requests the session's new URL; state is set to 2 last, whatever the request set.
	 */
	static void changeSource(MiPlayerActivity activity) {
		activity.restartPending = false;
		activity.saveCurrentEvent();
		Logger.debug("boxui.PlayerActivity", "changeSource");
		Logger.debug("boxui.PlayerActivity", "播放url: " + activity.cloudSession.getPlayUrl());
		activity.pendingState = 2;
		activity.playUrl = null;
		activity.setState(2);
		activity.playUrl = activity.cloudSession.getPlayUrl();
		activity.requestPlayUrl();
		activity.state = 2;
	}

	static int getResumeStartPosition(MiPlayerActivity activity) {
		return activity.getStartPosition(false);
	}

	static ArrayList getSessionHeaders(MiPlayerActivity activity) {
		return activity.cloudSession.getHeaders();
	}

	static void showLoadingState(MiPlayerActivity activity) {
		activity.setState(2);
	}

	/**
	 * Makes the next onError fail directly with reason 3 instead of refetching.
	 */
	static boolean markRestartPending(MiPlayerActivity activity) {
		activity.restartPending = true;
		return true;
	}

}
