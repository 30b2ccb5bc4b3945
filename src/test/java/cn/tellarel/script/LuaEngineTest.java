/*
 * Runs LuaEngine against scripts served by the stub server. execute returns null while it
 * downloads a script, then runs the stored copy. run waits for the listener's onLuaUpdateSuccess
 * count to rise before the second call. The tests check stream urls built from the page url or
 * from the params, a refetch when mtime changes, error codes from failing scripts, and which
 * errors reach the local log.
 */
package cn.tellarel.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.prefs.AppPrefs;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LuaEngineTest {
	private static final String PAGE = "http://api.videobox.example/page/ep42.html";
	private static final String MEDIA = "http://api.videobox.example/media/";
	/**
	 * Counts onLuaUpdateSuccess calls; run treats a rise as the script being stored.
	 */
	private final AtomicInteger updates = new AtomicInteger();
	private StubServer server;
	private LuaEngine engine;

	@Before
	public void setUp() throws Exception {
		Robolectric.buildActivity(Cloudbox.class).setup();
		server = StubServer.start();
		engine = LuaEngine.getInstance(Cloudbox.getInstance());
		engine.prepare(new LuaUpdateListener() {
			public void onPlayUrlDetermined(String url) {
			}

			public void onLuaUpdateSuccess() {
				updates.incrementAndGet();
			}

			public void onPlayNext() {
			}
		});
	}

	private static LuaControlInfo script(String file, long mtime, String params) {
		LuaControlInfo info = new LuaControlInfo();
		// execute and useRes are both set to 1, and the download url is built from the file name
		// on the cloudbox host.
		info.setExecute(1);
		info.setUseRes(1);
		info.setSiteName("videobox");
		info.setFilename(file);
		info.setDownload("http://api.cloudbox.example/lua/" + file);
		info.setMtime(mtime);
		info.setParams(params);
		return info;
	}

	/** The first call only fetches the script (null); once it is stored, the script runs. */
	private LuaScriptResult run(String url, LuaControlInfo info) throws Exception {
		int before = updates.get();
		// The first call only starts the download and must return null.
		assertNull(engine.execute(url, info, null));
		long end = System.currentTimeMillis() + 5000;
		while (updates.get() == before) {
			// Five seconds of real time for the download before the test fails.
			assertTrue("script not downloaded", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		return engine.execute(url, info, null);
	}

	@Test
	public void runsTheServedScriptAndFetchesANewerOneAgain() throws Exception {
		LuaControlInfo info = script("site.lua", 1700000000L,
				"{\"vid\":\"x7\",\"defs\":[{\"code\":\"hd\",\"name\":\"高清\"},{\"code\":\"sd\",\"name\":\"标清\"}]}");
		LuaScriptResult r = run(PAGE, info);
		assertTrue(r.isSuccess());
		assertEquals(2, r.getStreams().size());
		// The page name ep42 and the first def code hd give ".../ep42/hd.mp4", and the def's name
		// becomes the stream's format.
		assertEquals(MEDIA + "ep42/hd.mp4", r.getStreams().get(0).url);
		assertEquals("高清", r.getStreams().get(0).format);
		assertEquals(MEDIA + "ep42/sd.mp4", r.getStreams().get(1).url);
		// the carousel gives no page url: the cached script takes the id from the params
		assertEquals(MEDIA + "x7/hd.mp4", engine.execute(null, info, null).getStreams().get(0).url);
		assertEquals(1, server.requestsTo("/lua/site.lua").size());

		// A newer mtime makes the engine fetch the script again, which counts a second request.
		info.setMtime(1700000100L);
		assertEquals(MEDIA + "x7/hd.mp4", run(null, info).getStreams().get(0).url);
		assertEquals(2, server.requestsTo("/lua/site.lua").size());
	}

	@Test
	public void failedScriptsGiveTheirCodesAndLoggableOnesAreReported() throws Exception {
		LuaControlInfo crash = script("crash.lua", 1700000000L, "{\"errorVate\":1}");
		LuaScriptResult r = run(PAGE, crash);
		assertFalse(r.isSuccess());
		// The script given errorVate 1 fails with code 16.
		assertEquals(16, r.getErrorCode());

		LuaControlInfo encrypted = script("encrypted.lua", 1700000000L, "{\"vid\":\"x7\",\"defs\":[]}");
		encrypted.setEncrypt(1);
		// An item flagged encrypted fails with code 17.
		assertEquals(17, run(PAGE, encrypted).getErrorCode());

		engine.reportError(encrypted, 35, "LUA SCRIPT TIMEOUT");
		engine.reportError(crash, 35, "LUA SCRIPT TIMEOUT");
		String log = AppPrefs.getInstance(null).getString("local_log_key");
		assertTrue(log, log.contains("\"type\":\"lua\"") && log.contains("crash.lua"));
		// Of the two errors reported, only crash.lua's is written to local_log_key as a "lua"
		// record.
		assertFalse(log, log.contains("encrypted.lua"));
	}
}
