package cn.tellarel.cloudbox;

import static org.junit.Assert.assertEquals;

import com.umeng.analytics.MobclickAgent;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatsHelperTest {
	@Test
	public void eventsAndPagesReachTheAnalytics() {
		Cloudbox cloudbox = Robolectric.buildActivity(Cloudbox.class).setup().get();
		MobclickAgent.records.clear();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("meid", "42");
		StatsHelper.onPageResume(cloudbox);
		StatsHelper.recordEvent(cloudbox, "click_recommend");
		StatsHelper.recordEventWithParams(cloudbox, "play", params);
		StatsHelper.recordEventDefault("startup");
		StatsHelper.onPagePause(cloudbox);
		assertEquals(Arrays.asList("resume:Cloudbox", "event:click_recommend", "event:play{meid=42}",
				"event:startup", "pause:Cloudbox"), MobclickAgent.records);
	}
}
