/*
 * Checks that WebViewActivity loads the url given in the JSON of its "data" extra, and finishes at
 * once when started with no extra.
 */
package cn.tellarel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.tellarel.utils.ResourceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
	@Test
	public void loadsTheUrlItIsGivenAndFinishesWithoutData() {
		// The url sits inside a JSON object, not as a plain string extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
				.putExtra("data", "{\"url\":\"http://api.cloudbox.example/page.html\"}");
		WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		WebView webView = activity.findViewById(ResourceUtil.getId(activity, "webview"));
		assertEquals("http://api.cloudbox.example/page.html", shadowOf(webView).getLastLoadedUrl());

		// Built with no intent extras, the activity must finish during setup.
		WebViewActivity empty = Robolectric.buildActivity(WebViewActivity.class).setup().get();
		assertTrue(empty.isFinishing());
	}
}
