/*
 * Exercises the CloudPlayer singleton through its listener. A plain MP4 plays from prepare through
 * progress, duration, a stalled seek and finish. An HLS URL with headers is then fetched through
 * the stub server, saved to a local file, and played from there until an error and stop. Events
 * are recorded as strings and awaited with a real-time timeout.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayerTest {
	/**
	 * Listener callbacks append to this list; the ordering checks compare positions in it.
	 */
	private final List<String> events = new ArrayList<String>();

	@Test
	public void reportsPlaybackEventsToItsListener() throws Exception {
		// Six seconds of media, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
		CloudPlayer player = CloudPlayer.getInstance(RuntimeEnvironment.getApplication());
		player.setSurfaceView(new SurfaceView(RuntimeEnvironment.getApplication()));
		player.setListener(new PlayerListener() {
			public void onFinish(CloudPlayer p) { events.add("finish"); }
			public void onPrepared() { events.add("prepared"); }
			public void onInfo(int info) { events.add("info" + info); }
			public void onError() { events.add("error"); }
			public void onProgress(int ms) { events.add("progress"); }
			public void onBufferingStart() { events.add("bufferingStart"); }
			public void onBufferingFinish() { events.add("bufferingEnd"); }
		});

		player.play("http://media.cloudbox.example/a.mp4", 0, null);
		await("prepared");
		await("progress");
		await("info" + CloudPlayer.DURATION_READY);
		assertEquals(6000, player.getDuration());
		// Seeking to 3500 puts the player in the stalled sub-state at once, and it stays there
		// until buffering ends.
		player.seekTo(3500);
		assertEquals(CloudPlayer.SUB_STATE_STALLED, player.subState);
		await("bufferingEnd");
		await("finish");
		// Prepared comes before the first progress, and every progress comes before finish.
		assertTrue(events.indexOf("prepared") < events.indexOf("progress"));
		assertTrue(events.lastIndexOf("progress") < events.indexOf("finish"));

		// with headers the playlist is fetched with them and played from the local copy
		StubServer server = StubServer.start();
		events.clear();
		ArrayList<String> headers = new ArrayList<String>();
		headers.add("X-Token: t1");
		// The playlist is requested once from the stub server, and the MediaPlayer opens the local
		// copy at getTargetPath, which holds segment b0.ts.
		player.play("http://api.cloudbox.example/media/b.m3u8", 0, headers);
		await("prepared");
		assertEquals(1, server.requestsTo("/media/b.m3u8").size());
		assertEquals(DataSource.toDataSource(CloudPlayer.getTargetPath()), shadowOf(player.mediaPlayer).getDataSource());
		assertTrue(new String(Files.readAllBytes(Paths.get(CloudPlayer.getTargetPath()))).contains("b0.ts"));
		shadowOf(player.mediaPlayer).invokeErrorListener(1, 0);
		await("error");
		// After stop the player is no longer prepared.
		player.stop();
		assertTrue(!player.isPrepared());
	}

	// Lets the player clock run on (the progress timer is a real Timer thread) until the event comes.
	private void await(String event) throws InterruptedException {
		// At most ten seconds of real time; each round advances the looper by 50 ms and sleeps 50
		// ms.
		long end = System.currentTimeMillis() + 10000;
		while (!events.contains(event) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(event + " in " + events, events.contains(event));
	}
}
