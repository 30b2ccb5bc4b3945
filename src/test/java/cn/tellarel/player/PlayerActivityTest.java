/*
 * Drives PlayerActivity under Robolectric against a local stub server, and asserts on what that
 * server records: requests, play-time reports, play errors and log batches. start builds the
 * activity from a serialized MediaItem and fires the surface callbacks by hand so playback can
 * begin. waitFor then advances the main looper in 10 ms steps, alongside real time, until a
 * condition holds or 15 s pass. plays ties the two together by checking that the player is
 * prepared on a given source. Each source reports 20 s of duration by default, and the timings
 * below depend on that.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.RecentList;
import cn.tellarel.utils.ResourceUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.json.JSONArray;
import org.json.JSONObject;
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
public class PlayerActivityTest {
	/**
	 * Base of the urls the server returns for show1; episode 1 plays from here and episode 2 from
	 * its two segments.
	 */
	static final String MEDIA = "http://api.videobox.example/media/show1/";
	static final String SHOW3 = "http://api.videobox.example/media/show3/";
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		// With every source 20000 ms long, episode 1 ends 20 s in and each segment of episode 2
		// lasts 20 s, which gives the 40000 duration checked later.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
	}

	/** Starts the player as the engine does, with the episode's MediaItem bytes, and creates its surface. */
	public static ActivityController<PlayerActivity> start(String meid, int site, int historyMs, String category) {
		// historyMs becomes recordLength, the position playback is expected to resume from, and
		// the category goes in relateId. Episode 1 of 2 means the end of episode 1 leads on to
		// episode 2.
		MediaItem item = MediaItem.newBuilder().setTitle("Show").setMeid(meid).setRelateId(category).setEpisodeNo(1)
				.setTotalEpisodes(2).setSite(site).setSiteName("videosite").setEdition(1).setQuality("hd")
				.setRecordLength(historyMs).build();
		// The item travels as protobuf bytes under the "url" extra; the error test passes bytes
		// that do not parse through the same extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", item.toByteArray());
		ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
		SurfaceView surface = (SurfaceView) c.get().findViewById(ResourceUtil.getId(c.get(), "playSurfaceView"));
		// The fake surface holder only collects callbacks, so each one is told by hand that the
		// surface exists; the activity's surface callbacks never run otherwise.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
		}
		return c;
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Real-time limit: a condition that never holds fails the test after 15 s instead of
		// hanging.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// the fake clock follows the real one, so the player's delayed messages come
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			// The real sleep gives work on other threads, such as the stub server's replies, time
			// to progress between looper steps.
			Thread.sleep(10);
		}
	}

	static boolean plays(PlayerActivity a, String url) {
		// Both parts must hold: prepared, and on exactly this source, so a url with a query such
		// as "?fresh=1" counts as a different source.
		return a.cloudPlayer.isPrepared() && DataSource.toDataSource(url).equals(shadowOf(a.cloudPlayer.mediaPlayer).getDataSource());
	}

	@Test
	public void playsEpisodesAndSegmentsInTurnAndReportsThePlays() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// show1 is in this list, and the test expects exactly one play-time report for it.
		AppPrefs.getInstance(app).putString("share_play_time_conf", "show1,show9");
		// A size of 2 makes two records one batch; the uploaded batch holds another record at
		// index 0 and the play record at index 1.
		AppPrefs.getInstance(app).putString("SLOG_SIZE", "2");
		ActivityController<PlayerActivity> c = start("show1", 1, 0, "movie");
		PlayerActivity a = c.get();
		// the Lua chain ran (its script is fetched), then the server's url opened after the 5 s intro
		waitFor(() -> plays(a, MEDIA + "ep1.mp4"));
		assertEquals(1, server.requestsTo("/media/episodes/show1").size());
		waitFor(() -> server.requestsTo("/lua/videosite.lua").size() == 1);
		// Playback starts about 5000 ms in, after the intro, within 200 ms.
		assertEquals(5000, a.cloudPlayer.getCurrentPosition(), 200);
		waitFor(() -> server.playTimes.size() == 1);
		assertEquals("show1", server.playTimes.get(0).get("meid"));
		// progress moves
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Three seconds of fake time from about 5000 ms must move lastPosition to at least 8000.
		waitFor(() -> a.lastPosition >= 8000);
		// the end plays episode 2, whose two segments play in turn
		ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
		waitFor(() -> plays(a, MEDIA + "ep2-1.mp4"));
		assertEquals(2, a.mediaSource.getEpisodeNo());
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		waitFor(() -> plays(a, MEDIA + "ep2-2.mp4"));
		// 40000 is the two 20000 ms segments added together, so the duration covers the whole
		// episode and not the segment playing.
		assertEquals(40000f, a.getCurrentDuration(), 0f);
		ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
		// Ending the last segment of the last episode finishes the player, and Cloudbox is started
		// next.
		waitFor(a::isFinishing);
		assertEquals(Cloudbox.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// on leaving, both plays reach the log upload as one "play" record
		c.destroy();
		waitFor(() -> server.logBatches.size() == 1);
		JSONArray batch = new JSONArray(server.logBatches.get(0));
		JSONObject play = batch.getJSONObject(1);
		assertEquals("play", play.getString("type"));
		assertEquals("show1-1", play.getJSONArray("data").getJSONObject(0).getString("meid"));
		assertEquals("show1-2", play.getJSONArray("data").getJSONObject(1).getString("meid"));
		// The second entry carries edition 2 even though the started item had edition 1.
		assertEquals(2, play.getJSONArray("data").getJSONObject(1).getInt("edition"));

		// again from a history position: now the downloaded script gives the stream
		PlayerActivity b = start("show1", 1, 12000, "movie").get();
		// The first run downloaded the site script, so this start is expected to take its stream
		// from the script instead of the server's url.
		waitFor(() -> plays(b, "http://api.videobox.example/lua/show1/ep1.mp4"));
		assertEquals(12000, b.cloudPlayer.getCurrentPosition(), 200);

		// the script's stream fails, and so does the url fetched again: the server's url plays from the history position
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://api.videobox.example/lua/show1/ep1.mp4"), new IOException("gone"));
		// Both the script's stream and the refetched "?fresh=1" url fail; playback must fall back
		// to the server's plain url and still seek to 12000.
		ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "ep1.mp4?fresh=1"), new IOException("gone"));
		PlayerActivity r = start("show1", 1, 12000, "movie").get();
		waitFor(() -> plays(r, MEDIA + "ep1.mp4"));
		assertEquals(12000, r.cloudPlayer.getCurrentPosition(), 200);

		// site 100 plays the m3u8 variant of the playlist it fetched first
		PlayerActivity m = start("show2", 100, 0, "movie").get();
		// Site 100 follows a different path, whose expected result is the 800k variant of the
		// fetched playlist.
		waitFor(() -> plays(m, "http://api.videobox.example/m3u8/show2/800k.m3u8"));
	}

	/**
	 * Returns whether the activity reported the key as handled.
	 */
	static boolean press(PlayerActivity a, int keyCode, boolean down) {
		KeyEvent e = new KeyEvent(down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keyCode);
		return down ? a.onKeyDown(keyCode, e) : a.onKeyUp(keyCode, e);
	}

	@Test
	public void keysSeekPauseChangeVolumeAndBackLeavesWithHistory() throws Exception {
		// Ten-minute media, so the seeks of tens of seconds below stay inside the stream.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		// Seeds the engine's localStorage with a one-item recent_update list before the player
		// starts.
		Cocos2dxLocalStorage.setByteItem("recent_update",
				"{\"tlist\":{\"movie\":[{\"name\":\"New One\",\"img\":\"http://api.cloudbox.example/none.png\",\"url\":\"play://new1\"}]}}".getBytes());
		PlayerActivity a = start("show3", 1, 0, "movie").get();
		waitFor(() -> plays(a, SHOW3 + "ep1.mp4"));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// Waits for playState 4, after which the loading layout is expected to be gone.
		waitFor(() -> a.playState == 4);
		assertEquals(View.GONE, a.findViewById(ResourceUtil.getId(a, "playLoadingLayout")).getVisibility());

		// right held: 10 s at once, then growing steps until released; play resumes at the target
		int start = a.lastPosition;
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, true);
		// The first key-down moves lastPosition by exactly 10000 at once.
		assertEquals(start + 10000, a.lastPosition);
		// While the key stays down, at least two more 18000 ms steps must follow; from a start of
		// 6000 that is 6000 + 10000 + 36000 = 52000.
		waitFor(() -> a.lastPosition >= start + 10000 + 18000 * 2);
		press(a, KeyEvent.KEYCODE_DPAD_RIGHT, false);
		int target = a.lastPosition;
		assertTrue(target >= start + 10000 + 18000 * 2);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After release and one second, the player sits at the seek target within 200 ms.
		assertEquals(target, a.cloudPlayer.getCurrentPosition(), 200);
		// left: 10 s back
		press(a, KeyEvent.KEYCODE_DPAD_LEFT, true);
		press(a, KeyEvent.KEYCODE_DPAD_LEFT, false);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One left press and release lands 10000 ms before the earlier target.
		assertEquals(target - 10000, a.cloudPlayer.getCurrentPosition(), 200);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		waitFor(() -> a.playState == 4);

		// center pauses (the settings panel opens) and resumes
		press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
		// The first center press pauses and opens the settings panel; the second resumes.
		assertFalse(a.cloudPlayer.mediaPlayer.isPlaying());
		assertTrue(a.mediaSource.inSettings);
		press(a, KeyEvent.KEYCODE_DPAD_CENTER, true);
		assertTrue(a.cloudPlayer.mediaPlayer.isPlaying());

		// up and down change the volume
		int volume = a.controls.getVolume();
		press(a, KeyEvent.KEYCODE_DPAD_UP, true);
		// Each up or down press changes the volume by one step.
		assertEquals(volume + 1, a.controls.getVolume());
		press(a, KeyEvent.KEYCODE_DPAD_DOWN, true);
		assertEquals(volume, a.controls.getVolume());

		// back shows the exit notice, back closes it; its exit button leaves to Cloudbox
		View notice = a.findViewById(ResourceUtil.getId(a, "relExitNotice"));
		press(a, KeyEvent.KEYCODE_BACK, true);
		assertEquals(View.VISIBLE, notice.getVisibility());
		press(a, KeyEvent.KEYCODE_BACK, true);
		assertEquals(View.GONE, notice.getVisibility());
		// The third back press opens the notice again, so its exit button can be clicked.
		press(a, KeyEvent.KEYCODE_BACK, true);
		// Position read before leaving; the saved recordLength must match it within 1000 ms.
		int position = a.cloudPlayer.getCurrentPosition();
		a.findViewById(ResourceUtil.getId(a, "tvExitPlayer")).performClick();
		assertTrue(a.isFinishing());
		assertEquals(Cloudbox.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		RecentList recent = RecentList.parseFrom(Cocos2dxLocalStorage.getByteItem("recentwatchedlist"));
		// The recent list's keys are "recentwatched_" plus the meid, and this show comes first.
		assertEquals("recentwatched_show3", recent.getKey(0));
		MediaItem saved = MediaItem.parseFrom(Cocos2dxLocalStorage.getByteItem("recentwatched_show3"));
		assertEquals(position, saved.getRecordLength(), 1000);
	}

	@Test
	public void aFailingUrlIsRefetchedOnceThenTheErrorShows() throws Exception {
		// Only the plain url and "?fresh=2" fail, so the first player gets through on its one
		// refetch ("?fresh=1").
		ShadowMediaPlayer.addException(DataSource.toDataSource(SHOW3 + "ep1.mp4"), new IOException("gone"));
		ShadowMediaPlayer.addException(DataSource.toDataSource(SHOW3 + "ep1.mp4?fresh=2"), new IOException("gone"));
		PlayerActivity a = start("show3", 1, 0, "movie").get();
		waitFor(() -> plays(a, SHOW3 + "ep1.mp4?fresh=1"));
		// The item's edition 1 is sent as a query parameter of the refetch request.
		assertEquals("1", server.requestsTo("/media/playurl").get(0).query.get("edition"));

		PlayerActivity b = start("show3", 1, 0, "movie").get();
		// In the second player the plain url fails, and so does its refetch ("?fresh=2"). The
		// error is reported once with that url and reason 3, and no third fetch follows: two
		// playurl requests over both players.
		waitFor(() -> server.playErrors.size() == 1);
		assertEquals(SHOW3 + "ep1.mp4?fresh=2", server.playErrors.get(0).get("url"));
		assertEquals("3", server.playErrors.get(0).get("reason"));
		assertEquals(2, server.requestsTo("/media/playurl").size());
		assertEquals(View.VISIBLE, b.findViewById(ResourceUtil.getId(b, "playErrorView")).getVisibility());
		// The toast must hold the expected failure message.
		assertTrue(((TextView) b.findViewById(ResourceUtil.getId(b, "playToastText"))).getText().toString().contains("加载失败"));

		// an unreadable item shows the error screen, and OK leaves
		Intent unreadable = new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("url", new byte[] {1, 2, 3});
		// Bytes that are not a valid MediaItem must lead straight to the error view, not a crash.
		ActivityController<PlayerActivity> u = Robolectric.buildActivity(PlayerActivity.class, unreadable).setup();
		assertEquals(View.VISIBLE, u.get().findViewById(ResourceUtil.getId(u.get(), "playErrorView")).getVisibility());
		// On the error screen the center key is handled and finishes the activity.
		assertTrue(press(u.get(), KeyEvent.KEYCODE_DPAD_CENTER, true));
		assertTrue(u.get().isFinishing());
		u.pause().stop().destroy();
	}
}
