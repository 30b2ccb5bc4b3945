/*
 * Robolectric tests cover the exit notice that PlayerActivity shows on back. With page data stored
 * under "playMediaInfo", the notice fills its person and related slots from those sections.
 * Without page data, the picture slots are filled from the "recent_update" list for the activity's
 * category. Picking an item sets the play URL and returns to Cloudbox, and the points button runs
 * a QR-code login that polls the stub server until it confirms a user id. Starting and waiting
 * reuse PlayerActivityTest's helpers.
 */
package cn.tellarel.exitnotice;

import static cn.tellarel.player.PlayerActivityTest.start;
import static cn.tellarel.player.PlayerActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.player.PlayerActivity;
import cn.tellarel.proto.Image;
import cn.tellarel.proto.MediaItem;
import cn.tellarel.proto.PageData;
import cn.tellarel.proto.PageGroup;
import cn.tellarel.proto.PageSection;
import cn.tellarel.proto.PlayInfo;
import cn.tellarel.utils.ResourceUtil;

import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExitNoticeTest {
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		Robolectric.buildActivity(Cloudbox.class).setup();
		// Every source reports a 20-second duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(20000, 0));
	}

	static View view(PlayerActivity a, String id) {
		return a.findViewById(ResourceUtil.getId(a, id));
	}

	static String text(PlayerActivity a, String id) {
		return ((TextView) view(a, id)).getText().toString();
	}

	static void back(PlayerActivity a) {
		// onKeyDown is called directly, without dispatch or idling, so each check right after sees
		// only what the handler did synchronously.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static MediaItem item(String title, String subtitle, String url) {
		// Every item gets the same image URL; only the title, subtitle and play URL vary.
		return MediaItem.newBuilder().setTitle(title).setSubtitle(subtitle)
				.setImage(Image.newBuilder().setUrl("http://api.cloudbox.example/weixintv/qrcode.png"))
				.setPlayInfo(PlayInfo.newBuilder().setPlayUrl(url)).build();
	}

	@Test
	public void pageDataShowsActorsAndRelatedAndPickingOneGoesHomeWithIt() throws Exception {
		// The person section shows its first item by subtitle and hides the second slot. The
		// related section shows its first item by title and hides its second slot too, so one slot
		// per section is expected to be filled.
		PageData page = PageData.newBuilder()
				.addSections(PageSection.newBuilder().setId("person").addGroups(PageGroup.newBuilder()
						.addItems(item("演员", "Actor A", "play://actor-a")).addItems(item("导演", "Director", "play://d"))))
				.addSections(PageSection.newBuilder().setId("relates").addGroups(PageGroup.newBuilder()
						.addItems(item("Related 1", "", "play://related-1")).addItems(item("更多", "", "play://more"))))
				.build();
		Cocos2dxLocalStorage.setByteItem("playMediaInfo", page.toByteArray());
		PlayerActivity a = start("show3", 1, 0, "movie").get();
		back(a);
		assertEquals(View.VISIBLE, view(a, "relExitNotice").getVisibility());
		assertEquals("Actor A", text(a, "tvPerson1"));
		assertEquals(View.GONE, view(a, "linPerson2").getVisibility());
		assertEquals("Related 1", text(a, "tvPic1"));
		assertEquals(View.GONE, view(a, "linPic2").getVisibility());
		// Clicking the first related item records its play URL, finishes the player and starts
		// Cloudbox.
		view(a, "linPic1").performClick();
		assertEquals("play://related-1", PlayerActivity.currentPlayUrl);
		assertTrue(a.isFinishing());
		assertEquals(Cloudbox.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutPageDataRecentUpdatesShowAndThePointsButtonLogsInByQrCode() throws Exception {
		// Only the list for the activity's category is used: started with "anime", the first slot
		// shows New Anime, not New Movie.
		Cocos2dxLocalStorage.setByteItem("recent_update", ("{\"tlist\":{\"movie\":[{\"name\":\"New Movie\",\"img\":\"\",\"url\":\"play://m1\"}],"
				+ "\"anime\":[{\"name\":\"New Anime\",\"img\":\"\",\"url\":\"play://a1\"}]}}").getBytes());
		PlayerActivity a = start("show3", 1, 0, "anime").get();
		back(a);
		assertEquals(View.GONE, view(a, "linPerson").getVisibility());
		assertEquals("New Anime", text(a, "tvPic1"));

		// The points button opens the QR panel. Once ivWx is visible, the QR bitmap is set, the
		// code the server issued is stored as user_ucode, and /user/userInfo is polled.
		view(a, "btnJifen").performClick();
		assertEquals(View.VISIBLE, view(a, "relQR").getVisibility());
		waitFor(() -> view(a, "ivWx").getVisibility() == View.VISIBLE);
		assertNotNull(((BitmapDrawable) ((ImageView) view(a, "ivQR")).getDrawable()).getBitmap());
		String ucode = server.ucodes.get(0);
		assertEquals(ucode, Cocos2dxHelper.getStringForKey("user_ucode", ""));
		waitFor(() -> server.requestsTo("/user/userInfo").size() == 1);
		// the phone confirms the login; the next poll gets the user id
		server.confirmLogin(ucode, "uid-77");
		// Five seconds of looper time bring the next poll.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		waitFor(() -> "uid-77".equals(Cocos2dxHelper.getStringForKey("user_id", "")));
		// After two backs, with a user id now stored, the points button is hidden.
		back(a);
		back(a);
		assertEquals(View.GONE, view(a, "btnJifen").getVisibility());

		// without an image loader the recent updates show without their pictures
		assertTrue(new ExitNoticeDialog(a, null, "movie", null).isContentReady());
		assertEquals("New Movie", text(a, "tvPic1"));
	}
}
