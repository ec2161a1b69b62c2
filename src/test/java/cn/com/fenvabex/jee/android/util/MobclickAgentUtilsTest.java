/*
 * Runs on Robolectric and checks that each duration overload writes one line under the
 * MobclickAgent log tag: the map form prints the map and the string form prints the label, each
 * before the duration.
 */
package cn.com.fenvabex.jee.android.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MobclickAgentUtilsTest {

	@Test
	public void durationPassesMapAndLabel() {
		Context ctx = RuntimeEnvironment.getApplication();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("cw", "5");
		MobclickAgentUtils.duration(ctx, "play", map, 30);
		MobclickAgentUtils.duration(ctx, "play", "video", 40);
		// The tag's log may hold earlier lines, so the two calls are read as its last two entries,
		// in call order.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MobclickAgent");
		assertEquals("onEventDuration play {cw=5} 30", logs.get(logs.size() - 2).msg);
		assertEquals("onEventDuration play video 40", logs.get(logs.size() - 1).msg);
	}
}
