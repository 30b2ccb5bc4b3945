/*
 * Tests LogReporter's batching against the stub server: records gather until the SLOG_SIZE
 * threshold, then one upload sends them with a leading "hardware" record. The server's logLevel
 * and logLine replies are expected to change the level filter and the batch size for later
 * records. Failed and overlapping uploads must not lose records.
 */
package cn.tellarel.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.prefs.AppPrefs;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {
	/**
	 * Polls for up to 500 × 10 ms, and keeps waiting while an upload is in flight, so the reply is
	 * handled before the exact count is asserted.
	 */
	private static void waitFor(StubServer server, int batches, LogReporter reporter) throws Exception {
		for (int i = 0; i < 500 && (server.logBatches.size() < batches || reporter.uploading); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(batches, server.logBatches.size());
	}

	@Test
	public void batchesUploadAtTheThresholdAndTheReplySetsLevelAndSize() throws Exception {
		StubServer server = StubServer.start();
		Cloudbox cloudbox = Robolectric.buildActivity(Cloudbox.class).setup().get();
		AppPrefs.getInstance(cloudbox).putString("SLOG_SIZE", "3");
		server.logLevel = "3";
		// The reply to the first upload sets level 3 and a batch size of 2 for later records.
		server.logLine = "2";
		LogReporter reporter = LogReporter.getInstance(cloudbox);

		reporter.logEvent(4, "play", "a");
		reporter.logEvent(4, "play", "b");
		waitFor(server, 1, reporter);
		JSONArray batch = new JSONArray(server.logBatches.get(0));
		// Three entries: the hardware record and events "a" and "b", which reached the threshold
		// of 3.
		assertEquals(3, batch.length());
		assertEquals("hardware", batch.getJSONObject(0).getString("type"));
		assertEquals("b", batch.getJSONObject(2).getString("data"));

		// level 3 now drops level 4; a batch of 2 (with the hardware record) is sent at once
		reporter.logEvent(4, "play", "dropped");
		// The level-4 event is dropped, so nothing is stored in the second slot.
		assertEquals("", AppPrefs.getInstance(cloudbox).getString("local_log_key_2"));
		reporter.logEvent(1, "play", "c");
		waitFor(server, 2, reporter);
		assertTrue(server.logBatches.get(1).contains("\"c\""));
	}

	@Test
	public void aBatchWhoseUploadFailedIsSentAgain() throws Exception {
		StubServer server = StubServer.start();
		Cloudbox cloudbox = Robolectric.buildActivity(Cloudbox.class).setup().get();
		AppPrefs.getInstance(cloudbox).putString("SLOG_SIZE", "2");
		LogReporter reporter = LogReporter.getInstance(cloudbox);
		server.failing.add("/report");

		// The upload fails; one request is seen but no batch is recorded.
		reporter.logEvent(1, "play", "lost?");
		waitFor(server, 0, reporter);
		assertEquals(1, server.requestsTo("/report").size());

		server.failing.clear();
		AppPrefs.getInstance(cloudbox).putString("SLOG_SIZE", "5");
		reporter.logEvent(1, "play", "next");
		waitFor(server, 1, reporter);
		// The next upload carries the failed record along with the new one.
		assertTrue(server.logBatches.get(0).contains("lost?"));

		// the other slot fills while an upload is in flight: it is sent after the reply, not lost
		AppPrefs.getInstance(cloudbox).putString("SLOG_SIZE", "2");
		server.logLine = "2";
		reporter.logEvent(1, "play", "first");
		reporter.logEvent(1, "play", "second");
		// "first" goes out with the hardware record; "second" fills the other slot while that
		// upload is in flight.
		waitFor(server, 2, reporter);
		reporter.logEvent(1, "play", "third");
		waitFor(server, 3, reporter);
		assertTrue(server.logBatches.get(2).contains("second"));
		// "second" was kept and goes out in the next batch, together with "third".
		assertTrue(server.logBatches.get(2).contains("third"));
	}
}
