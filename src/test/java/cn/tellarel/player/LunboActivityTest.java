package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.prefs.AppPrefs;
import cn.tellarel.utils.ResourceUtil;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LunboActivityTest {
	private static final String MEDIA = "http://api.videobox.example/media/";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		// Each vid plays hd.mp4 under MEDIA for 60000 ms, so idling 60 s ends an item.
		for (String vid : new String[] {"sv101", "sv102", "sv103", "sv202", "sv203"}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MEDIA + vid + "/hd.mp4"),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
	}

	@Test
	public void playsTheListsScriptUrlsInALoopWithItsControlsAndReportsOnLeaving() throws Exception {
		// A first run downloads the scripts, so this run plays every item.
		fetchScripts("all");
		// Repeat 1: after the last item the list starts again.
		ActivityController<LunboActivity> controller = start("all", 1);
		LunboActivity a = controller.get();
		awaitPlaying(a, "sv101", "猫咪合集");
		// The movie button shows only for items that have a target: not the first, but the second.
		assertEquals(View.GONE, view(a, "ivMovie").getVisibility());
		// the end of an item plays the next; the last is followed by the first
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		awaitPlaying(a, "sv102", "海边日落");
		assertEquals(View.VISIBLE, view(a, "ivMovie").getVisibility());
		key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
		awaitPlaying(a, "sv103", "城市夜景");
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		awaitPlaying(a, "sv101", "猫咪合集");
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		awaitPlaying(a, "sv103", "城市夜景");
		key(a, KeyEvent.KEYCODE_DPAD_LEFT);
		awaitPlaying(a, "sv102", "海边日落");

		// center pauses with the control bar shown, and again resumes
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.VISIBLE, view(a, "relControl").getVisibility());
		assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player().mediaPlayer).getState());
		key(a, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(View.GONE, view(a, "relControl").getVisibility());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player().mediaPlayer).getState());

		// up and down change the music volume and show the volume bar
		AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5, up gives 6, down twice gives 4. The bar hides within 5 s.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		key(a, KeyEvent.KEYCODE_DPAD_UP);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(View.VISIBLE, view(a, "play_volume_progress").getVisibility());
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		key(a, KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		assertEquals(View.GONE, view(a, "play_volume_progress").getVisibility());

		// the movie button goes home with the item's target
		view(a, "ivMovie").performClick();
		// The target of the item playing (sv102) becomes the current play URL.
		assertEquals("http://api.videobox.example/page/movie7.html", PlayerActivity.currentPlayUrl);
		assertEquals(Cloudbox.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());

		// Set just before leaving, and lastRecord then waits for the shortvideo record to reach
		// the server.
		AppPrefs.getInstance(a).putString("SLOG_SIZE", "2");
		leave(controller);
		JSONArray items = lastRecord().getJSONArray("data");
		String seen = "";
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			seen += item.getString("svid") + ":" + item.getInt("type") + " ";
			assertTrue(item.getLong("duration") >= 0);
		}
		// One entry per item, in play order, svid without "sv". The type is 1 when left by right,
		// -1 when left by left, and 0 when the item ended or the carousel was left.
		assertEquals("101:0 102:1 103:0 101:-1 103:-1 102:0 ", seen);
	}

	@Test
	public void skipsItemsWhoseScriptFailsOrTimesOutAndLeavesOnABadList() throws Exception {
		// the slow item would play sv202 if its timeout did not skip it; the first item has no name
		fetchScripts("skips");
		ActivityController<LunboActivity> controller = start("skips", 0);
		awaitPlaying(controller.get(), "sv203", "好脚本");
		// Index 1: fetchScripts made the first /shortvideo request.
		assertEquals("skips", server.requestsTo("/shortvideo").get(1).query.get("lid"));
		// played once, the list ends with its last item, which is reported once
		shadowOf(Looper.getMainLooper()).idleFor(60, TimeUnit.SECONDS);
		await(controller.get()::isFinishing);
		AppPrefs.getInstance(controller.get()).putString("SLOG_SIZE", "2");
		leave(controller);
		JSONArray played = lastRecord().getJSONArray("data");
		String svids = "";
		for (int i = 0; i < played.length(); i++) {
			svids += played.getJSONObject(i).getString("svid") + " ";
			// The skipped and timed-out items are reported too, each with a duration under 600.
			assertTrue(played.getJSONObject(i).getLong("duration") < 600);
		}
		assertEquals("201 202 203 ", svids);

		// an empty list, and a list the server does not have (no surface: the reply comes first here)
		for (String lid : new String[] {"empty", "missing"}) {
			// Counted before, so exactly one new toast is expected per bad list.
			int toasts = ShadowToast.shownToastCount();
			LunboActivity bad = Robolectric.buildActivity(LunboActivity.class, intent(lid, 1)).setup().get();
			await(bad::isFinishing);
			assertEquals(toasts + 1, ShadowToast.shownToastCount());
			assertEquals("数据异常...", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
		}
	}

	private static CloudPlayer player() {
		return CloudPlayer.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The intent of the engine's 1121 command. */
	private static Intent intent(String lid, int repeat) {
		return new Intent(RuntimeEnvironment.getApplication(), LunboActivity.class)
				.putExtra("data", "{\"repeat\":" + repeat + ",\"lid\":\"" + lid + "\"}");
	}

	/** Starts the carousel as the engine's 1121 command does, and lets its surface come up. */
	private static ActivityController<LunboActivity> start(String lid, int repeat) {
		ActivityController<LunboActivity> controller = Robolectric.buildActivity(LunboActivity.class, intent(lid, repeat)).setup();
		// Robolectric makes no surface of its own: its callbacks are called here by hand.
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(controller.get());
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		return controller;
	}

	/** Leaves the carousel as the device does: its surface goes, then the activity. */
	private static void leave(ActivityController<LunboActivity> controller) {
		ShadowSurfaceView.FakeSurfaceHolder holder = holder(controller.get());
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// The surface goes before the activity is paused.
		controller.pause().stop().destroy();
	}

	private static ShadowSurfaceView.FakeSurfaceHolder holder(LunboActivity a) {
		return shadowOf((SurfaceView) view(a, "playSurfaceView")).getFakeSurfaceHolder();
	}

	/** A first run skips items until their scripts are downloaded: run the list until one plays. */
	private static void fetchScripts(String lid) throws Exception {
		ActivityController<LunboActivity> controller = start(lid, 1);
		// Prepared with a visible title means an item actually plays, not one being skipped.
		await(() -> player().isPrepared() && controller.get().titleView.getVisibility() == View.VISIBLE);
		leave(controller);
	}

	private static void awaitPlaying(LunboActivity a, String vid, String title) throws Exception {
		DataSource url = DataSource.toDataSource(MEDIA + vid + "/hd.mp4");
		// The data source is checked as well: the shared player may still be prepared with the
		// previous item.
		await(() -> player().isPrepared() && url.equals(shadowOf(player().mediaPlayer).getDataSource())
				&& a.titleView.getVisibility() == View.VISIBLE);
		assertEquals(title, a.titleView.getText().toString());
	}

	private static void key(LunboActivity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		// Idle so what the keys post to the main looper runs before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View view(LunboActivity a, String id) {
		return a.findViewById(ResourceUtil.getId(a, id));
	}

	/** The last "shortvideo" record of the uploaded logs, once the app has taken the upload's reply. */
	private JSONObject lastRecord() throws Exception {
		AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
		// Pending logs are kept under two prefs keys; the record must have left both.
		await(() -> server.logBatches.stream().anyMatch(b -> b.contains("shortvideo"))
				&& !(prefs.getString("local_log_key") + prefs.getString("local_log_key_2")).contains("shortvideo"));
		JSONObject found = null;
		for (String batch : server.logBatches) {
			JSONArray array = new JSONArray(batch);
			for (int i = 0; i < array.length(); i++) {
				// The last match across all batches wins.
				if ("shortvideo".equals(array.getJSONObject(i).optString("type"))) {
					found = array.getJSONObject(i);
				}
			}
		}
		return found;
	}

	// The main looper's clock runs with the wall clock: the player's progress timer is a real thread.
	private static void await(BooleanSupplier condition) throws Exception {
		// Fails after 15 s of wall time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
			Thread.sleep(10);
		}
	}
}
