/*
 * Robolectric tests of signing in against the stub server. They cover the login screen opened
 * after a 401, wrong and remembered passwords, registration with a captcha, silent sign-in from a
 * saved ticket, the persisted session id, change account and log out from Settings, and the
 * fallback to the login screen when the CAS app gives no token. Much of this state is static: the
 * held account, AppConfig's context, request interceptors and the lists of started login screens.
 * setUp and tearDown reset these so one test's sign-in does not leak into the next. Results
 * between built screens are handed over by hand with receiveResult.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static cn.com.fenvabex.eplatform.android.cws.TestSupport.build;
import static cn.com.fenvabex.eplatform.android.cws.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceFragment;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.cas.AccountAuthenticator;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.http.DefaultJSessionIDPersistence;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		// Each test starts with no account held.
		AccountHolder.account = null;
		// the first test's context stays in AppConfig: its preferences outlive that test
		if (AppConfig.DEFAULT_APP_CFG != null)
			AppConfig.DEFAULT_APP_CFG.appCtx = RuntimeEnvironment.getApplication();
		forgetOpenLogins();
	}

	@After
	public void tearDown() {
		TestSupport.destroyScreens();
		server.stop();
		forgetOpenLogins();
	}

	/** The static lists of login screens opened that have not returned a result (none will, in another test). */
	private static void forgetOpenLogins() {
		// Constructing an anonymous subclass runs an instance initializer that clears that class's
		// startedActivities list. The two classes are cleared separately.
		new CWSBaseActivity() {{ startedActivities.clear(); }};
		new MainActivity() {{ startedActivities.clear(); }};
	}

	private static void waitToast(String text) throws Exception {
		TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	/** The name in the first row of the granted modules, or null before the list has loaded. */
	private static String firstModule(Activity main) {
		ListView list = (ListView) main.findViewById(R.id.granted_module_list_view);
		// Children without a module_name view are skipped, so the first real module row is
		// returned.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.module_name);
			if (name != null)
				return name.getText().toString();
		}
		return null;
	}

	private static void waitModules(Activity main) throws Exception {
		// The wait also stops if main started another screen, such as login. The assertNull below
		// then fails at once instead of waiting out the timeout.
		TestSupport.idleUntil(() -> firstModule(main) != null || shadowOf(main).peekNextStartedActivity() != null, 10000);
		assertNull(shadowOf(main).peekNextStartedActivity());
		assertEquals("Workplace safety", firstModule(main));
	}

	private LoginActivity typeInto(Intent intent, String userid, String password) throws Exception {
		LoginActivity l = build(LoginActivity.class, intent);
		((TextView) l.findViewById(R.id.login_form_userid)).setText(userid);
		((TextView) l.findViewById(R.id.login_form_password)).setText(password);
		return l;
	}

	private static void confirm(PreferenceFragment f, String key) {
		// This stands in for a tap on the preference, then presses the positive button of the
		// confirmation dialog it opens.
		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference(key));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Signs alice in, then drops the app's session: the main screen signs in again with the saved ticket. */
	private void silentSignIn() throws Exception {
		TestSupport.signIn("alice", "alice123");
		HttpRequestFactory.removeRequestInterceptor(AppConfig.DEFAULT_APP_CFG.appId);
		// waitModules asserts that no login screen was started, which shows the new session was
		// signed in without the form.
		waitModules(build(MainActivity.class, null));
	}

	@Test
	public void the401OpensLoginAWrongPasswordIsRefusedAndARememberedOneIsOffered() throws Exception {
		MainActivity main = build(MainActivity.class, null);
		// With no account held, main's first request is refused and it starts the login screen.
		Intent login = started(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

		LoginActivity l = typeInto(login, "alice", "wrong");
		// login is called directly as the button's handler, with no view.
		l.login(null);
		waitToast(l.getString(R.string.login_cred_err_msg));

		((TextView) l.findViewById(R.id.login_form_password)).setText("alice123");
		((CheckBox) l.findViewById(R.id.login_form_remember)).setChecked(true);
		l.login(null);
		// On success the login screen finishes itself. Its code and data are then passed to main
		// by hand.
		TestSupport.idleUntil(l::isFinishing, 10000);
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		shadowOf(main).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		waitModules(main);

		// the saved userid is offered and its remembered password filled in
		LoginActivity again = build(LoginActivity.class, null);
		AutoCompleteTextView userid = (AutoCompleteTextView) again.findViewById(R.id.login_form_userid);
		assertEquals("alice", userid.getAdapter().getItem(0));
		// Losing focus on the userid field is what fills in the remembered password.
		userid.getOnFocusChangeListener().onFocusChange(userid, false);
		assertEquals("alice123", ((TextView) again.findViewById(R.id.login_form_password)).getText().toString());
	}

	@Test
	public void registerWithTheCaptchaThenSignInAsTheNewUser() throws Exception {
		LoginActivity l = build(LoginActivity.class, null);
		l.register(null);
		// The first register call brings up the form and fetches a captcha, which the stub server
		// records.
		TestSupport.idleUntil(() -> server.latestCaptcha() != null, 10000);
		String first = server.latestCaptcha();
		((TextView) l.findViewById(R.id.register_form_userid)).setText("carol");
		((TextView) l.findViewById(R.id.register_form_password)).setText("carol123");
		((TextView) l.findViewById(R.id.register_form_password_confirm)).setText("carol123");
		TextView vn = (TextView) l.findViewById(R.id.register_vn);
		// A leading "x" makes the captcha wrong for certain.
		vn.setText("x" + first);
		l.register(null);
		// The toast is the label followed directly by "is wrong", with no space between them.
		waitToast(l.getString(R.string.captcha_number_label) + "is wrong");
		// a refused captcha loads a new one
		TestSupport.idleUntil(() -> !first.equals(server.latestCaptcha()), 10000);

		vn.setText(server.latestCaptcha());
		l.register(null);
		waitToast(l.getString(R.string.register_success_msg));
		ViewSwitcher switcher = (ViewSwitcher) l.findViewById(R.id.login_activity_view);
		// After a successful registration the switcher returns to the login form with the new
		// userid filled in.
		TestSupport.idleUntil(() -> switcher.getCurrentView() == l.findViewById(R.id.login_form), 5000);
		assertEquals("carol", ((TextView) l.findViewById(R.id.login_form_userid)).getText().toString());

		((TextView) l.findViewById(R.id.login_form_password)).setText("carol123");
		l.login(null);
		TestSupport.idleUntil(l::isFinishing, 10000);
		assertEquals("carol", AccountHolder.account.userid);
	}

	@Test
	public void aSavedTicketSignsANewSessionInSilentlyAndItsSessionIsKeptPerUser() throws Exception {
		silentSignIn();
		String scope = AppConfig.DEFAULT_APP_CFG.appId;
		// The session id in the live cookie store must equal the one persisted under the app's
		// scope.
		assertEquals(HttpRequestFactory.getRequestInterceptor(scope).cookieStore.getCookies().get(0).getValue(),
				new DefaultJSessionIDPersistence().restoreJSESSIONID(scope));
	}

	@Test
	public void changeAccountWithDownloadsAsksFirstAndAfterLogOutTheNextRequestOpensLogin() throws Exception {
		TestSupport.signIn("alice", "alice123");
		TestSupport.network(false); // keeps the download queued
		// The download singleton is reset so only this task is queued.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).reSetDownloadManager();
		// A task queued for alice is what makes change account ask before acting.
		DownloadManager.getInstance(RuntimeEnvironment.getApplication()).addDownloadTask("3/3/1/1/1",
				"http://127.0.0.1:18080/content/cw3/media/gear_sd.mp4", "c;i", "alice", ".mp4", false, false, null);
		SettingsActivity settings = build(SettingsActivity.class, null);
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

		f.onPreferenceTreeClick(f.getPreferenceScreen(), f.findPreference("change_account"));
		assertEquals(settings.getString(R.string.prompting_msg_change_account),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Nothing is started until the dialog is confirmed.
		assertNull(shadowOf(settings).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent login = started(settings);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Cancelling the login screen, with its own intent passed as the data.
		shadowOf(settings).receiveResult(login, Activity.RESULT_CANCELED, login);

		confirm(f, "logout_account");
		login = started(settings);
		shadowOf(settings).receiveResult(login, Activity.RESULT_CANCELED, login);
		// The account is gone even though the following login was cancelled.
		assertNull(AccountHolder.account);

		TestSupport.network(true);
		MainActivity main = build(MainActivity.class, null);
		// With the network back and no one signed in, main's request opens the login screen again.
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void afterLogOutTheSameUserWithAWrongPasswordIsRefused() throws Exception {
		TestSupport.signIn("alice", "alice123");
		SettingsActivity settings = build(SettingsActivity.class, null);
		confirm((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content), "logout_account");
		Intent login = started(settings);

		LoginActivity l = typeInto(login, "alice", "wrong");
		l.login(null);
		String refused = l.getString(R.string.login_cred_err_msg);
		// The wait accepts either outcome, so a wrong success fails on assertFalse instead of
		// timing out.
		TestSupport.idleUntil(() -> l.isFinishing() || refused.equals(ShadowToast.getTextOfLatestToast()), 10000);
		assertFalse(l.isFinishing());
		assertNull(AccountHolder.account);
	}

	@Test
	public void backOnMainAfterLogOutItsRequestSignsInForMainAndShowsTheNewUsersList() throws Exception {
		TestSupport.signIn("alice", "alice123");
		// The controller is kept so main can be paused, stopped and later restarted, as when
		// Settings covers it.
		ActivityController<MainActivity> mc = TestSupport.screen(MainActivity.class, null);
		MainActivity main = mc.get();
		waitModules(main);
		shadowOf(main).clickMenuItem(R.id.menu_setting);
		Intent intent = started(main);
		mc.pause().stop();
		SettingsActivity settings = build(SettingsActivity.class, intent);
		confirm((PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content), "logout_account");
		Intent login = started(settings);
		// Back: the login screen is cancelled, and Settings, with no user left, closes
		shadowOf(settings).receiveResult(login, Activity.RESULT_CANCELED, login);
		assertTrue(settings.isFinishing());
		// Main returns to the front after Settings has closed.
		mc.restart().start().resume();

		shadowOf(main).clickMenuItem(R.id.menu_refresh);
		login = started(main);
		// the host keeps who asked for a result: the sign-in is main's, not the closed Settings'
		assertTrue(ReflectionHelpers.<Boolean>getField(main, "mStartedActivity"));
		LoginActivity l = typeInto(login, "bob", "bob123");
		l.login(null);
		TestSupport.idleUntil(l::isFinishing, 10000);
		shadowOf(main).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());
		ListView list = (ListView) main.findViewById(R.id.granted_module_list_view);
		// Bob's granted list holds exactly one module.
		TestSupport.idleUntil(() -> MainActivityTest.count(list) == 1, 10000);
	}

	@Test
	public void withTheCasAppButNoTokenFromItThe401OpensLogin() throws Exception {
		PackageInfo cas = new PackageInfo();
		cas.packageName = RuntimeEnvironment.getApplication().getString(R.string.cas_sso_app_package_name);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(cas);
		// Grants the credentials permission the CAS path needs, so the test reaches the account
		// lookup that finds no authenticator.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.USE_CREDENTIALS");
		// no authenticator answers for the account type: both kinds of screen fall back to the login screen
		assertEquals(LoginActivity.class.getName(), started(build(MainActivity.class, null)).getComponent().getClassName());
		// Main's login never returns a result here, so the lists are cleared before the module
		// screen is judged on its own.
		forgetOpenLogins();
		Intent in = new Intent().putExtra("module.code", "SAFE").putExtra("module.name", "Workplace safety");
		assertEquals(LoginActivity.class.getName(), started(build(ModuleDetailActivity.class, in)).getComponent().getClassName());
	}

	@Test
	public void afterARestartTheSavedSessionIsSent() throws Exception {
		silentSignIn();
		TestSupport.destroyScreens();
		// no ticket left: only the restored session can sign the new screen in
		AccountAuthenticator.saveTGT(RuntimeEnvironment.getApplication(), "alice", null);

		// a restart: no account held, no interceptor registered (the saved session id stays)
		AccountHolder.account = null;
		String scope = AppConfig.DEFAULT_APP_CFG.appId;
		// The interceptor is detached from its persistence before removal, so the saved session id
		// is what the next screen must restore.
		HttpRequestFactory.getRequestInterceptor(scope).jSessionIdPersistence = null;
		HttpRequestFactory.removeRequestInterceptor(scope);

		// Main has to show alice's modules without starting the login screen.
		waitModules(build(MainActivity.class, null));
	}
}
