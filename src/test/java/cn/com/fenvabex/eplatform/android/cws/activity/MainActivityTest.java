/*
 * Tests the main screen flows under Robolectric against a StubServer: launch and sign-in, the
 * paged and pull-to-refresh module list, continue-learning, thumbnails loading while rows are
 * reused, trial-module applications, the options menu and AppIntent. Screens are built and their
 * started intents read through TestSupport.build and started. Rows are compared as the texts of
 * each visible child's module name and second description. setUp clears the signed-in account and
 * the download target directory, which MainActivity sets per user, and tearDown destroys the
 * screens and stops the server.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static cn.com.fenvabex.eplatform.android.cws.TestSupport.build;
import static cn.com.fenvabex.eplatform.android.cws.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.widget.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		// Cleared so each test starts signed out unless it calls signIn; the launch test needs
		// this to get the 401 and the login screen.
		AccountHolder.account = null;
		DownloadManager.DownloadCfg.CFG.targetDirectory = null;
	}

	@After
	public void tearDown() {
		TestSupport.destroyScreens();
		server.stop();
	}

	/** The rows of a list, each as the texts of its module name and second description line. */
	static String rows(ListView list) {
		// Children without a module_name view are skipped; each module row adds one line of name,
		// slash and second description.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.module_name);
			if (name != null)
				sb.append(name.getText()).append(" / ")
						.append(((TextView) list.getChildAt(i).findViewById(R.id.module_desc2)).getText()).append('\n');
		}
		return sb.toString();
	}

	static int count(ListView list) {
		// Counts adapter rows, not just visible ones, minus header and footer views: 10 for one
		// page, 12 after the next page adds two.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void launchOpensMainWithBothTabsAndSignInShowsTheUsersModulesPageByPage() throws Exception {
		Activity launch = build(LaunchActivity.class, null);
		// LaunchActivity must start MainActivity and finish itself.
		Intent intent = started(launch);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(launch.isFinishing());

		MainActivity main = build(MainActivity.class, intent);
		assertEquals(2, main.getActionBar().getTabCount());
		assertEquals("My modules", main.getActionBar().getTabAt(0).getText());
		assertEquals("Trial modules", main.getActionBar().getTabAt(1).getText());

		// the list answers 401: LoginActivity opens for the result
		Intent login = started(main);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		LoginActivity l = build(LoginActivity.class, login);
		((TextView) l.findViewById(R.id.login_form_userid)).setText("alice");
		((TextView) l.findViewById(R.id.login_form_password)).setText("alice123");
		l.login(null);
		TestSupport.idleUntil(l::isFinishing, 10000);
		// The login screen's own result code and intent are handed back to main as the system
		// would deliver them.
		shadowOf(main).receiveResult(login, shadowOf(l).getResultCode(), shadowOf(l).getResultIntent());

		ListView list = (ListView) main.findViewById(R.id.granted_module_list_view);
		TestSupport.idleUntil(() -> rows(list).startsWith("Workplace safety / Time left:365 days\n"), 10000);
		// a quick short pull at the top closes the header again, so paging still works
		long t = SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		// The finger moves only 15 px, from y 10 to 25, in 100 ms.
		list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 25, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 25, 0));
		// scrolling to the end loads the next page
		((PullToRefreshListView) list).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.setSelection(list.getCount() - 1);
		TestSupport.idleUntil(() -> count(list) == 12, 10000);
		// pulling the first row down reloads the list and shows when it was updated
		list.setSelection(0);
		TestSupport.idleUntil(() -> list.getFirstVisiblePosition() == 0, 5000);
		TextView updated = (TextView) main.findViewById(R.id.pull_to_refresh_updated_at);
		t = SystemClock.uptimeMillis();
		// Moves from y 10 to 900 in 30 px steps over about 1 s, far past the short pull, so
		// releasing refreshes: the list falls back to one page of 10 and the updated-at line
		// shows.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 900; y += 30)
			list.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
		TestSupport.idleUntil(() -> updated.getVisibility() == View.VISIBLE && count(list) == 10, 10000);

		// The first module row follows the header views, so its child index and position equal the
		// header count, while id 0 is passed.
		int first = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(first), first, 0);
		assertEquals(ModuleDetailActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void continueLearningOpensTheLastCoursewaresPlayerAtItsItemAndPosition() throws Exception {
		TestSupport.signIn("alice", "alice123");
		// where the Flash player last stopped, saved as the player saves it (P1, then P7)
		Constants.createNoCacheHttpRequest(RuntimeEnvironment.getApplication(), "home/couresware/play/json/1001?credit=true", "t_play").syncRequest(false);
		HttpRequest save = Constants.createNoCacheHttpRequest(RuntimeEnvironment.getApplication(), "home/couresware/runtime/record/save", "t_save");
		save.setPostData("_token", 0);
		save.setPostData("_act", "sco");
		save.setPostData("_sco", "I1_2");
		save.setPostData("_key", "suspend.data");
		save.setPostData("_value", "{\"lastTime\":\"42\",\"learnTime\":\"0-42/\"}");
		save.syncRequest(true);

		MainActivity main = build(MainActivity.class, null);
		View bar = main.findViewById(R.id.rlgolearn);
		TextView name = (TextView) main.findViewById(R.id.tvgoname);
		TestSupport.idleUntil(() -> bar.getVisibility() == View.VISIBLE && name.getText().length() > 0, 10000);
		main.findViewById(R.id.btgolearn).performClick();
		Intent player = started(main);
		assertEquals(FlashCWActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(1001L, player.getLongExtra("courseware_id", 0));
		assertEquals("I1_2", player.getStringExtra("courseware_item_id"));
		assertEquals(42000, player.getIntExtra("last_play_time", 0));
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aThumbnailThatArrivesAfterItsRowWasScrolledAwayStaysOffTheRowInItsPlace() throws Exception {
		TestSupport.signIn("alice", "alice123");
		// the list and the lower rows' thumbnails are cached from an earlier visit
		Application app = RuntimeEnvironment.getApplication();
		// With the list and the thumbnails of modules 106 to 110 cached, those rows can draw while
		// the server is held, and only the upper rows wait.
		Constants.createHttpRequest(app, "home/my/modules/list/1?pageCount=10", "t_list").syncRequest(false).close();
		for (int id = 106; id <= 110; id++)
			Constants.createHttpRequest(app, "home/my/modules/img/" + id, "t_img").syncRequest(false).close();

		ListView list;
		// The block ends only after the drag, so answers for the upper rows arrive after their
		// views have been reused by the lower rows.
		synchronized (server) { // the server answers nothing meanwhile, so the upper rows' thumbnails wait
			MainActivity main = build(MainActivity.class, null);
			list = (ListView) main.findViewById(R.id.granted_module_list_view);
			TestSupport.idleUntil(() -> rows(list).startsWith("Workplace safety"), 10000);
			// a finger drags the list up to its last rows, which take the upper rows' views
			long t = SystemClock.uptimeMillis();
			list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
			// Drags from y 300 to -900 in 20 px steps, 1200 px upward, with event times growing as
			// y falls, then releases at 5 s.
			for (int y = 280; y >= -900; y -= 20)
				list.onTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
			list.onTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, 100, -900, 0));
			TestSupport.idleUntil(() -> ownThumbnails(list), 10000);
		}
		// the upper rows' thumbnails arrive late
		TestSupport.idleUntil(() -> HttpRequestFactory.executor.getActiveCount() == 0
				&& HttpRequestFactory.executor.getQueue().isEmpty(), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ownThumbnails(list));
	}

	/** Whether the visible rows of modules 106 to 110 show their own thumbnails: the server paints module m in hue m * 0.137 turns. */
	static boolean ownThumbnails(ListView list) {
		int n = 0;
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.module_name);
			// Only modules 106 to 110, whose thumbnails came from the cache, are checked.
			if (name != null && name.getText().toString().matches("Module 10[6-9]|Module 110")) {
				Drawable d = ((ImageView) list.getChildAt(i).findViewById(R.id.module_thumb)).getDrawable();
				float[] hsv = new float[3];
				Color.colorToHSV(((BitmapDrawable) d).getBitmap().getPixel(2, 2), hsv);
				// substring(7) drops "Module "; for module 106, 106 * 0.137 = 14.522 turns,
				// fraction 0.522, hue about 187.9 degrees, and a pixel more than 3 degrees off
				// means another row's thumbnail.
				if (Math.abs(hsv[0] - Integer.parseInt(name.getText().toString().substring(7)) * 0.137f % 1 * 360) > 3)
					return false;
				n++;
			}
		}
		// False when none of those rows is visible, so the check cannot pass on an empty screen.
		return n > 0;
	}

	@Test
	public void applyingForATrialModuleOpensItAndApplyingAgainShowsTheRefusal() throws Exception {
		TestSupport.signIn("bob", "bob123");
		MainActivity main = build(MainActivity.class, null);
		ListView granted = (ListView) main.findViewById(R.id.granted_module_list_view);
		ListView trial = (ListView) main.findViewById(R.id.experience_module_list_view);
		// Selecting tab 1 shows the trial list; bob's granted list holds only Workplace safety
		// with 30 days.
		main.getActionBar().setSelectedNavigationItem(1);
		TestSupport.idleUntil(() -> rows(granted).equals("Workplace safety / Time left:30 days\n")
				&& rows(trial).startsWith("Trial: First aid"), 10000);

		View apply = trial.getChildAt(trial.getHeaderViewsCount()).findViewById(R.id.btn);
		// The first apply adds Trial: First aid with 7 days to the granted list; the second click
		// on the same button is refused with a toast.
		apply.performClick();
		TestSupport.idleUntil(() -> rows(granted).contains("Trial: First aid / Time left:7 days"), 10000);

		apply.performClick();
		TestSupport.idleUntil(() -> "you have joined this module already".equals(ShadowToast.getTextOfLatestToast()), 10000);
	}

	@Test
	public void menuOpensSettingsAndDownloadsAndExitClosesTheScreens() throws Exception {
		TestSupport.signIn("alice", "alice123");
		MainActivity main = build(MainActivity.class, null);
		// MainActivity set the download directory, cleared in setUp, to a folder ending in the
		// user name.
		assertTrue(DownloadManager.DownloadCfg.CFG.targetDirectory.endsWith("alice/"));

		shadowOf(main).clickMenuItem(R.id.menu_download);
		assertEquals(DownloadManagerActivity.class.getName(), started(main).getComponent().getClassName());

		shadowOf(main).clickMenuItem(R.id.menu_setting);
		Intent intent = started(main);
		SettingsActivity settings = build(SettingsActivity.class, intent);
		PreferenceFragment f = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("alice", f.findPreference("logout_account").getSummary());
		assertEquals("Change account", f.findPreference("change_account").getTitle());

		// the exit broadcast finishes every CWSBaseActivity screen, then the main screen
		shadowOf(main).clickMenuItem(R.id.menu_exit);
		TestSupport.idleUntil(() -> settings.isFinishing() && main.isFinishing(), 5000);
	}

	@Test
	public void appIntentOpensTheViewerOfItsTypeAndFinishes() throws Exception {
		TestSupport.signIn("alice", "alice123");
		// Type 4 with an html_url: AppIntent must open ViewOtherTypeCousewareActivity with the URL
		// passed on as html.url, then finish.
		Intent in = new Intent().putExtra("courseware_type", 4).putExtra("html_url", "http://127.0.0.1:18080/ep/content/cw4/index.html");
		AppIntent a = build(AppIntent.class, in);
		Intent viewer = started(a);
		assertEquals(ViewOtherTypeCousewareActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("http://127.0.0.1:18080/ep/content/cw4/index.html", viewer.getStringExtra("html.url"));
		assertTrue(a.isFinishing());
	}
}
