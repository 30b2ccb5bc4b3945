/*
 * Robolectric tests that drive Cloudbox's message handler directly. Each test posts a command
 * number with its argument and runs the main looper. It then checks the activity started, the file
 * or package effect, or the call recorded in Cocos2dxActivity.nativeCalls. The remote-install test
 * also talks HTTP to LittleServer on port 8090 and polls for work finished outside the handler's
 * own run.
 */
package cn.tellarel.cloudbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import cn.tellarel.player.LunboActivity;
import cn.tellarel.player.MiPlayerActivity;
import cn.tellarel.player.PlayerActivity;
import cn.tellarel.player.WebViewActivity;
import cn.tellarel.server.LittleServer;

import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CommandHandlerTest {
	private StubServer server;
	private ActivityController<Cloudbox> controller;
	private Cloudbox cloudbox;

	@Before
	public void startCloudbox() throws Exception {
		server = StubServer.start();
		controller = Robolectric.buildActivity(Cloudbox.class).setup();
		cloudbox = controller.get();
		// Native calls made during setup are cleared, so indexes like nativeCalls.get(0) count
		// only the test's own calls.
		Cocos2dxActivity.nativeCalls.clear();
	}

	/**
	 * Idling the main looper runs the handler before send returns, so assertions right after it
	 * see the command's effects.
	 */
	private void send(int what, int arg1, Object obj) {
		Cloudbox.mHandler.sendMessage(Cloudbox.mHandler.obtainMessage(what, arg1, 0, obj));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pops the next recorded activity start, or gives null when there is none.
	 */
	private Intent nextStarted() {
		return shadowOf(cloudbox).getNextStartedActivity();
	}

	/**
	 * Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each round so messages
	 * posted from background threads get handled.
	 */
	private void waitUntil(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void playCommandsStartTheirActivitiesWithTheirExtras() {
		// The int station id arrives as the string extra "7".
		send(999, 0, 7);
		Intent live = nextStarted();
		assertEquals(new ComponentName(cloudbox, LiveActivity.class), live.getComponent());
		assertEquals("7", live.getStringExtra("stationId"));

		byte[] item = {1, 2, 3};
		send(1000, 0, item);
		Intent player = nextStarted();
		assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
		assertArrayEquals(item, player.getByteArrayExtra("url"));
		// With the manufacturer set to XIAOMI, the same command opens MiPlayerActivity instead.
		ShadowBuild.setManufacturer("XIAOMI");
		send(1000, 0, item);
		assertEquals(MiPlayerActivity.class.getName(), nextStarted().getComponent().getClassName());

		// The JSON argument is passed through unchanged as the "data" extra, here and for 1122.
		send(1121, 0, "{\"repeat\":1,\"lid\":\"5\"}");
		Intent lunbo = nextStarted();
		assertEquals(LunboActivity.class.getName(), lunbo.getComponent().getClassName());
		assertEquals("{\"repeat\":1,\"lid\":\"5\"}", lunbo.getStringExtra("data"));

		send(1122, 0, "{\"url\":\"http://api.cloudbox.example/page.html\"}");
		Intent web = nextStarted();
		assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("{\"url\":\"http://api.cloudbox.example/page.html\"}", web.getStringExtra("data"));
	}

	@Test
	public void theRemoteInstallServiceServesThePageAndInstallsAnUploadedApk() throws Exception {
		// Command 1112 starts the service; the test waits for the field, by which point
		// Cloudbox.html must hold a page with a form.
		send(1112, 0, null);
		waitUntil(() -> cloudbox.mMyLittleServer != null);
		assertTrue(Cloudbox.html.contains("<form"));

		// A plain GET gets the page back byte for byte.
		HttpURLConnection get = (HttpURLConnection) new URL("http://localhost:" + LittleServer.PORT + "/").openConnection();
		assertEquals(Cloudbox.html, new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

		// The payload has a 0xff byte and ends in CRLF. This checks that non-ASCII bytes survive,
		// and that the end search stops at "\r\n--XyZ" rather than at the payload's own line
		// break.
		byte[] apk = {'P', 'K', 3, 4, (byte) 0xff, 0, '\r', '\n'};
		HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:" + LittleServer.PORT + "/").openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"game.apk\"\r\n"
				+ "Content-Type: application/vnd.android.package-archive\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		body.write(apk);
		body.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.ISO_8859_1));
		OutputStream out = post.getOutputStream();
		out.write(body.toByteArray());
		out.close();
		assertEquals(200, post.getResponseCode());
		// Under this setup the Cocos2dx writable path is the app's files directory.
		File stored = new File(cloudbox.getFilesDir(), "game.apk");
		assertArrayEquals(apk, Files.readAllBytes(stored.toPath()));

		// 1001 and 995 hand it to the system installer
		waitUntil(() -> shadowOf(cloudbox.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(cloudbox.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("file://" + stored.getAbsolutePath(), install.getDataString());

		// 1111 stops the service and clears the field.
		send(1111, 0, null);
		assertNull(cloudbox.mMyLittleServer);
	}

	@Test
	public void fileAndAppCommandsDeleteLaunchUninstallAndInstall() throws Exception {
		File doomed = new File(cloudbox.getFilesDir(), "old.apk");
		File kept = new File(cloudbox.getFilesDir(), "keep.apk");
		Files.write(doomed.toPath(), new byte[] {1});
		Files.write(kept.toPath(), new byte[] {1});
		// 1003 deletes only the given path.
		send(1003, 0, doomed.getPath());
		assertFalse(doomed.exists());
		assertTrue(kept.exists());

		// an app that is not installed is not launched
		send(998, 0, "com.not.installed");
		assertNull(nextStarted());
		// Registering a launcher activity for the package lets 998 resolve and start it, and the
		// engine is then told to hide its surface.
		shadowOf(cloudbox.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.other.app", "com.other.app.Main"));
		shadowOf(cloudbox.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.other.app", "com.other.app.Main"),
				new android.content.IntentFilter(Intent.ACTION_MAIN) {
					{
						addCategory(Intent.CATEGORY_LAUNCHER);
					}
				});
		send(998, 0, "com.other.app");
		assertEquals("com.other.app.Main", nextStarted().getComponent().getClassName());
		assertTrue(Cocos2dxActivity.nativeCalls.contains("setWillHideSurface:true"));

		send(993, 0, "com.other.app");
		Intent uninstall = nextStarted();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.other.app", uninstall.getDataString());

		// With arg1 1 the install goes through a PackageInstaller session; marking the only
		// session successful and idling delivers the INSTALL_DONE broadcast.
		send(995, 1, kept.getPath());
		PackageInstaller installer = cloudbox.getPackageManager().getPackageInstaller();
		assertEquals(1, installer.getAllSessions().size());
		shadowOf(installer).setSessionSucceeds(installer.getAllSessions().get(0).getSessionId());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cn.tellarel.INSTALL_DONE", shadowOf(cloudbox.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void theEngineIsToldTheNetworkName() {
		ConnectivityManager cm = (ConnectivityManager) cloudbox.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An ethernet connection yields the fixed label the test expects rather than a network
		// name.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
		send(1120, 0, null);
		assertEquals("nativeSetNetworkName:已连接", Cocos2dxActivity.nativeCalls.get(0));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wifi = (WifiManager) cloudbox.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		// The SSID carries quotes, as WifiManager reports it, and the engine receives HomeNet
		// without them.
		shadowOf(wifiInfo).setSSID("\"HomeNet\"");
		shadowOf(wifi).setConnectionInfo(wifiInfo);
		// A connectivity broadcast alone makes Cloudbox send the name again, as the second native
		// call.
		cloudbox.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("nativeSetNetworkName:HomeNet", Cocos2dxActivity.nativeCalls.get(1));
	}

	@Test
	public void statsAndBaiduPlayerCommands() {
		// MobclickAgent.records keeps the calls made, so 1101 and 1102 show up as resume and pause
		// for Cloudbox.
		MobclickAgent.records.clear();
		send(1101, 0, null);
		send(1102, 0, null);
		assertEquals("resume:Cloudbox", MobclickAgent.records.get(0));
		assertEquals("pause:Cloudbox", MobclickAgent.records.get(1));

		// 1114 starts the player by action, with the url as "src" in the "third_tv" bundle.
		send(1114, 0, "http://media.example/a.mp4");
		Intent baidu = nextStarted();
		assertEquals("com.baidu.tv.vedioplayer", baidu.getAction());
		assertEquals("http://media.example/a.mp4", baidu.getBundleExtra("third_tv").getString("src"));
	}

	@Test
	public void aVideoPickedInAPlayerIsHandedToTheEngineBackHome() {
		// A url left by a player is sent to the engine when Cloudbox resumes, then cleared so it
		// is handed over only once.
		PlayerActivity.currentPlayUrl = "http://api.cloudbox.example/media/7";
		controller.pause().resume();
		assertEquals("nativePlayUrl:http://api.cloudbox.example/media/7", Cocos2dxActivity.nativeCalls.get(0));
		assertNull(PlayerActivity.currentPlayUrl);
	}
}
