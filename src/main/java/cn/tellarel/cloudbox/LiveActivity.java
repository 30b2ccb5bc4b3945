package cn.tellarel.cloudbox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.tellarel.common.Logger;
import cn.tellarel.exitnotice.LoadingView;
import cn.tellarel.player.CloudPlayer;
import cn.tellarel.player.PlayerListener;
import cn.tellarel.utils.ResourceUtil;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/** Live TV: plays a station's stream, with its program, the clock, its channels and a step back in time. */
public class LiveActivity extends Activity implements PlayerListener {
	private static final String LOG_TAG = "LiveActivity";

	/** Which view gets the keys: the activity, or the channel list while it is shown. */
	static HandleOwner handleOwner = HandleOwner.ACTIVITY_HANDLE;

	/** The LivePlayerHandler: 999 refreshes the clock, 1001 hides the overlays, 1005 retries. */
	Handler playerHandler;
	ClockBar playbackBar;
	InfoPanel infoPanel;
	View playLoadingView;
	Overlay seekBackwardFlag;
	ChannelList channelListView;
	boolean multiChannelMode;
	PlayState playState = PlayState.NOT_PLAY;

	private Handler refreshHandler;
	private Handler hideHandler;
	private LoadingView loadingView;
	private CloudPlayer player;
	private Timer timer;
	private boolean surfaceReady;
	/** The station from the intent, whose channels make the list, and the one playing now. */
	private String stationId;
	private String channelId;
	private String playUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(ResourceUtil.getLayoutId(this, "live_activity"));
		// Reset here because a previous instance may have left the channel list as owner.
		handleOwner = HandleOwner.ACTIVITY_HANDLE;
		playerHandler = new LivePlayerHandler(this);
		refreshHandler = new LiveRefreshHandler(this);
		hideHandler = new LiveHideHandler(this);

		playbackBar = new ClockBar(findViewById(ResourceUtil.getId(this, "live_clock")));
		infoPanel = new InfoPanel(findViewById(ResourceUtil.getId(this, "live_info")));
		seekBackwardFlag = new Overlay(findViewById(ResourceUtil.getId(this, "live_seek_back")));
		channelListView = new ChannelList((ListView) findViewById(ResourceUtil.getId(this, "live_channels")));
		playLoadingView = findViewById(ResourceUtil.getId(this, "playLoadingView"));
		loadingView = new LoadingView(this);

		SurfaceView surface = (SurfaceView) findViewById(ResourceUtil.getId(this, "live_surface"));
		surface.getHolder().addCallback(new LiveSurfaceCallback(this));
		player = CloudPlayer.getInstance(this);
		player.setSurfaceView(surface);
		player.setListener(this);

		stationId = getIntent().getStringExtra("stationId");
		// The station itself plays first; a channel picked from its list replaces it.
		channelId = stationId;
		requestStation(stationId, true);

		timer = new Timer();
		// Polls every second from now; program and channels refresh each minute, the first after
		// one minute.
		timer.schedule(new PollTimerTask(this), 0, 1000);
		timer.schedule(new LiveRefreshTask(this), 60000, 60000);
	}

	/** Fetches a station; its program and url apply if it is playing, its channels if it is the intent's. */
	private void requestStation(final String id, final boolean play) {
		new FinalHttp().get(Cloudbox.SERVER + "live/station?id=" + id, new AjaxCallBack<String>() {
			@Override
			public void onSuccess(String body) {
				try {
					JSONObject station = new JSONObject(body);
					// The channel list comes only from the intent's station, never from a channel
					// picked from it.
					if (id.equals(stationId)) {
						channelListView.setChannels(station.getJSONArray("channels"));
						// With one channel there is nothing to switch to, so Enter does nothing.
						multiChannelMode = channelListView.ids.size() > 1;
					}
					if (id.equals(channelId)) {
						((TextView) infoPanel.view).setText(station.getString("name") + "  " + station.getString("program"));
						if (play) {
							// Only a play request replaces the url; refreshes just update the info
							// text.
							playUrl = station.getString("url");
							// Before the surface exists the url is only stored; startPlay plays it
							// later.
							if (surfaceReady) {
								playStation();
							}
						}
					}
				} catch (JSONException e) {
					Logger.info(LOG_TAG, "station " + id + ": " + e);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Logger.info(LOG_TAG, "station " + id + " failed: " + strMsg);
			}
		});
	}

	/** Called by LiveSurfaceCallback once the surface exists. */
	void startPlay() {
		surfaceReady = true;
		// Nothing plays until a station answer has stored a url.
		if (playUrl != null) {
			playStation();
		}
	}

	void retryPlay() {
		Logger.info(LOG_TAG, "retry " + playUrl);
		playStation();
	}

	/** Plays the current station and shows its overlays, which hide after 5 s; 1005 checks it plays after 10 s. */
	private void playStation() {
		// Stays NOT_PLAY until onPrepared reports PLAYING.
		playState = PlayState.NOT_PLAY;
		player.play(playUrl, 0, null);
		infoPanel.show();
		playbackBar.show();
		loadingView.showLoading(ResourceUtil.getDrawableId(this, "mi_progress_animation"), true);
		// Pending hides and retries of an earlier play are dropped, so only this play's timers
		// fire.
		playerHandler.removeMessages(1001);
		playerHandler.removeMessages(1005);
		playerHandler.sendEmptyMessageDelayed(1001, 5000);
		playerHandler.sendEmptyMessageDelayed(1005, 10000);
	}

	/** Runs on the timer thread; the answer comes on the main thread. */
	void refreshProgramInfo() {
		requestStation(channelId, false);
	}

	/** Runs on the timer thread; the answer comes on the main thread. */
	void refreshChannelList() {
		requestStation(stationId, false);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		if (handleOwner == HandleOwner.CHANNLE_VIEW_HANDLE) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
				channelListView.move(keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
				// Each move postpones message 1000 by another 5 s.
				refreshHandler.removeMessages(1000);
				refreshHandler.sendEmptyMessageDelayed(1000, 5000);
				return true;
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				channelListView.hide();
				channelId = channelListView.ids.get(channelListView.selected);
				requestStation(channelId, true);
				return true;
			case KeyEvent.KEYCODE_BACK:
				channelListView.hide();
				return true;
			default:
				return super.onKeyDown(keyCode, keyEvent);
			}
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if (multiChannelMode) {
				// indexOf gives -1 for a channel not in the list; show then starts at row 0.
				channelListView.show(channelListView.ids.indexOf(channelId));
				refreshHandler.sendEmptyMessageDelayed(1000, 5000);
			}
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Steps back 30 s but not before 0, e.g. from 20000 ms it goes to 0.
			player.seekTo(Math.max(0, player.getCurrentPosition() - 30000));
			seekBackwardFlag.show();
			hideHandler.removeMessages(1002);
			hideHandler.sendEmptyMessageDelayed(1002, 3000);
			return true;
		case KeyEvent.KEYCODE_BACK:
			// Back returns to the launcher and ends this activity.
			startActivity(new Intent(this, Cloudbox.class));
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The stream starts again when the surface is created again
		playerHandler.removeMessages(1005);
		player.stop();
		playState = PlayState.NOT_PLAY;
	}

	@Override
	protected void onDestroy() {
		// Cancelled first so the timer tasks stop posting to the handlers being cleared.
		timer.cancel();
		playerHandler.removeCallbacksAndMessages(null);
		refreshHandler.removeCallbacksAndMessages(null);
		hideHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	// The player's events (see PlayerListener).

	@Override
	public void onPrepared() {
		playState = PlayState.PLAYING;
	}

	@Override
	public void onBufferingStart() {
		playState = PlayState.PLAYING_LOAING;
	}

	@Override
	public void onBufferingFinish() {
		playState = PlayState.PLAYING;
	}

	@Override
	public void onError() {
		playState = PlayState.ERROR;
		// Each error replaces any pending retry with one 10 s later.
		playerHandler.removeMessages(1005);
		playerHandler.sendEmptyMessageDelayed(1005, 10000);
	}

	@Override
	public void onFinish(CloudPlayer cloudPlayer) {
		playState = PlayState.NOT_PLAY;
	}

	@Override
	public void onProgress(int positionMs) {
	}

	@Override
	public void onInfo(int info) {
	}

	/** A view over the video that is shown and hidden. */
	static class Overlay {
		final View view;

		Overlay(View view) {
			this.view = view;
		}

		void show() {
			view.setVisibility(View.VISIBLE);
		}

		void hide() {
			view.setVisibility(View.GONE);
		}
	}

	/** The clock bar: the time of day. */
	static final class ClockBar extends Overlay {
		/**
		 * HH is 24-hour time, formatted in the device's time zone.
		 */
		private final SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

		ClockBar(View view) {
			super(view);
		}

		/**
		 * seconds is epoch seconds; multiplying by 1000L keeps the millis from overflowing int.
		 */
		void updateTime(int seconds) {
			((TextView) view).setText(format.format(new Date(seconds * 1000L)));
		}
	}

	/** The program info panel: the station's name and program. */
	static final class InfoPanel extends Overlay {
		InfoPanel(View view) {
			super(view);
		}

		void dismiss() {
			hide();
		}
	}

	/** The channel list: the station's channels, one of them chosen; it owns the keys while shown. */
	static final class ChannelList extends Overlay {
		final List<String> ids = new ArrayList<String>();
		final ArrayAdapter<String> names;
		int selected;

		ChannelList(ListView view) {
			super(view);
			names = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_single_choice);
			view.setAdapter(names);
			// LiveActivity's keys drive the list: it never takes focus, whatever its adapter holds
			view.setFocusable(false);
		}

		void setChannels(JSONArray channels) throws JSONException {
			// Replaces the whole list; ids and names share one order, so index i is one channel.
			ids.clear();
			names.clear();
			for (int i = 0; i < channels.length(); i++) {
				ids.add(channels.getJSONObject(i).getString("id"));
				names.add(channels.getJSONObject(i).getString("name"));
			}
		}

		void show(int index) {
			show();
			handleOwner = HandleOwner.CHANNLE_VIEW_HANDLE;
			// A -1 from indexOf becomes row 0.
			selected = Math.max(0, index);
			((ListView) view).setItemChecked(selected, true);
		}

		void move(int step) {
			// Clamped to the list's ends, no wrap: step -1 at row 0 stays at 0.
			selected = Math.max(0, Math.min(ids.size() - 1, selected + step));
			((ListView) view).setItemChecked(selected, true);
		}

		@Override
		void hide() {
			super.hide();
			// Hiding gives the keys back to the activity.
			handleOwner = HandleOwner.ACTIVITY_HANDLE;
		}
	}
}
