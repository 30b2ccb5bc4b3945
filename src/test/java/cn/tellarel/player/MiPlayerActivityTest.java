/*
 * Robolectric tests run MiPlayerActivity against a stub server that serves episodes and playlists
 * and receives play reports. Each test starts the activity with a serialized MediaItem, fires the
 * surface callbacks by hand, and waits while moving the looper clock in small steps, since fetches
 * and reports run in the background. They cover the intro skip, progress, episode and segment
 * advance, the resume notice, the seek, pause, volume and definition keys, the recent-watched
 * history, one refetch after a failing URL, and the error screen. CloudPlayer and the Lua engine
 * are process-wide, so each test resets them.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.RecentList;
import cn.tellarel.utils.ResourceUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MiPlayerActivityTest {
	/**
	 * Base URL of the episode files; tests compare the opened source with a file under it.
	 */
	static final String MEDIA = "http://api.videobox.example/media/";
	/**
	 * The playlist variant that the error test makes throw on open.
	 */
	static final String VARIANT = "http://api.videobox.example/m3u8/show2/800k.m3u8";
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		// Twenty-second media by default; one test overrides it with ten minutes.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
		// the player is one per process: the previous test's media goes
		CloudPlayer.getInstance(RuntimeEnvironment.getApplication()).stop();
	}

	/** The player and the Lua engine are one per process: the next test starts without this test's media and scripts. */
	@After
	public void tearDown() throws Exception {
		CloudPlayer.getInstance(RuntimeEnvironment.getApplication()).stop();
		// The engine's static instance field is set to null by reflection.
		Field instance = Class.forName("cn.tellarel.script.LuaEngine").getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** Starts the Mi player as the engine does, with the episode's MediaItem bytes, and creates its surface. */
	static MiPlayerActivity start(String meid, int site, int historyMs) {
		// Episode 1 of 2 with the given site; historyMs goes in as the record length, which the
		// resume test shows is where playback starts.
		MediaItem item = MediaItem.newBuilder().setTitle("Show").setMeid(meid).setEpisodeNo(1).setTotalEpisodes(2)
				.setSite(site).setSiteName("videosite").setEdition(1).setQuality("hd").setRecordLength(historyMs).build();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiPlayerActivity.class).putExtra("url", item.toByteArray());
		// The item travels as bytes in the url extra.
		MiPlayerActivity a = Robolectric.buildActivity(MiPlayerActivity.class, intent).setup().get();
		SurfaceView surface = (SurfaceView) view(a, "playSurfaceView");
		// Robolectric never creates the surface, so its callbacks are called by hand.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
		}
		return a;
	}

	static View view(MiPlayerActivity a, String name) {
		return a.findViewById(ResourceUtil.getId(a, name));
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Fails with "timed out" after fifteen seconds of real time; each round advances the
		// looper clock 10 ms and sleeps 10 ms, so waiting moves playback time only slowly.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}

	static boolean plays(MiPlayerActivity a, String url) {
		// True only once the player is prepared and the shadow MediaPlayer has opened exactly this
		// URL.
		return a.player.isPrepared() && DataSource.toDataSource(url).equals(shadowOf(a.player.mediaPlayer).getDataSource());
	}

	static void press(MiPlayerActivity a, int keyCode, boolean down) {
		// Calls the key handlers directly without idling the looper, so each assert right after
		// sees only the handler's synchronous effect.
		KeyEvent e = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		if (down) {
			a.onKeyDown(keyCode, e);
		} else {
			a.onKeyUp(keyCode, e);
		}
	}

	@Test
	public void playsAfterTheIntroShowsProgressThenTheNextEpisodeAndItsSegments() throws Exception {
		AppPrefs.getInstance(RuntimeEnvironment.getApplication()).putString("share_play_time_conf", "show1");
		MiPlayerActivity a = start("show1", 1, 0);
		// the server's url, or the Lua script's stream once the script is downloaded
		waitFor(() -> a.player.isPrepared());
		// The episode list is fetched exactly once.
		assertEquals(1, server.requestsTo("/media/episodes/show1").size());
		// With no history, the episode starts at 5000 ms, past the intro.
		assertEquals(5000, a.player.getCurrentPosition(), 100);
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		waitFor(() -> a.currentPosition >= 8000);
		// The bar's progress is the position divided by 20: for example, 8000 ms gives 400,
		// checked within 1.
		assertEquals(a.currentPosition / 20f, ((ProgressBar) view(a, "playProgressBar")).getProgress(), 1f);
		// The title comes from the server, not from the item's "Show".
		assertEquals("Show One 1", ((TextView) view(a, "playTitleView")).getText().toString());

		// Thirteen more seconds take the position from about 8000 past the 20000 ms end, so
		// episode 2 opens with its first segment, ep2-1.
		ShadowLooper.idleMainLooper(13, TimeUnit.SECONDS);
		waitFor(() -> plays(a, MEDIA + "show1/ep2-1.mp4"));
		assertEquals(2, a.cloudSession.getEpisodeNo());
		// the play count is sent in the background: it may come in after the episode starts
		waitFor(() -> "2".equals(server.playTimes.get(server.playTimes.size() - 1).get("num")));
		// Each 21 s step passes a 20 s segment: first on to ep2-2, then past the last segment of
		// the last episode, which finishes back to Cloudbox.
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		waitFor(() -> plays(a, MEDIA + "show1/ep2-2.mp4"));
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		waitFor(a::isFinishing);
		assertEquals(Cloudbox.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void leftWithinTheFromBeginNoticeRestartsAtTheIntroMarkAndTheNetSpeedComesBackWithThePlayer() throws Exception {
		MiPlayerActivity a = start("show1", 1, 12000);
		waitFor(() -> a.player.isPrepared());
		// A 12000 ms history resumes there instead of at the intro mark.
		assertEquals(12000, a.player.getCurrentPosition(), 100);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		waitFor(() -> a.fromBeginShown);
		// Left while the notice shows hides it and restarts at the 5000 ms intro mark.
		press(a, KeyEvent.KEYCODE_DPAD_LEFT, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.fromBeginShown);
		assertEquals(5000, a.player.getCurrentPosition(), 100);

		// away to the home screen and back: the net speed is shown again each second
		TextView speed = (TextView) view(a, "playSpeedView");
		// start keeps no controller, so the home-screen round trip goes through Instrumentation's
		// lifecycle calls; clearing the text proves that a new value was written after resume.
		Instrumentation system = ActivityThread.currentActivityThread().getInstrumentation();
		system.callActivityOnPause(a);
		system.callActivityOnStop(a);
		speed.setText("");
		system.callActivityOnRestart(a);
		system.callActivityOnStart(a);
		system.callActivityOnResume(a);
		waitFor(() -> speed.getText().length() > 0);
	}

	@Test
	public void keysSeekPauseChangeTheDefinitionAndBackLeavesWithHistory() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		MiPlayerActivity a = start("show3", 1, 0);
		waitFor(() -> plays(a, MEDIA + "show3/ep1.mp4"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// State 4 is awaited before any key is sent.
		waitFor(() -> a.state == 4);

		// right held: 10 s at once, then growing steps until released; play resumes at the target
		int from = a.currentPosition;
		// The wait needs the immediate 10000 ms plus at least two more 18000 ms steps: for
		// example, from 1000 through 11000 to at least 47000. The player reaches the target only
		// after release and a second of looper time.
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, true);
		assertEquals(from + 10000, a.currentPosition);
		waitFor(() -> a.currentPosition >= from + 10000 + 18000 * 2);
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, false);
		int target = a.currentPosition;
		assertTrue(target >= from + 10000 + 18000 * 2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(target, a.player.getCurrentPosition(), 100);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitFor(() -> a.state == 4);

		// center pauses with the pause icon and resumes
		press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
		// The checks read the MediaPlayer's own playing flag, not the activity's state field.
		assertFalse(a.player.mediaPlayer.isPlaying());
		assertEquals(View.VISIBLE, view(a, "playPauseIcon").getVisibility());
		press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
		assertTrue(a.player.mediaPlayer.isPlaying());
		assertEquals(View.GONE, view(a, "playPauseIcon").getVisibility());

		// up and down change the volume
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Volume 7 raised one step gives 8, shown as text, and lowering it returns to 7.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		press(a, KeyEvent.KEYCODE_DPAD_UP, true);
		assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals("8", ((TextView) view(a, "playVolumeView")).getText().toString());
		press(a, KeyEvent.KEYCODE_DPAD_DOWN, true);
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// menu opens the settings; another definition plays the same episode from where it was
		press(a, KeyEvent.KEYCODE_MENU, true);
		// Right moves to the next definition choice and center applies it; the -sd file of episode
		// 1 is opened, and the position is compared with 1000 ms of slack.
		assertTrue(a.cloudSession.inSettings);
		assertEquals(View.VISIBLE, view(a, "playSettingsView").getVisibility());
		int position = a.player.getCurrentPosition();
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, true);
		press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
		waitFor(() -> plays(a, MEDIA + "show3/ep1-sd.mp4"));
		assertEquals(1, a.cloudSession.getEpisodeNo());
		assertEquals(position, a.player.getCurrentPosition(), 1000);

		// Back finishes to Cloudbox and records the show at the head of the recent-watched list,
		// which is stored as bytes.
		press(a, KeyEvent.KEYCODE_BACK, true);
		assertTrue(a.isFinishing());
		assertEquals(Cloudbox.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		RecentList recent = RecentList.parseFrom(Cocos2dxLocalStorage.getByteItem("recentwatchedlist"));
		assertEquals("recentwatched_show3", recent.getKey(0));
	}

	@Test
	public void aFailingUrlIsRefetchedOnceThenTheErrorShows() throws Exception {
		// Opening the variant throws an IOException, so every attempt to open it fails at
		// setDataSource.
		ShadowMediaPlayer.addException(DataSource.toDataSource(VARIANT), new IOException("gone"));
		AppPrefs.getInstance(RuntimeEnvironment.getApplication()).putString("share_play_time_conf", "show2");
		MiPlayerActivity a = start("show2", 100, 0);
		// The wait ends once a single error report and at least two play counts have arrived; the
		// counts must then be exactly two, with one playurl fetch and reason 3.
		waitFor(() -> server.playErrors.size() == 1 && server.playTimes.size() >= 2);
		// the playlist's variant was opened (and its play counted) twice: before and after the one refetch
		assertEquals(1, server.requestsTo("/media/playurl").size());
		assertEquals(2, server.playTimes.size());
		assertEquals("3", server.playErrors.get(0).get("reason"));
		assertErrorScreen(a);
	}

	/**
	 * The error screen is the loading animation whose first frame was made from mi_icon_error,
	 * together with a message containing the fixed text.
	 */
	static void assertErrorScreen(MiPlayerActivity a) {
		AnimationDrawable icon = (AnimationDrawable) ((ImageView) view(a, "live_loading_img")).getBackground();
		assertEquals(ResourceUtil.getDrawableId(a, "mi_icon_error"), shadowOf(icon.getFrame(0)).getCreatedFromResId());
		assertTrue(((TextView) view(a, "playMessageView")).getText().toString().contains("加载失败"));
	}

	@Test
	public void anUnknownItemShowsTheErrorScreenAndAnUnreadableOneStaysInErrorUntilOk() throws Exception {
		// the server's 404 is taken before the loading icon's animation has started
		MiPlayerActivity a = start("show9", 1, 0);
		// idle() runs what is queued without moving the clock; only after state 10 is reached does
		// a second of looper time pass.
		for (long end = System.currentTimeMillis() + 15000; a.state != 10 && System.currentTimeMillis() < end; ) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(10, a.state);
		assertErrorScreen(a);

		// Three bytes do not parse as a MediaItem; the activity still ends in state 10, and center
		// then finishes it.
		Intent unreadable = new Intent(RuntimeEnvironment.getApplication(), MiPlayerActivity.class).putExtra("url", new byte[] {1, 2, 3});
		ActivityController<MiPlayerActivity> c = Robolectric.buildActivity(MiPlayerActivity.class, unreadable).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(10, c.get().state);
		press(c.get(), KeyEvent.KEYCODE_DPAD_CENTER, true);
		assertTrue(c.get().isFinishing());
		// The lifecycle of this second activity is ended by hand.
		c.pause().stop().destroy();
	}
}
