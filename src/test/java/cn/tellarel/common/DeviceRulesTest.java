/*
 * Checks DeviceUtils and AssetMedia helpers: duration parsing and formatting, screen scaling per
 * display mode on a fixed 1280x720 landscape mdpi screen, the cached device UUID, source checks
 * against the stored choice, and nine-patch asset scaling. Tests that touch the device or storage
 * set up Cloudbox first.
 */
package cn.tellarel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import cn.tellarel.cloudbox.Cloudbox;
import cn.tellarel.model.SourceInfo;

import org.cocos2dx.lib.Cocos2dxLocalStorage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class DeviceRulesTest {
	@Test
	public void durationsParseAndFormat() {
		// 1:02:05 is 3600 + 120 + 5 = 3725 seconds; a bare number is taken as seconds.
		assertEquals(3725, DeviceUtils.parseDurationSeconds("1:02:05"));
		assertEquals(90, DeviceUtils.parseDurationSeconds("90"));
		// Milliseconds are truncated to whole seconds: 65999 ms gives 65 s, shown as 01:05 with no
		// hour field; negatives give 00:00.
		assertEquals("01:05", DeviceUtils.formatTime(65999));
		assertEquals("01:02:05", DeviceUtils.formatTime(3725000));
		assertEquals("00:00", DeviceUtils.formatTime(-5));
		// AssetMedia always writes the hour field, even for a negative input.
		assertEquals("01:02:05", AssetMedia.formatDuration(3725000));
		assertEquals("00:00:00", AssetMedia.formatDuration(-1));
	}

	@Test
	@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
	public void sizesScalePerModeOnTheScreen() {
		Robolectric.buildActivity(Cloudbox.class).setup();
		// On 1280x720, 640x480 fits by the smaller ratio, min(2, 1.5) = 1.5, giving 960x720.
		// Fit-width uses 1280/640 = 2, giving 1280x960, which runs past the screen height. A zero
		// width gives zero, and an unknown mode scales like fit.
		ScreenSize fit = DeviceUtils.getScaledSize(640, 480, DisplayConfig.MODE_FIT);
		assertEquals(960, (int) fit.width);
		assertEquals(720, (int) fit.height);
		ScreenSize screen = DeviceUtils.getScaledSize(640, 480, DisplayConfig.MODE_SCREEN);
		assertEquals(1280, (int) screen.width);
		ScreenSize fitWidth = DeviceUtils.getScaledSize(640, 480, DisplayConfig.MODE_FIT_WIDTH);
		assertEquals(1280, (int) fitWidth.width);
		assertEquals(960, (int) fitWidth.height);
		assertEquals(0, (int) DeviceUtils.getScaledSize(0, 480, DisplayConfig.MODE_FIT).width);
		assertEquals(960, (int) DeviceUtils.getScaledSize(640, 480, 99).width);
		assertEquals("1280x720", Cloudbox.getHardwareInfo(160));
	}

	@Test
	public void theUuidIsCachedAndSourcesAreCheckedAgainstTheStoredChoice() {
		Robolectric.buildActivity(Cloudbox.class).setup();
		String uuid = DeviceUtils.getUuid("00:11:22:33:44:55");
		// The UUID is 32 upper-case characters and is cached: a later call with another MAC
		// returns the same value.
		assertEquals(32, uuid.length());
		assertEquals(uuid.toUpperCase(), uuid);
		assertEquals(uuid, DeviceUtils.getUuid("another mac"));

		SourceInfo sources = new SourceInfo();
		// Id 7 alone passes and 7 with 1001 fails; once the stored choice is the list [7], the
		// same pair passes.
		sources.getSourceIds().add(7);
		assertTrue(DeviceUtils.isSourceAvailable(sources));
		sources.getSourceIds().add(1001);
		assertFalse(DeviceUtils.isSourceAvailable(sources));
		Cocos2dxLocalStorage.setItem("key_html_tv_live_source", "[7]");
		assertTrue(DeviceUtils.isSourceAvailable(sources));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aRawNinePatchAssetStretchesWithoutItsMarkerBorder() {
		Cloudbox cloudbox = Robolectric.buildActivity(Cloudbox.class).setup().get();
		Bitmap bitmap = AssetMedia.loadNinePatchBitmap(cloudbox, "v2/movieplaybg/loading_bg.9.png", 60, 40);
		// Alpha is read as the top byte of the ARGB pixel.
		assertEquals(60, bitmap.getWidth());
		// the corners come from the content, not the clear corner of the marker border
		assertEquals(230, bitmap.getPixel(0, 0) >>> 24);
		assertEquals(230, bitmap.getPixel(59, 39) >>> 24);
		// no black marker along the top edge
		assertNotEquals(0xFF000000, bitmap.getPixel(30, 0));
	}
}
