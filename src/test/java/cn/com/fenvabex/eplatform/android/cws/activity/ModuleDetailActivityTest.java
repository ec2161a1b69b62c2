/*
 * Robolectric tests of the module detail screen against a local stub server. Before each test the
 * server starts, the network is on and alice is signed in. Each test builds the screen for module
 * SAFE (or a code the server cannot answer) and waits on the looper until the list or a toast
 * shows. It then checks the rows, the screen each play button starts, the viewing time the server
 * records after a page returns, and the scroll position kept across a refresh. Screens are
 * destroyed before the server stops, so no request is still running against a stopped server.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static cn.com.fenvabex.eplatform.android.cws.TestSupport.build;
import static cn.com.fenvabex.eplatform.android.cws.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class ModuleDetailActivityTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		TestSupport.signIn("alice", "alice123");
	}

	@After
	public void tearDown() {
		TestSupport.destroyScreens();
		server.stop();
	}

	/** Module SAFE opened from outside, once its five coursewares show below the description. */
	private ModuleDetailActivity open() throws Exception {
		Intent in = new Intent().putExtra("module.code", "SAFE").putExtra("module.name", "Workplace safety");
		ModuleDetailActivity d = build(ModuleDetailActivity.class, in);
		ListView list = (ListView) d.findViewById(R.id.listview1);
		// Six children means the description plus five laid-out courseware rows, so the rows can
		// be read as soon as this returns.
		TestSupport.idleUntil(() -> list.getChildCount() == 6, 10000);
		return d;
	}

	private static View row(Activity d, int i) {
		// The index is shifted by one to skip the description child. getChildAt counts only
		// visible children, so this works only while every row fits, which the tall class-level
		// qualifier provides.
		return ((ListView) d.findViewById(R.id.listview1)).getChildAt(i + 1);
	}

	@Test
	public void listsTheCoursewaresWithCountersAndPlayOpensTheScreenOfEachType() throws Exception {
		PackageInfo ebook = new PackageInfo();
		ebook.packageName = "cn.com.fenvabex.eplatform.android.ebook";
		// The ebook package is registered with the shadow package manager before the screen opens,
		// so the fifth row's play button finds an app to ask.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(ebook);
		ModuleDetailActivity d = open();
		assertEquals("Workplace safety", d.getTitle());
		assertEquals("Flash: Safety signs", ((TextView) row(d, 0).findViewById(R.id.text1)).getText().toString());
		// Non-breaking spaces in the shown text are turned into plain spaces, so the expected
		// string can be written with ordinary spaces.
		assertEquals("Teacher:Li Ming  Length:20 min\nCompleted:0/3  Learned:0 min",
				((TextView) row(d, 0).findViewById(R.id.text2)).getText().toString().replace('\u00a0', ' '));

		// Rows 0 to 3 hold courseware types 1 to 4, and each type opens the screen at the same
		// index here.
		Class<?>[] screens = { FlashCWActivity.class, HtmlCWActivity.class, VideoCWPlayerActivity.class,
				ViewOtherTypeCousewareActivity.class };
		for (int i = 0; i < 4; i++) {
			row(d, i).findViewById(R.id.button1).performClick();
			Intent in = started(d);
			assertEquals(screens[i].getName(), in.getComponent().getClassName());
			// The first three rows pass ids and a type. For example, row 2 expects courseware_id
			// 1003 and type 3. The fourth row passes only the page's relative url.
			if (i < 3) {
				assertEquals(1001 + i, in.getLongExtra("courseware_id", 0));
				assertEquals(i + 1, in.getIntExtra("courseware_type", 0));
				assertEquals(10101, in.getLongExtra("module_user_id", 0));
			} else {
				assertEquals("content/cw4/index.html", in.getStringExtra("html.url"));
			}
		}
		// type 5: the ebook app is asked to show the book
		row(d, 4).findViewById(R.id.button1).performClick();
		Intent in = started(d);
		assertEquals("android.intent.action.module.ebook.read", in.getAction());
		assertEquals(1005, in.getLongExtra("cwsId", 0));
		assertTrue(in.getStringExtra("url").endsWith("/content/cw5/"));
	}

	@Test
	@Config(qualifiers = "w320dp-h400dp")
	public void refreshingKeepsTheListWhereItWasScrolled() throws Exception {
		Intent in = new Intent().putExtra("module.code", "SAFE").putExtra("module.name", "Workplace safety");
		ModuleDetailActivity d = build(ModuleDetailActivity.class, in);
		ListView list = (ListView) d.findViewById(R.id.listview1);
		// A short screen means not all six rows fit, so selecting position 3 really scrolls.
		// getCount is used here because only the visible rows become children.
		TestSupport.idleUntil(() -> list.getCount() == 6 && list.getChildCount() > 0, 10000);
		list.setSelection(3);
		TestSupport.idleUntil(() -> list.getFirstVisiblePosition() == 3, 5000);

		// The current result object is kept so that a new object shows the refresh has answered.
		Object shown = d.coursewaresResult;
		shadowOf(d).clickMenuItem(R.id.menu_refresh);
		// The test also waits for the layout pass over the new data, so the first visible position
		// is read from the refreshed list.
		TestSupport.idleUntil(() -> d.coursewaresResult != shown && !list.isLayoutRequested(), 10000);
		assertEquals(3, list.getFirstVisiblePosition());
	}

	@Test
	public void thePageShowsAndOnReturnTheServerHoldsTheViewingTime() throws Exception {
		ModuleDetailActivity d = open();
		row(d, 3).findViewById(R.id.button1).performClick();
		Intent in = started(d);
		// The page is built from the same intent the detail screen started, as the system would
		// do.
		Activity page = build(ViewOtherTypeCousewareActivity.class, in);
		// The relative html.url is resolved against the stub server's /ep/ base.
		assertEquals("http://127.0.0.1:18080/ep/content/cw4/index.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		// The sleep takes more than two seconds of real time, so the recorded learnDuration can
		// reach the asserted 2.
		Thread.sleep(2100);
		page.finish();
		// The page's cancelled result is handed to the detail screen by hand, which then reports
		// the viewing time that the test polls for on the server.
		shadowOf(d).receiveResult(in, Activity.RESULT_CANCELED, null);
		TestSupport.idleUntil(() -> !server.records("alice").isEmpty(), 5000);
		StubServer.ScoRecord r = server.records("alice").get(0);
		assertEquals(1004, r.coursewareId);
		assertTrue(r.learnDuration >= 2);
	}

	/** The courseware list answered outside the protocol (a redirect to nowhere): the screen says it failed. */
	@Test
	public void aListAnsweredOutsideTheProtocolShowsTheFailure() throws Exception {
		build(ModuleDetailActivity.class, new Intent().putExtra("module.code", "NOWHERE").putExtra("module.name", "Nowhere"));
		String fail = RuntimeEnvironment.getApplication().getString(R.string.request_data_from_svr_fail);
		// The test passes only when the latest toast is exactly the failure string from resources.
		TestSupport.idleUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()), 10000);
	}
}
