/*
 * Checks that a resumed PlayerActivity sends a heartbeat to the stub server with the stored ucode,
 * keeps a follow-up scheduled on heartBeatHandler as message 9999, and stops rescheduling once
 * paused. The device id, MAC and ucode are set to the values the stub server's user data expects,
 * and accepted answers are counted from the activity's log.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import cn.tellarel.cloudbox.Cloudbox;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatTest {

	@Test
	public void resumedPlayerSendsSignedHeartbeatAndKeepsOneScheduled() throws Exception {
		StubServer server = StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		Context app = RuntimeEnvironment.getApplication();
		// the device that stubs/server/data/user/devices binds the user to
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo())
				.setMacAddress("02:00:00:00:00:0a");
		// This value is expected back as the heartbeat's ucode query parameter.
		Cocos2dxHelper.setStringForKey("user_ucode", "U1001");
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(600000, 0));

		ActivityController<PlayerActivity> controller = PlayerActivityTest.start("show3", 1, 0, "movie");
		PlayerActivity activity = controller.get();
		// The first heartbeat goes out on start, before any clock movement.
		awaitAnswers(1);
		assertTrue(activity.heartBeatHandler.hasMessages(9999));

		// Three hundred seconds of looper time are enough for a second heartbeat and a new pending
		// one.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
		awaitAnswers(2);
		List<StubServer.Request> sent = server.requestsTo("/user/heartbeat");
		assertEquals(2, sent.size());
		assertEquals("U1001", sent.get(0).query.get("ucode"));
		assertTrue(activity.heartBeatHandler.hasMessages(9999));

		// paused, the pending heartbeat is the last one
		controller.pause();
		// The same span after pause leaves nothing pending.
		shadowOf(Looper.getMainLooper()).idleFor(300, TimeUnit.SECONDS);
		assertFalse(activity.heartBeatHandler.hasMessages(9999));
	}

	// Waits until the app has logged the given number of accepted heartbeat answers.
	private static void awaitAnswers(int n) throws InterruptedException {
		// All answers logged under BasePlayerActivity.TAG are recounted each round, since the log
		// keeps growing; a line counts when it ends with the accepted result. The final assert
		// needs exactly n, so an extra answer also fails.
		long end = System.currentTimeMillis() + 10000;
		int accepted = 0;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			accepted = 0;
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BasePlayerActivity.TAG)) {
				accepted += item.msg.endsWith("result == {\"code\":1}") ? 1 : 0;
			}
			if (accepted >= n) {
				break;
			}
			Thread.sleep(20);
		}
		assertEquals(n, accepted);
	}
}
