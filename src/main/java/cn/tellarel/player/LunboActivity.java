/*
 * Full-screen player that asks the server for short-video data, handled by PlayInfoCallback, and
 * plays the entries of episodes one after another on a SurfaceView through the shared CloudPlayer.
 * At the end of the list it wraps or finishes, depending on the intent's repeat flag. Player
 * callbacks (prepared, buffering, finish, error) and user input (remote keys, on-screen buttons,
 * surface taps) all lead into changeState, which keeps an integer playState and shows or hides the
 * loading, title, control bar and notice views. Switching episodes stops the player, records how
 * long the old video was watched, picks the new index and posts message 1011. onDestroy sends the
 * collected watch records as one log event.
 */
package cn.tellarel.player;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.tellarel.bean.PlayEventBean;
import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.cloudbox.CloudboxApp;
import cn.tellarel.common.DeviceUtils;
import cn.tellarel.common.DisplayConfig;
import cn.tellarel.common.Logger;
import cn.tellarel.common.ScreenSize;
import cn.tellarel.exitnotice.VolumeProgressView;
import cn.tellarel.script.LuaControlInfo;
import cn.tellarel.script.LuaUpdateListener;
import cn.tellarel.script.LunboController;
import cn.tellarel.report.LogReporter;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.utils.ResourceUtil;

import java.util.ArrayList;
import java.util.Timer;

import net.tsz.afinal.FinalHttp;

import org.json.JSONArray;
import org.json.JSONObject;

public class LunboActivity extends BasePlayerActivity implements LuaUpdateListener, PlayerListener {

	/**
	 * Public and static so other code can set it; this activity only clears it in onResume.
	 */
	public static String pendingTarget;

	static final String LOG_TAG = LunboActivity.class.getSimpleName();

	/**
	 * Set when showLoading shows the full loading layout, cleared when playback reaches state 4.
	 */
	boolean loadingVisible;
	/**
	 * onPlayUrlDetermined ignores a URL unless both surfaceReady and playReady are true; pausing
	 * and left/right episode keys also need playReady.
	 */
	boolean surfaceReady;
	boolean playReady;
	boolean playStarted;

	/**
	 * True while the control bar is shown; it changes what Back, Menu, center keys and surface
	 * taps do.
	 */
	private boolean controlsVisible;

	ArrayList<LuaControlInfo> episodes;
	/**
	 * -1 means no episode chosen yet; advanceEpisode moves it to 0 on first use.
	 */
	int episodeIndex = -1;
	private int lastEpisodeIndex = -1;

	LunboController luaController;

	/**
	 * Codes handled by changeState: 0 after onPause, 2 after a reset or a new URL, 4 playing, 5
	 * paused, 6 buffering, 9 finished, 10 error.
	 */
	private int playState = 0;
	/**
	 * State that playback is heading for; onPrepared sets it to 4 while paused, and
	 * onBufferingFinish reads it.
	 */
	private int targetState = 0;

	private Animation titleSlideIn;
	private Animation titleSlideOut;
	private Animation controlSlideIn;
	private Animation controlSlideOut;
	private Animation movieNoticeSlideIn;
	private Animation movieNoticeSlideOut;
	private Animation loadingFadeIn;
	private Animation loadingFadeOut;

	private CloudPlayer player;
	private SurfaceView surfaceView;
	private SurfaceHolder surfaceHolder;
	private ImageView loadingImage;

	private Timer hideTimer;

	/**
	 * Messages posted here: 1011 from scheduleNextEpisode, 1009 five seconds after onPrepared, and
	 * 1012 when the full loading layout appears. hideTitle drops any pending 1009.
	 */
	private Handler uiHandler = new LunboHandler(this);
	TextView titleView;
	TextView dotView;
	private TextView loadingText;
	private View controlBar;
	private View movieNotice;
	private View preButton;
	private View nextButton;
	private View playButton;

	private View movieButton;

	private ImageView firstPlayNotice;

	private ImageView loadingBgImage;
	/**
	 * Between startPlayEvent and recordPlayEvent its duration holds the start time in
	 * milliseconds, not a length.
	 */
	PlayEventBean currentEvent;
	private ArrayList<PlayEventBean> playEvents = new ArrayList<PlayEventBean>();
	/**
	 * Defaults to true when the intent has no data; parseIntentData overwrites it from the
	 * "repeat" key.
	 */
	private boolean repeatPlay = true;
	private View loadingLayout;
	private String lid;
	private VolumeProgressView volumeProgressView;
	
	private final android.view.SurfaceHolder.Callback surfaceCallback = new SurfaceCallback(this);

	/**
	 * Skips changeState when the state is unchanged, so repeated callbacks such as
	 * onBufferingFinish while already playing don't redo view work. A direct changeState call
	 * always runs.
	 */
	private void setState(int state) {
		if (playState != state) {
			changeState(state, 0);
		}
	}

	/**
	 * Stores the code in playState at the end in every case, even for codes with no case such as
	 * 0. extra matters only for 4, where 1 also starts the player. For 9 and 10 the nested
	 * playNextEpisode sets playState to 2 through resetState, and the final assignment then leaves
	 * it at 9 or 10.
	 */
	final void changeState(int state, int extra) {
		switch (state) {
		case 1:
			showLoading(false);
			break;
		case 2:
			showLoading(false);
			targetState = 2;
			break;
		case 4:
			targetState = 4;
			if (extra == 1) {
				player.start();
			}
			if (loadingImage.getVisibility() == View.VISIBLE) {
				loadingImage.startAnimation(loadingFadeOut);
				loadingImage.setVisibility(View.GONE);
			}
			loadingVisible = false;
			loadingLayout.setVisibility(View.GONE);
			hideTitle();
			hideControls();
			// The flag is stored after the first show, so the control notice appears only on the
			// first playback ever.
			if (!DeviceUtils.isNotEmpty(AppPrefs.getInstance(this).getString("local_storage_key_first_time_show_control_notice"))) {
				firstPlayNotice.setVisibility(View.VISIBLE);
				AppPrefs.getInstance(this).putString("local_storage_key_first_time_show_control_notice", "true");
			}
			break;
		case 5:
			Logger.info(LOG_TAG, "进入暂停状态!!!");
			player.pause();
			showTitle();
			// Only a hidden bar is animated in and focused, so a repeated pause doesn't restart
			// the slide.
			if (controlBar.getVisibility() == View.GONE) {
				controlBar.setVisibility(View.VISIBLE);
				controlBar.startAnimation(controlSlideIn);
				playButton.requestFocus();
				controlsVisible = true;
			}
			break;
		case 6:
			Logger.info(LOG_TAG, "播放界面进入loading状态");
			targetState = 6;
			showLoading(true);
			break;
		// Falls through to 9, so a failed video is skipped the same way as one that finished.
		case 10:
			Logger.info(LOG_TAG, "播放界面收到播放失败");
		case 9:
			playNextEpisode();
			break;
		default:
			break;
		}
		Logger.info("devuser", "yyyyyyyyyyyyy设置当前状态   id=" + state);

		playState = state;
	}

	void startPlayEvent(String meid) {
		currentEvent = new PlayEventBean();
		currentEvent.meid = meid;
		currentEvent.duration = System.currentTimeMillis();
	}

	/**
	 * The spinner always starts. With false, the full loading layout also shows, 1012 is re-posted
	 * once, and the notice and title are hidden. With true, as for buffering in state 6, only the
	 * spinner overlays the video.
	 */
	private void showLoading(boolean isPlayerPlaying) {
		Logger.debug(LOG_TAG, "showLoading(boolean isPlayerPlaying)  === " + isPlayerPlaying);
		loadingImage.setBackgroundResource(ResourceUtil.getDrawableId(this, "mi_progress_animation"));
		((AnimationDrawable) loadingImage.getBackground()).start();
		if (loadingImage.getVisibility() == View.GONE) {
			loadingImage.setVisibility(View.VISIBLE);
			loadingImage.startAnimation(loadingFadeIn);
		}

		if (!isPlayerPlaying) {
			this.loadingLayout.setVisibility(View.VISIBLE);
			loadingVisible = true;
			uiHandler.removeMessages(1012);
			uiHandler.sendEmptyMessage(1012);
			hideMovieNotice();
			hideTitle();

		}
	}

	/**
	 * Appends the current event with its elapsed seconds and clears it, so a second call before
	 * startPlayEvent appends nothing.
	 */
	private boolean recordPlayEvent() {
		boolean hasData = false;
		if (currentEvent != null) {
			// For example, a start at 1,000,000 ms and a record at 1,065,000 ms give 65 seconds.
			currentEvent.duration = (System.currentTimeMillis() - currentEvent.duration) / 1000;
			playEvents.add(currentEvent);
			currentEvent = null;
			hasData = true;
		}
		return hasData;
	}

	/**
	 * Parses the intent first so lid is known; without a lid the plain list URL is requested.
	 */
	private void requestPlayInfo() {
		parseIntentData();
		// 数据请求地址
		FinalHttp finalHttp = new FinalHttp();
		String server;
		if (DeviceUtils.isNotEmpty(lid)) {
			server = Cloudbox.SERVER + "shortvideo?lid=" + lid;
		} else {
			server = Cloudbox.SERVER + "shortvideo";
		}
		Log.e("devuser", " getPlayInfo()" + "   server:" + server);
		finalHttp.get(server, new PlayInfoCallback(this));
	}

	/**
	 * Only runs when the intent carries "data". "repeat" equal to 1 enables wrapping. A missing
	 * key throws, which is caught, and because repeat is read first, a missing lid still leaves
	 * repeatPlay updated. Without data, repeatPlay and lid keep their earlier values.
	 */
	private boolean parseIntentData() {
		String jsonStr = getIntent().getStringExtra("data");
		boolean hasParameter = false;
		Log.e("devuser", "lunbo activity getintent data" + " === " + jsonStr);
		if (DeviceUtils.isNotEmpty(jsonStr)) {
			try {
				loadingBgImage.setImageBitmap(null);
				loadingText.setText("视频加载中");
				JSONObject jsonData = new JSONObject(jsonStr);
				repeatPlay = jsonData.getInt("repeat") == 1;
				lid = jsonData.getString("lid");
				hasParameter = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hasParameter;
	}

	/**
	 * targetState is set even when setState skips because playState is already 2.
	 */
	final void resetState() {
		targetState = 2;
		setState(2);
	}

	private void showTitle() {
		if (titleView.getVisibility() == View.GONE) {
			titleView.setVisibility(View.VISIBLE);
			titleView.startAnimation(titleSlideIn);
		}
	}

	private void hideMovieNotice() {
		if (movieNotice.getVisibility() == View.VISIBLE) {
			movieNotice.startAnimation(movieNoticeSlideOut);
			movieNotice.setVisibility(View.GONE);
		}
	}

	/**
	 * The order matters: the event is recorded before the index moves, so the watch time belongs
	 * to the video that just stopped. When advanceEpisode returns false the activity is already
	 * finishing and nothing is scheduled.
	 */
	final void playNextEpisode() {
		Logger.info(LOG_TAG, "playNextEpisode()");
		Logger.info(LOG_TAG, "onCloudBoxComplete 开始播放下一集");

		player.stop();
		resetState();

		lastEpisodeIndex = episodeIndex;
		recordPlayEvent();

		if (advanceEpisode()) {
			scheduleNextEpisode();
		}
	}

	/**
	 * With three episodes: -1 becomes 0, 0 becomes 1, and 2 becomes (2+3+1)%3 = 0 when repeating.
	 * Without repeat, index 2 finishes the activity and returns false. A null or empty list shows
	 * a toast, finishes, and returns false.
	 */
	final boolean advanceEpisode() {
		boolean hasData;
		if ((episodes == null || episodes.size() == 0)) {
			DeviceUtils.showToast(this, "数据异常...");
			finish();
			hasData = false;
		} else {
			if (episodeIndex < 0) {
				if (episodes.size() > 0) {
					episodeIndex = 0;
				}
			} else if (episodeIndex >= episodes.size() - 1 && !repeatPlay) {
				finish();
				return false;
			} else {
				episodeIndex = ((episodeIndex + episodes.size()) + 1) % episodes.size();
			}
			hasData = true;
		}
		return hasData;
	}

	/**
	 * Always wraps and never finishes; with three episodes, index 0 goes to (0+3-1)%3 = 2.
	 */
	private void playPreviousEpisode() {
		Logger.info(LOG_TAG, "playNextEpisode()");
		Logger.info(LOG_TAG, "onCloudBoxComplete 开始播放下一集");
		player.stop();
		resetState();
		recordPlayEvent();
		episodeIndex = ((episodeIndex + episodes.size()) - 1) % episodes.size();
		scheduleNextEpisode();
	}

	final void scheduleNextEpisode() {
		uiHandler.sendEmptyMessage(1011);
	}

	/**
	 * Opens the Cloudbox activity without keeping it in history, fades across, and finishes this
	 * player.
	 */
	private void returnToHome() {

		Intent intent = new Intent(this, Cloudbox.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);

		overridePendingTransition(ResourceUtil.getAnimId(this, "activity_fade_in"),
				ResourceUtil.getAnimId(this, "activity_fade_out"));

		finish();

	}

	/**
	 * With controls shown it acts like the play button: resume if prepared, otherwise reset to 2.
	 * With controls hidden it pauses, but only while playing or buffering and playReady.
	 */
	private void togglePlayback() {
		if (controlsVisible) {
			if (player.isPrepared()) {
				changeState(4, 1);
			} else {
				setState(2);
			}
		} else if ((playState == 4 || playState == 6) && playReady) {
			setState(5);
		}
	}

	@Override
	public final void onLuaUpdateSuccess() {
		Logger.debug("devuser", "activity onLuaUpdateSuccess");
		scheduleNextEpisode();
	}

	@Override
	public final void onFinish(CloudPlayer player) {
		Logger.info(LOG_TAG, "收到播放器FINISH的通知");
		setState(9);

	}

	@Override
	public final void onPlayUrlDetermined(String playUrl) {
		Logger.info(LOG_TAG, "onPlayUrlDetermined() playUrl: " + playUrl);

		if (playReady && surfaceReady) {
			playStarted = true;
			if (DeviceUtils.isNotEmpty(playUrl)) {
				player.stop();
				player.play(playUrl, 0, null);
				setState(2);
			} else {
				playNextEpisode();
			}
		}

	}

	@Override
	public final void onPrepared() {
		if (playState == 5) {
			targetState = 4;
			player.pause();
		} else {
			setState(4);
			showTitle();
			uiHandler.sendEmptyMessageDelayed(1009, 5000);

			if (DeviceUtils.isNotEmpty(episodes.get(episodeIndex).getTarget())) {
				if (movieNotice.getVisibility() == View.GONE) {
					movieNotice.setVisibility(View.VISIBLE);
					movieNotice.startAnimation(movieNoticeSlideIn);
				}
				movieButton.setVisibility(View.VISIBLE);
			} else {
				hideMovieNotice();
				movieButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void onInfo(int type) {
		if (type == CloudPlayer.VIDEO_SIZE_CHANGED) {
			int videoWidth = player.getVideoWidth();
			int videoHeight = player.getVideoHeight();

			if (videoWidth != 0 && videoHeight != 0) {
				int scaleMode = DisplayConfig.MODE_FIT;
				if (videoWidth != 0 && videoHeight != 0) {
					ScreenSize size1 = DeviceUtils.getScaledSize(
							videoWidth, videoHeight, scaleMode);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) surfaceView
							.getLayoutParams();
					layoutParams.width = (int) size1.width;
					layoutParams.height = (int) size1.height;
					surfaceView.setLayoutParams(layoutParams);
					Logger.info(LOG_TAG, "开始变形: " + layoutParams.width + " "
							+ layoutParams.height);
				}
			}
		}
	}

	@Override
	public final void onError() {
		Logger.info(LOG_TAG, "收到播放器ERROR的通知");
		// The extra value is not used by case 10.
		changeState(10, 3);
	}

	@Override
	public final void onProgress(int positionMs) {
	}

	public void clickMovie(View view) {
		// Any lookup failure leaves currentPlayUrl null; the finally block returns home in every
		// case.
		try {
			PlayerActivity.currentPlayUrl = episodes.get(episodeIndex).getTarget();
		} catch (Exception e) {
			e.printStackTrace();
			PlayerActivity.currentPlayUrl = null;
		} finally {
			returnToHome();
		}

	}

	public void clickNext(View view) {
		// Type 1 marks a skip forward, and clickPre uses -1 for back; onDestroy reports the type
		// with each event.
		if (currentEvent != null) {
			currentEvent.type = 1;
		}
		playNextEpisode();
		hideControls();
		hideTitle();
	}

	public void clickPlay(View view) {
		if (player.isPrepared()) {
			changeState(4, 1);
		} else {
			setState(2);
		}
	}

	public void clickPre(View view) {
		if (currentEvent != null) {
			currentEvent.type = -1;
		}
		playPreviousEpisode();
		hideControls();
		hideTitle();
	}

	public void clickSurface(View v) {
		togglePlayback();
	}

	@Override
	public final void onBufferingStart() {
		Logger.info(LOG_TAG, "界面收到开始loading，onBufferingStart");
		if (playState == 4) {
			setState(6);
		}
	}

	@Override
	public final void onBufferingFinish() {
		Logger.info(LOG_TAG, "界面收到开始loading结束的回调，onBufferingFinish");
		if (playState == 5) {
			if (targetState == 4 || targetState == 6) {
				targetState = 4;
			}
			changeState(5, 1);
		} else if (playState == 8) {
			Logger.info(LOG_TAG, "当前的状态已经在loading了");
		} else {
			setState(4);
		}
	}

	@Override
	public final void onPlayNext() {
		playNextEpisode();
	}

	public final void hideControls() {
		if (controlBar.getVisibility() == View.VISIBLE) {
			controlBar.startAnimation(controlSlideOut);
			controlBar.setVisibility(View.GONE);
			controlsVisible = false;
		}
	}

	public final void hideTitle() {
		// Pending 1009 is dropped even when the title is already hidden.
		uiHandler.removeMessages(1009);
		if (titleView.getVisibility() == View.VISIBLE) {
			titleView.startAnimation(titleSlideOut);
			titleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle paramBundle) {
		super.onCreate(paramBundle);
		// Window features must be requested before setContentView is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(ResourceUtil.getLayoutId(this, "lunbo_play_activity"));
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		this.loadingImage = (ImageView) findViewById(ResourceUtil.getId(this, "ivLoading"));
		this.surfaceView = ((SurfaceView) findViewById(ResourceUtil.getId(this, "playSurfaceView")));
		this.titleView = (TextView) findViewById(ResourceUtil.getId(this, "tvTitle"));
		this.controlBar = findViewById(ResourceUtil.getId(this, "relControl"));
		this.movieNotice = findViewById(ResourceUtil.getId(this, "ivMovieNotice"));
		this.preButton = findViewById(ResourceUtil.getId(this, "ivPre"));
		this.playButton = findViewById(ResourceUtil.getId(this, "ivPlay"));
		this.nextButton = findViewById(ResourceUtil.getId(this, "ivNext"));
		this.movieButton = findViewById(ResourceUtil.getId(this, "ivMovie"));
		this.loadingLayout = findViewById(ResourceUtil.getId(this, "relLoadingImg"));
		this.dotView = ((TextView) findViewById(ResourceUtil.getId(this, "tvDot")));
		this.loadingText = ((TextView) findViewById(ResourceUtil.getId(this, "tvword")));
		this.firstPlayNotice = (ImageView) findViewById(ResourceUtil.getId(this, "ivFirstPlayNotice"));
		this.loadingBgImage = ((ImageView) findViewById(ResourceUtil.getId(this, "ivLoadingBgImg")));
		volumeProgressView = new VolumeProgressView(this,
				ResourceUtil.getId(this, "play_volume_progress"));
		volumeProgressView.init();
		// The title slides down from one of its own heights above; fillAfter keeps each
		// animation's end position.
		titleSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				-1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
		titleSlideIn.setFillAfter(true);
		titleSlideIn.setDuration(500L);

		// The movie notice slides in from one of its own widths to the left.
		movieNoticeSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				-1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				0.0F);
		movieNoticeSlideIn.setFillAfter(true);
		movieNoticeSlideIn.setDuration(500L);

		movieNoticeSlideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				-1.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		movieNoticeSlideOut.setFillAfter(true);
		movieNoticeSlideOut.setDuration(500L);

		titleSlideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				-1.0F);
		titleSlideOut.setFillAfter(true);
		titleSlideOut.setDuration(500L);

		// The control bar slides up from one of its own heights below.
		controlSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF,
				0.0F);
		controlSlideIn.setFillAfter(true);
		controlSlideIn.setDuration(500L);

		controlSlideOut = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF,
				1.0F);
		controlSlideOut.setFillAfter(true);
		controlSlideOut.setDuration(500L);

		loadingFadeIn = AnimationUtils.loadAnimation(this,
				ResourceUtil.getAnimId(this, "icon_fade_in"));
		loadingFadeOut = AnimationUtils.loadAnimation(this,
				ResourceUtil.getAnimId(this, "icon_fade_out"));

		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(surfaceCallback);

		// Surface and listener are attached before requestPlayInfo, so callbacks for this load
		// reach this activity.
		player = CloudPlayer.getInstance(this);
		player.setSurfaceView(surfaceView);
		player.setListener(this);

		requestPlayInfo();
	}

	@Override
	protected void onDestroy() {
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onDestroy");
		player.stop();

		recordPlayEvent();
		try {
			JSONObject obj = new JSONObject();
			obj.put("type", "shortvideo");
			obj.put("time", System.currentTimeMillis() / 1000);
			JSONArray array = new JSONArray();
			for (PlayEventBean bean : playEvents) {
				JSONObject object = new JSONObject();
				object.put("svid", bean.meid);
				object.put("duration", bean.duration);
				object.put("type", bean.type);
				array.put(object);
			}
			obj.put("data", array);
			LogReporter.getInstance(getApplicationContext()).logEvent(
					256, "", obj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		boolean handled = true;
		if (firstPlayNotice.getVisibility() == View.VISIBLE) {
			firstPlayNotice.setVisibility(View.GONE);
		} else if (controlsVisible) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_BACK:
				if (player.isPrepared()) {
					changeState(4, 1);
				} else {
					setState(2);
				}
				break;
			default:
				handled = super.onKeyDown(keyCode, keyEvent);
			}
		} else {
			handled = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				// 设置音量
				volumeProgressView.volumeUp();
				volumeProgressView.show();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// 设置音量
				volumeProgressView.volumeDown();
				volumeProgressView.show();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				if ((playState == 4 || playState == 6) && playReady) {
					if (currentEvent != null) {
						currentEvent.type = -1;
					}
					playPreviousEpisode();
					hideControls();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if ((playState == 4 || playState == 6) && playReady) {
					if (currentEvent != null) {
						currentEvent.type = 1;
					}
					playNextEpisode();
					hideControls();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_MENU:
				togglePlayback();
				break;
			default:
				handled = false;
				break;
			}
			if (!handled) {
				handled = super.onKeyDown(keyCode, keyEvent);
			}
		}
		return handled;
	}

	@Override
	protected void onNewIntent(Intent paramIntent) {
		super.onNewIntent(paramIntent);
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onNewIntent");
	}

	@Override
	protected void onPause() {
		super.onPause();

		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onPause");
		player.stop();
		if (hideTimer != null) {
			hideTimer.cancel();
			hideTimer = null;
		}

		setState(0);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onRestart");
		requestPlayInfo();
	}

	@Override
	protected void onResume() {
		((CloudboxApp) getApplication()).setActivityVisible(this, true);
		super.onResume();
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onResume");
		pendingTarget = null;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onStart");

	}

	@Override
	protected void onStop() {
		((CloudboxApp) getApplication()).setActivityVisible(this, false);
		super.onStop();
		Logger.info(LOG_TAG, "播放activity++++++++++++++++++++++++++++++++ onStop");
	}

	@Override
	public boolean onTouchEvent(MotionEvent motionevent) {
		int code = -1;
		boolean handled = true;
		ScreenSize size = DeviceUtils.getScreenSize();
		final float downX = motionevent.getX();
		final float downY = motionevent.getY();

		// Map the touch position to a screen region code
		if (downX < size.width / 3.0F && downY > size.height / 3.0F
				&& downY < size.height / 3.0F * 2.0F) {
			code = 2001;
		} else if (downX > size.width / 3.0F * 2.0F && downY > size.height / 3.0F
				&& downY < size.height / 3.0F * 2.0F) {
			code = 2002;
		} else if (downY < size.height / 3.0F && downX > size.width / 3.0F
				&& downX < size.width / 3.0F * 2.0F) {
			code = 1999;
		} else if (downY > size.height / 3.0F * 2.0F && downX > size.width / 3.0F
				&& downX < size.width / 3.0F * 2.0F) {
			code = 2000;
		} else if (downX > size.width / 3.0F && downX < size.width / 3.0F * 2.0F
				&& downY > size.height / 3.0F && downY < size.height / 3.0F * 2.0F) {
			code = 2003;
		} else if (downX < size.width / 3.0F && downY < size.height / 3.0F) {
			code = 2004;
		}

		if (code > 0) {
			if (motionevent.getAction() != MotionEvent.ACTION_DOWN
					&& motionevent.getAction() == MotionEvent.ACTION_UP) {
				switch (code) {
				case 2005:
					Logger.info(LOG_TAG, "放开：返回");
					break;

				default:
					break;
				}
			}
		} else {
			handled = false;
		}
		return handled;
	}
}
