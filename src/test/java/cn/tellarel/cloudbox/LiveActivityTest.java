/*
 * Robolectric tests drive LiveActivity through station start, surface creation, key presses and
 * timed hiding, with a stub HTTP server behind the station data and shadowed MediaPlayers in place
 * of real playback. Each test starts the activity with a station id, fires the fake surface
 * callbacks by hand, and then moves the main looper's clock to reach each timeout. The create
 * listener collects shadow players in creation order, so the last one is the most recently opened.
 * The wait helpers alternate real sleeps with looper idling, so results of work done off the main
 * looper, such as the station fetch, get delivered.
 */
package cn.tellarel.cloudbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import cn.tellarel.player.CloudPlayer;
import cn.tellarel.utils.ResourceUtil;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
	/**
	 * ONE is the stream station "1" is expected to open; TWO is the one opened after stepping one
	 * channel down in the list.
	 */
	static final String ONE = "http://api.cloudbox.example/live/one.m3u8";
	static final String TWO = "http://api.cloudbox.example/live/two.m3u8";
	/**
	 * Filled in creation order; a second entry means the activity opened a new MediaPlayer.
	 */
	final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	ActivityController<LiveActivity> controller;
	LiveActivity live;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// MediaInfo takes the duration and then the preparation delay: one hour and no delay. Only
		// ONE is registered here, so a test that plays TWO must add it first.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new MediaInfo(3600000, 0));
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	/** Starts the station as Cloudbox does and waits until it is fetched. */
	void start(String stationId) throws Exception {
		Intent intent = new Intent().putExtra("stationId", stationId);
		controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
		live = controller.get();
		// An info panel with text is the sign that the station data has arrived and been shown.
		waitFor(() -> ((TextView) live.infoPanel.view).getText().length() > 0);
	}

	void surfaceCreated() {
		// Robolectric never creates the surface itself, so the registered callbacks are called by
		// hand; the first test checks that no player exists before this.
		SurfaceView surface = live.findViewById(ResourceUtil.getId(live, "live_surface"));
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	void press(int keyCode) {
		// Down and then up, as a device sends them; idling afterwards runs whatever the key
		// handling posted.
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		live.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 25 ms real sleep, about five seconds, each followed by idling the
		// looper; the closing assert fails if the condition still does not hold.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** The player reports the first frame once the position moves. */
	void waitForPlaying() throws InterruptedException {
		// One second of looper time moves the shadow player's position off zero before PLAYING is
		// awaited.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> live.playState == PlayState.PLAYING);
	}

	ShadowMediaPlayer lastPlayer() {
		return players.get(players.size() - 1);
	}

	@Test
	public void playsTheStationOnceTheSurfaceExistsShowsItsInfoAndHidesIt() throws Exception {
		start("1");
		assertTrue(players.isEmpty());
		surfaceCreated();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(DataSource.toDataSource(ONE), lastPlayer().getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer().getState());

		TextView clock = live.findViewById(ResourceUtil.getId(live, "live_clock"));
		waitFor(() -> clock.getText().toString().matches("\\d\\d:\\d\\d:\\d\\d"));
		assertEquals("Cloud One  Morning News", ((TextView) live.infoPanel.view).getText().toString());
		// Info panel, clock and loading view appear together, and all must be hidden after five
		// seconds of looper time.
		View[] shown = { live.infoPanel.view, clock, live.playLoadingView };
		for (View v : shown) {
			assertEquals(View.VISIBLE, v.getVisibility());
		}
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		for (View v : shown) {
			assertEquals(View.GONE, v.getVisibility());
		}
		// The timeout hiding the loading view does not prove that playback started, so PLAYING is
		// awaited separately.
		waitFor(() -> live.playState == PlayState.PLAYING);

		press(KeyEvent.KEYCODE_BACK);
		assertTrue(live.isFinishing());
		assertEquals(Cloudbox.class.getName(),
				shadowOf(live).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aStationThatFailsWhilePlayingIsOpenedAgainTenSecondsLater() throws Exception {
		start("1");
		surfaceCreated();
		waitForPlaying();
		// Twenty seconds of play come first, so the error arrives while PLAYING rather than during
		// start.
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		lastPlayer().invokeErrorListener(1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PlayState.ERROR, live.playState);
		// Exactly ten seconds of looper time later, a second player exists and has opened the same
		// stream.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertEquals(2, players.size());
		assertEquals(DataSource.toDataSource(ONE), lastPlayer().getDataSource());
		waitForPlaying();
	}

	@Test
	public void okListsTheChannelsAndLeftStepsBack() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new MediaInfo(3600000, 0));
		start("1");
		surfaceCreated();
		waitForPlaying();
		View list = live.channelListView.view;

		// Center opens the channel list; down and then center pick the next channel, which hides
		// the list and opens TWO.
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, list.getVisibility());
		press(KeyEvent.KEYCODE_DPAD_DOWN);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, list.getVisibility());
		waitFor(() -> DataSource.toDataSource(TWO).equals(lastPlayer().getDataSource()));
		waitForPlaying();
		assertEquals("Cloud Two  Evening Film", ((TextView) live.infoPanel.view).getText().toString());

		// shown again, the list still takes the keys from LiveActivity
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		press(KeyEvent.KEYCODE_DPAD_UP);
		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, list.getVisibility());
		waitFor(() -> DataSource.toDataSource(ONE).equals(lastPlayer().getDataSource()));
		waitForPlaying();

		press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Left alone for five seconds, the list hides and key handling goes back to the activity.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(HandleOwner.ACTIVITY_HANDLE, LiveActivity.handleOwner);

		// Forty seconds of play put the position well past 30 s, so stepping back 30000 ms stays
		// positive: for example, about 41000 goes to about 11000, checked within 1000 ms.
		ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS);
		CloudPlayer player = CloudPlayer.getInstance(live);
		int position = player.getCurrentPosition();
		press(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(position - 30000, player.getCurrentPosition(), 1000);
		View flag = live.seekBackwardFlag.view;
		assertEquals(View.VISIBLE, flag.getVisibility());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(View.GONE, flag.getVisibility());
	}
}
