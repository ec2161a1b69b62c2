/*
 * Drives the Flash courseware catalogue, CoursewareFlashActivity, and its player, FlashCWActivity,
 * under Robolectric against a local StubServer. Each test starts the server, signs alice in and
 * binds AudioService, then opens the catalogue of courseware 1001 or starts the player from a
 * catalogue-style intent. The helpers poll the main looper through TestSupport.idleUntil and read
 * the player's private tasker and player fields by reflection. Other helpers post records to the
 * server as the player does, so tests can check learned minutes, played URLs, offline playback of
 * downloaded files and failure paths. Download state lives in a DownloadManager singleton, which
 * setUp and tearDown both pass to TestSupport.dropDownloadManager so no test starts with another's
 * download rows.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.service.AudioService;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FlashCoursewareTest {

	/**
	 * Prefix of the streamed sources of courseware cw1; tests match a player's data source against
	 * STREAM plus a file name and the start of its query.
	 */
	private static final String STREAM = "http://127.0.0.1:" + TestSupport.PORT + "/stream/cw1/";

	/**
	 * Replaced in downloadOfAnItemWhoseResourceIsMissingClosesItsWait by a server over a modified
	 * copy of the data, so tearDown stops whichever server is current.
	 */
	private StubServer server;

	/**
	 * Holds the server data copied by that one test; the rule deletes it after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		TestSupport.dropDownloadManager();
		TestSupport.signIn("alice", "alice123");
		// the host's part: bound services run only when the test hands Robolectric their binder
		Application app = RuntimeEnvironment.getApplication();
		// Without this binder a player's bindService for AudioService would get no connection,
		// which leavingBeforeTheAudioServiceConnects brings about on purpose by declaring the
		// component unbindable.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.setupService(AudioService.class).onBind(null));
	}

	@After
	public void tearDown() {
		// Dropped here too so this test's download rows are not carried into the next test.
		TestSupport.dropDownloadManager();
		server.stop();
	}

	/** The Flash courseware 1001 of module 101, as ModuleDetailActivity.onManifest opens it. */
	private static CoursewareFlashActivity catalogue() throws Exception {
		// Opens courseware 1001 with type 1 and module user id 10101; the type and that id
		// reappear in download keys such as 1/1001/10101/I1_1/0.
		return TestSupport.catalogue(CoursewareFlashActivity.class, 1001L, 1, "Flash: Safety signs", 10101L);
	}

	/**
	 * Row is an index among the list's visible children, and the empty-string concatenation turns
	 * the CharSequence into a String for assertEquals.
	 */
	private static String text(Activity a, int row, int id) {
		ListView list = (ListView) a.findViewById(R.id.listview1);
		return "" + ((TextView) list.getChildAt(row).findViewById(id)).getText();
	}

	/** The player's MediaPlayer once it plays a source starting with prefix. */
	private static MediaPlayer playing(FlashCWActivity p, final String prefix) throws Exception {
		// A one-element array lets the polling lambda hand out the player it found, since a lambda
		// can capture only effectively final locals.
		final MediaPlayer[] mp = new MediaPlayer[1];
		TestSupport.idleUntil(() -> {
			// tasker can still be null while the player starts and its player field can be null
			// before media is set up; either way the poll just goes on for up to 10 s.
			Object tasker = ReflectionHelpers.getField(p, "tasker");
			mp[0] = tasker == null ? null : ReflectionHelpers.getField(tasker, "player");
			// Matching on the prefix lets a caller wait for a switch to a particular file, for
			// example v3_a.flv after the outline moves to item 2.
			return mp[0] != null && mp[0].isPlaying() && mp[0].getDataSource().startsWith(prefix);
		}, 10000);
		return mp[0];
	}

	private static void outline(FlashCWActivity p, int row) {
		// Opens the outline dialog from the options menu and clicks the given row of its list as a
		// user would, which makes the player switch item.
		shadowOf(p).clickMenuItem(R.id.menu_outline);
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.activity_video_listview);
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
	}

	/** P7 as the player sends it, to give the server a record before the catalogue opens. */
	private static void save(String sco, String key, Object value) {
		Application app = RuntimeEnvironment.getApplication();
		// The play request for 1001 with credit goes first, as the player sends it before saving;
		// record/save then posts one key and value for the sco with token 0.
		Constants.createNoCacheHttpRequest(app, "home/couresware/play/json/1001?credit=true", "t_play").syncRequest(false);
		HttpRequest r = Constants.createNoCacheHttpRequest(app, "home/couresware/runtime/record/save", "t_save");
		r.setPostData("_token", 0);
		r.setPostData("_act", "sco");
		r.setPostData("_sco", sco);
		r.setPostData("_key", key);
		r.setPostData("_value", value);
		r.syncRequest(true);
	}

	/** P6's suspend.data of an item. */
	private static String suspendData(String sco) {
		// Asks the server's node init for the item and returns its suspendData entry as text; an
		// absent entry comes back as the string null through the concatenation.
		return "" + JsonUtils.parseMap(Constants.createNoCacheHttpRequest(RuntimeEnvironment.getApplication(),
				"home/couresware/runtime/node/record/init?_node=" + sco, "t_node").syncRequest(false)).get("suspendData");
	}

	@Test
	public void catalogueShowsTheServersMinutesAndOfflineItsCache() throws Exception {
		// 150 s of session time with completion status 1 shows as Learned 2 min (completed): 150 /
		// 60 = 2.5 is shown as 2.
		save("I1_2", "session.time", 150);
		save("I1_2", "completion.status", 1);
		final CoursewareFlashActivity cat = catalogue();
		TestSupport.idleUntil(() -> text(cat, 2, R.id.text2).startsWith("Learned 2 min"), 10000);
		assertEquals("1 Sign colours", text(cat, 0, R.id.text1));
		assertEquals("Learned 0 min", text(cat, 1, R.id.text2));
		assertEquals("Learned 2 min (completed)", text(cat, 2, R.id.text2));
		assertEquals("2 Sign shapes", text(cat, 3, R.id.text1));

		// Offline, the catalogue must rebuild from what the first open cached, learned minutes
		// included, and must show no alert once its wait ends.
		TestSupport.network(false);
		// Reset first so the null check below can see only dialogs raised by the offline
		// catalogue.
		ShadowAlertDialog.reset();
		final CoursewareFlashActivity off = catalogue();
		TestSupport.idleUntil(() -> text(off, 2, R.id.text2).startsWith("Learned 2 min"), 10000);
		assertEquals("1.1 Red and yellow", text(off, 1, R.id.text1));
		// Waiting for isWaiting to turn false, then idling the looper, makes the assertion run
		// after the wait ends rather than before any dialog could appear.
		TestSupport.idleUntil(() -> !(Boolean) ReflectionHelpers.getField(off, "isWaiting"), 10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void leafPlaysItsTokenUrlOutlineSwitchesAndTheLearnedTimeReachesTheServer() throws Exception {
		CoursewareFlashActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		// Clicking row 1, item 1.1, makes the catalogue start FlashCWActivity; the test builds
		// that activity itself from the started intent.
		list.performItemClick(list.getChildAt(1), 1, 1);
		FlashCWActivity p = Robolectric.buildActivity(FlashCWActivity.class, shadowOf(cat).getNextStartedActivity())
				.setup().get();
		MediaPlayer mp = playing(p, STREAM + "v1_a.flv?uid=1&due=");
		assertTrue(mp.getDataSource().endsWith("&s=0"));
		// A 200 from the stub server for the full source URL shows the token URL is accepted, not
		// just well formed.
		HttpURLConnection audio = (HttpURLConnection) new URL(mp.getDataSource()).openConnection();
		assertEquals(200, audio.getResponseCode());
		// Three minutes of looper time let the periodic saves run while item 1.1 plays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));

		// the outline submits what item 1.1 left and plays item 2
		outline(p, 3);
		playing(p, STREAM + "v3_a.flv?");
		assertEquals("2 Sign shapes", p.getTitle());
		// the span ends where the last 5 s save saw the position
		TestSupport.idleUntil(() -> suspendData("I1_1").endsWith("\"learnTime\":\"0-179/\"}"), 10000);
		// One more minute on item 2, which the back key below reports as a learnDuration of 60.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The second of alice's two records must carry the 60 s played on item 2.
		TestSupport.idleUntil(() -> server.records("alice").size() == 2 && server.records("alice").get(1).learnDuration == 60, 10000);
		// Hands the catalogue the player's RESULT_OK, after which it refreshes: item 1.1 on row 1
		// shows 3 min and item 2 on row 3 shows 1 min.
		shadowOf(cat).receiveResult(shadowOf(cat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		TestSupport.idleUntil(() -> text(cat, 1, R.id.text2).equals("Learned 3 min"), 10000);
		assertEquals("Learned 1 min", text(cat, 3, R.id.text2));
	}

	@Test
	public void downloadedItemsPlayOfflineFromTheirFiles() throws Exception {
		final DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		CoursewareFlashActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		// Checks rows 1 and 2, items I1_1 and I1_2, and queues both; the poll waits until each key
		// type/courseware/module user/item/0 found for alice with 2 reaches status 3.
		list.setItemChecked(1, true);
		list.setItemChecked(2, true);
		cat.addSelectionToDownloads();
		for (final String c : new String[] { "1/1001/10101/I1_1/0", "1/1001/10101/I1_2/0" })
			TestSupport.idleUntil(() -> manager.find(c, "alice", 2) != null && manager.find(c, "alice", 2).status == 3, 10000);

		// as DownloadedFragment opens a finished row, with no network
		TestSupport.network(false);
		// Built with the network off, the player must take its source from the file the manager
		// lists for I1_2.
		FlashCWActivity p = Robolectric.buildActivity(FlashCWActivity.class, player("I1_2")).setup().get();
		playing(p, manager.find("1/1001/10101/I1_2/0", "alice", 2).file);

		// an item that was not downloaded can't be played offline
		outline(p, 3);
		TestSupport.idleUntil(() -> ("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.equals("No network connection\u6216this courseware is not downloaded."), 10000);
	}

	/** The player of item of courseware 1001, as DownloadedFragment opens a row. */
	private static Intent player(String item) {
		// Carries the extras the player reads: module user id, courseware type 1, courseware id,
		// item id and name.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), FlashCWActivity.class);
		in.putExtra("module_user_id", 10101L);
		in.putExtra("courseware_type", 1);
		in.putExtra("courseware_id", 1001L);
		in.putExtra("courseware_item_id", item);
		in.putExtra("courseware_name", "Flash: Safety signs");
		return in;
	}

	@Test
	public void pauseHoldsWhileTheStreamBuffersAndLeavingEndsTheFiveSecondSaves() throws Exception {
		// setup brings the player to resumed; the shared check gets the controller, the playing
		// MediaPlayer and the player's message code for its periodic saves.
		ActivityController<FlashCWActivity> c = Robolectric.buildActivity(FlashCWActivity.class, player("I1_1")).setup();
		TestSupport.pauseBufferAndLeave(c, playing(c.get(), STREAM + "v1_a.flv?"), FlashCWActivity.MSG_CAL_LRC);
	}

	@Test
	public void leavingBeforeTheAudioServiceConnects() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class)); // it has not answered yet
		// The test passes as long as pause, stop and destroy throw nothing while no service is
		// connected.
		Robolectric.buildActivity(FlashCWActivity.class, player("I1_1")).setup().pause().stop().destroy();
	}

	@Test
	public void anItemWithNothingToPlayLeavesTheOutlineWorking() throws Exception {
		// I1 has nothing to play, so the player hides relativelayout; the outline must still
		// switch to item 2 and play v3_a.flv.
		FlashCWActivity p = Robolectric.buildActivity(FlashCWActivity.class, player("I1")).setup().get();
		TestSupport.idleUntil(() -> p.findViewById(R.id.relativelayout).getVisibility() == View.GONE, 10000);
		outline(p, 3);
		playing(p, STREAM + "v3_a.flv?");
	}

	@Test
	public void actionModeDownloadIsMarkedOnTheServersCatalogueAfterAStaleCache() throws Exception {
		// Downloads row 1, I1_1, then rewrites the cached manifest's title to 1.1 Red; the
		// reopened catalogue must show the server's title and still mark the row Downloaded.
		TestSupport.download((ListView) catalogue().findViewById(R.id.listview1), 1, "1/1001/10101/I1_1/0", 2);
		// the kept manifest has the item's old title: the server's list replaces it, marked
		TestSupport.staleManifest(1, 1001L, "1.1 Red and yellow", "1.1 Red");
		final CoursewareFlashActivity again = catalogue();
		TestSupport.idleUntil(() -> text(again, 1, R.id.text1).equals("1.1 Red and yellow")
				&& text(again, 1, R.id.text3).equals("Downloaded"), 10000);
	}

	@Test
	public void downloadOfAnItemWhoseResourceIsMissingClosesItsWait() throws Exception {
		// the server's manifest points item 1.2 at a resource it does not list
		server.stop();
		// Files.walk lists each directory before its contents, so directories exist before their
		// files are copied; REPLACE_EXISTING lets the root, which already exists and is empty, be
		// copied over.
		Path from = Paths.get("stubs/server/data"), to = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		Path manifest = to.resolve("content/cw1/imsmanifest.xml");
		// Pointing identifierref at R9 instead of R2 leaves item 1.2 with a resource the manifest
		// does not list.
		Files.write(manifest, new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8)
				.replace("identifierref=\"R2\"", "identifierref=\"R9\"").getBytes(StandardCharsets.UTF_8));
		server = StubServer.start(TestSupport.PORT, to.toFile());
		TestSupport.signIn("alice", "alice123");

		final CoursewareFlashActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		list.setItemChecked(2, true);
		TestSupport.actionItem(list, R.id.menu_download);
		// The wait has ended once progressDialog exists and is no longer showing; no download row
		// may then exist for I1_2.
		TestSupport.idleUntil(() -> cat.progressDialog != null && !cat.progressDialog.isShowing(), 10000);
		assertNull(DownloadManager.getInstance(cat).find("1/1001/10101/I1_2/0", "alice", 2));
	}

	@Test
	public void playerWhoseDecodersCannotBeUnpackedCloses() throws Exception {
		// a file where their folder goes: unpacking fails, as it does on a full storage
		Application app = RuntimeEnvironment.getApplication();
		// createNewFile returns true only if nothing was there, so the assertion also checks the
		// file really takes the folder's place.
		assertTrue(new File(app.getDataDir(), "app_vitamio").createNewFile());
		CoursewareFlashActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		list.performItemClick(list.getChildAt(1), 1, 1);
		final FlashCWActivity p = Robolectric.buildActivity(FlashCWActivity.class, shadowOf(cat).getNextStartedActivity())
				.setup().get();
		// The player must finish on its own, with isWaiting cleared and the xml-fail toast shown.
		TestSupport.idleUntil(() -> p.isFinishing(), 10000);
		assertFalse((Boolean) ReflectionHelpers.getField(p, "isWaiting"));
		assertEquals(p.getString(R.string.coursewareplay_xml_fail), ShadowToast.getTextOfLatestToast());
	}
}
