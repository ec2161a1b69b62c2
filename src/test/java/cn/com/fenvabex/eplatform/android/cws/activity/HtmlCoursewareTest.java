/*
 * Runs HTML courseware 1002 through its catalogue, CoursewarePlayActivity, and its player,
 * HtmlCWActivity, under Robolectric against a StubServer on port 18080. A test clicks a catalogue
 * row and builds the player from the intent the catalogue started, then waits for the WebView to
 * load a page. It then calls initPlay on the registered JavaScript interface by reflection, as the
 * page script would, which starts the audio; the MediaPlayer is read from the player's tasker
 * field. Results are checked on the WebView's last loaded data or URL, on the MediaPlayer's source
 * and on the sco records the server kept for alice.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.service.AudioService;
import cn.com.fenvabex.jee.android.download.DownloadManager;

import io.vov.vitamio.MediaPlayer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HtmlCoursewareTest {

	/**
	 * Base URL the player gives the web view for online items; a downloaded item gets a file URL
	 * instead.
	 */
	private static final String ITEMS = "http://127.0.0.1:18080/content/cw2/items/";

	/**
	 * Audio of item 1.2; online the player appends query parameters to it, and offline the manager
	 * maps it to a local file.
	 */
	private static final String AUDIO = "http://127.0.0.1:18080/stream/cw2/s1_a.flv";

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		TestSupport.signIn("alice", "alice123");
		// the host's part: bindService reaches a running AudioService
		Application app = RuntimeEnvironment.getApplication();
		// The service is created before its binder is registered, so the player's bind reaches a
		// service that has already run onCreate.
		AudioService audio = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioService.class),
				new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	@After
	public void tearDown() {
		// setUp does not drop the download manager, so tearDown does, keeping this test's rows out
		// of later tests.
		TestSupport.dropDownloadManager();
		server.stop();
	}

	/** The HTML courseware 1002 of module 101, as ModuleDetailActivity opens its catalogue. */
	private static CoursewarePlayActivity catalogue() throws Exception {
		// Type 2 and module user id 10101 reappear in the download key 2/1002/10101/H1_2/0.
		return TestSupport.catalogue(CoursewarePlayActivity.class, 1002L, 2, "HTML: Hazard reports", 10101L);
	}

	private static HtmlCWActivity open(CoursewarePlayActivity cat, int row) throws Exception {
		// Waiting for any page with an h1 hands the caller a player whose first page has loaded.
		HtmlCWActivity p = player(cat, row).get();
		page(p, "<h1>");
		return p;
	}

	/** The player that a click on the catalogue's row starts, with its controller. */
	private static ActivityController<HtmlCWActivity> player(CoursewarePlayActivity cat, int row) {
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		// Row is a visible child index and is passed as both position and id of the click.
		list.performItemClick(list.getChildAt(row), row, row);
		return Robolectric.buildActivity(HtmlCWActivity.class, shadowOf(cat).getNextStartedActivity()).setup();
	}

	/** Waits until the player shows a page holding text, and gives that page. */
	private static ShadowWebView.LoadDataWithBaseURL page(HtmlCWActivity p, final String text) throws Exception {
		final ShadowWebView web = shadowOf((WebView) p.findViewById(R.id.webview));
		// Polls the last loadDataWithBaseURL, since the player loads built HTML; before the first
		// load it is null and the poll goes on.
		TestSupport.idleUntil(() -> web.getLastLoadDataWithBaseURL() != null && web.getLastLoadDataWithBaseURL().data.contains(text), 10000);
		return web.getLastLoadDataWithBaseURL();
	}

	/** As the page's script does once loaded: initPlay() of comm.js calls the registered interface. */
	private static void initPlay(HtmlCWActivity p) {
		// Calls initPlay on the object registered as webviewModel, because the Robolectric web
		// view runs no page script.
		ReflectionHelpers.callInstanceMethod(shadowOf((WebView) p.findViewById(R.id.webview)).getJavascriptInterface("webviewModel"), "initPlay");
	}

	private static MediaPlayer audio(HtmlCWActivity p) throws Exception {
		// tasker appears only after initPlay; its player field is then read once and polled until
		// it plays.
		TestSupport.idleUntil(() -> ReflectionHelpers.getField(p, "tasker") != null, 10000);
		final MediaPlayer mp = ReflectionHelpers.getField(ReflectionHelpers.getField(p, "tasker"), "player");
		TestSupport.idleUntil(() -> mp.isPlaying(), 10000);
		return mp;
	}

	private static void back(HtmlCWActivity p) {
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** What P7 saved for an item; waits for it to be complete there. */
	private StubServer.ScoRecord completed(final String scoId) throws Exception {
		// Scans every record of alice on each poll and keeps a match with completionStatus 1; a
		// later match in the list overwrites an earlier one.
		final StubServer.ScoRecord[] r = new StubServer.ScoRecord[1];
		TestSupport.idleUntil(() -> {
			for (StubServer.ScoRecord x : server.records("alice"))
				if (x.scoId.equals(scoId) && x.completionStatus == 1)
					r[0] = x;
			return r[0] != null;
		}, 10000);
		return r[0];
	}

	@Test
	public void videoSyncItemFollowsItsCuePointsAndCompletes() throws Exception {
		CoursewarePlayActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		assertEquals("1 Reporting hazards", ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
		TextView leaf = (TextView) list.getChildAt(2).findViewById(R.id.text1);
		assertEquals("1.2 Spotting a hazard", leaf.getText().toString());
		// Leaf rows are indented, here by a left padding of 30.
		assertEquals(30, leaf.getPaddingLeft());

		HtmlCWActivity p = open(cat, 2);
		ShadowWebView.LoadDataWithBaseURL first = page(p, "Spotting a hazard");
		// The page HTML is loaded with the items folder as base, comm.js and theme.css from the
		// app assets and a trailing initPlay call; the web view client must answer the template's
		// jquery.js rather than return null.
		assertEquals(ITEMS, first.baseUrl);
		assertTrue(first.data.contains("file:///android_asset/comm.js"));
		assertTrue(first.data.contains("file:///android_asset/theme.css"));
		assertTrue(first.data.contains("initPlay();</script></body>"));
		WebView web = (WebView) p.findViewById(R.id.webview);
		assertNotNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, ITEMS + "templates/htmlv1/scripts/jquery.js"));

		initPlay(p);
		MediaPlayer mp = audio(p);
		// The source must be AUDIO followed by uid, a numeric due, base /stream/, a token and s=0;
		// dots are escaped so they match only themselves.
		assertTrue(mp.getDataSource(), mp.getDataSource().matches(AUDIO.replace(".", "\\.") + "\\?uid=1&due=\\d+&base=/stream/&token=\\w+&s=0"));

		// At 6 s of audio the first cue point calls setAct('p1a'); after the checkbox click and 7
		// s more, at 13 s, setScroll targets p1b.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals("javascript:setAct('p1a')", shadowOf(web).getLastLoadedUrl());
		p.findViewById(R.id.checkbox).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals("javascript:setScroll('\\u0023p1b')", shadowOf(web).getLastLoadedUrl());

		// 20 s: the navigation cue point of p2.html, and the end of item 1.2
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		page(p, "Filing the report");
		assertEquals("1.3 Filing the report", p.getTitle().toString());

		// Leaving must leave a completed record for H1_2 on the server.
		back(p);
		completed("H1_2");
	}

	@Test
	public void linkItemReportsItsTime() throws Exception {
		HtmlCWActivity p = open(catalogue(), 1);
		assertEquals("1.1 Introduction", p.getTitle().toString());
		initPlay(p);
		Thread.sleep(2000); // the player times a page by the wall clock
		back(p);
		// At least the 2 s slept must be reported.
		assertTrue(completed("H1_1").learnDuration >= 2);
	}

	@Test
	public void downloadedGroupPlaysOffline() throws Exception {
		DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		CoursewarePlayActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		list.setItemChecked(2, true);
		cat.addSelectionToDownloads();
		list.setItemChecked(2, false); // ends the selection mode, as the download action does
		// Waits until H1_2's key, type/courseware/module user/item/0, found for alice with 3,
		// reaches status 3.
		TestSupport.idleUntil(() -> manager.find("2/1002/10101/H1_2/0", "alice", 3) != null
				&& manager.find("2/1002/10101/H1_2/0", "alice", 3).status == 3, 10000);

		TestSupport.network(false);
		HtmlCWActivity p = open(cat, 2);
		// Offline the page comes from the downloaded files, so its base is a file URL and the
		// audio source is the local file the manager lists for AUDIO.
		assertTrue(page(p, "Spotting a hazard").baseUrl.startsWith("file:///"));
		initPlay(p);
		assertEquals(manager.findFile(AUDIO, "alice", 3).file, audio(p).getDataSource());
	}

	@Test
	public void pauseHoldsWhileTheStreamBuffersAndLeavingEndsTheFiveSecondSaves() throws Exception {
		ActivityController<HtmlCWActivity> c = player(catalogue(), 2);
		HtmlCWActivity p = c.get();
		page(p, "<h1>");
		initPlay(p);
		// The same shared check as the Flash player, with HtmlCWActivity's own message code.
		TestSupport.pauseBufferAndLeave(c, audio(p), HtmlCWActivity.MSG_CAL_LRC);
	}

	@Test
	public void leavingBeforeTheAudioServiceConnects() throws Exception {
		CoursewarePlayActivity cat = catalogue();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class)); // it has not answered yet
		// player runs setup, so the bind is attempted while the service is unbindable; the test
		// needs only the lifecycle to end without throwing.
		player(cat, 1).pause().stop().destroy();
	}

	@Test
	public void downloadIsMarkedOnTheServersCatalogueAfterAStaleCache() throws Exception {
		// Downloads row 1, H1_1, then rewrites the cached manifest's title; the reopened catalogue
		// must show the server's 1.1 Introduction marked Downloaded.
		TestSupport.download((ListView) catalogue().findViewById(R.id.listview1), 1, "2/1002/10101/H1_1/0", 3);
		// the kept manifest has the item's old title: the server's list replaces it, marked
		TestSupport.staleManifest(2, 1002L, "<title>Introduction</title>", "<title>Intro</title>");
		final ListView again = (ListView) catalogue().findViewById(R.id.listview1);
		TestSupport.idleUntil(() -> "1.1 Introduction".equals("" + ((TextView) again.getChildAt(1).findViewById(R.id.text1)).getText())
				&& "Downloaded".equals("" + ((TextView) again.getChildAt(1).findViewById(R.id.text3)).getText()), 10000);
	}
}
