/*
 * Checks that LoginActivity opens on its login form and that a login with both fields empty shows
 * the credentials-required toast.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Looper;
import android.widget.ViewSwitcher;

import cn.com.fenvabex.eplatform.android.cws.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void emptyFieldsAskForCredentials() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		ViewSwitcher switcher = (ViewSwitcher) login.findViewById(R.id.login_activity_view);
		assertSame(login.findViewById(R.id.login_form), switcher.getCurrentView());

		login.login(null);
		// Idling the main looper runs what login posted before the toast is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(login.getString(R.string.login_cred_required_msg), ShadowToast.getTextOfLatestToast());
	}
}
