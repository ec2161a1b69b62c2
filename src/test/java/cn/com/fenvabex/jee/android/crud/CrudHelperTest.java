/*
 * Feeds JSON replies to the CRUD helpers. showSaveErrorMessage is checked with and without a label
 * for the failing field, and view and count replies are parsed from streams.
 */
package cn.com.fenvabex.jee.android.crud;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Looper;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrudHelperTest {

	@Test
	public void saveErrorToastsFirstKnownFieldThenErrMsg() {
		Application app = RuntimeEnvironment.getApplication();
		String reply = "{\"success\":false,\"errMsg\":\"failed\",\"validateErrors\":"
				+ "[{\"field\":\"nick\",\"msg\":\"x\"},{\"field\":\"userid\",\"msg\":\" taken\"}]}";
		CrudHelper.showSaveErrorMessage(app, JsonUtils.parseMap(reply),
				Collections.singletonMap("userid", R.string.userid_label));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// nick has no label in the map and is skipped; userid has one, so the toast is its label
		// followed by the message. The message's leading space separates the two.
		assertEquals(app.getString(R.string.userid_label) + " taken", ShadowToast.getTextOfLatestToast());

		CrudHelper.showSaveErrorMessage(app, JsonUtils.parseMap(reply), Collections.<String, Integer>emptyMap());
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		// With no field labelled, the toast falls back to errMsg.
		assertEquals("failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewAndCountRepliesAreRead() {
		CrudViewResult view = CrudViewResult.getCrudViewResultFromStream(in("{\"success\":true,\"id\":7,"
				+ "\"fields\":[{\"name\":\"nick\",\"value\":\"Ann\",\"label\":\"Nick\"}]}"));
		// The numeric id 7 in the JSON is read back as the string 7.
		assertEquals("7", view.id);
		assertEquals("Nick", view.getField("nick").label);
		assertEquals("Ann", view.getField("nick").value);
		assertEquals(12, CrudCountResult.getCrudCountResultFromStream(in("{\"success\":true,\"count\":12}")).count);
	}

	private static ByteArrayInputStream in(String json) {
		// getBytes uses the platform default charset; the JSON here is plain ASCII.
		return new ByteArrayInputStream(json.getBytes());
	}
}
