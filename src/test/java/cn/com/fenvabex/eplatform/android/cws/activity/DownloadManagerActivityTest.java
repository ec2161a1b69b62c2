/*
 * Robolectric tests that drive DownloadManagerActivity end to end against the stub server. setUp
 * starts the server, turns wifi on, signs alice in, prepares the local root and registers
 * DownloadService's binder so the activity's bindService succeeds. Each test queues tasks straight
 * into DownloadManager with the network off, so they wait, then opens the activity and moves rows
 * by checking them and tapping action-mode items, waiting on the main looper with
 * TestSupport.idleUntil. tearDown drops the manager singleton and stops the server.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService;
import cn.com.fenvabex.eplatform.android.cws.service.DownloadService;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;
import cn.com.fenvabex.jee.android.util.MD5Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

	/**
	 * Port 18080 matches TestSupport.PORT, where startServer runs.
	 */
	static final String HOST = "http://127.0.0.1:18080";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StubServer server;

	private DownloadManager manager;

	private Application app;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		TestSupport.signIn("alice", "alice123");
		app = RuntimeEnvironment.getApplication();
		CWSBaseActivity.initLocalRootDir(app);
		manager = DownloadManager.getInstance(app);
		// Cleared before the service below is created, because its onCreate installs its own
		// listener in this static field.
		DownloadManager.mListener = null;
		// the host's part: bindService hands out the service's binder
		Intent it = new Intent(app, DownloadService.class);
		// The service is only created, never started; its LocalBinder is what the activity gets
		// back when it binds DownloadService.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it, it.getComponent(),
				Robolectric.buildService(DownloadService.class, it).create().get().onBind(it));
	}

	@After
	public void tearDown() {
		TestSupport.dropDownloadManager();
		server.stop();
	}

	/**
	 * FragmentPagerAdapter tags each page with the pager's id and the position; the lookup is null
	 * until the pager has made that page.
	 */
	static Fragment tab(DownloadManagerActivity a, int position) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.load_pager + ":" + position);
	}

	static ListView list(DownloadManagerActivity a, int position) {
		return (ListView) tab(a, position).getView().findViewById(R.id.listview1);
	}

	/**
	 * -1 while the page has no fragment, so a wait such as rows(a, 0) == 0 cannot pass before the
	 * page exists.
	 */
	static int rows(DownloadManagerActivity a, int position) {
		return tab(a, position) == null ? -1 : list(a, position).getAdapter().getCount();
	}

	/**
	 * Builds a fresh view for row 0 from the adapter rather than reading the one on screen, and
	 * returns its text2.
	 */
	static String size(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text2)).getText().toString();
	}

	@Test
	public void opensFromTheMainMenuAndAWaitingTaskStartsWhenTheNetworkComesBackThenOpensItsPlayer() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu item starts an activity; its intent is captured so the activity is opened
		// exactly as the main menu asks.
		shadowOf(main).clickMenuItem(R.id.menu_download);
		Intent intent = shadowOf(main).getNextStartedActivity();

		// With no network the queued task waits instead of starting.
		TestSupport.network(false);
		// an HTML item as CoursewarePlayActivity queues it
		String item = "2/1002/7/H1_2/0";
		// The key gives what the player intent is checked for later: type 2, courseware 1002,
		// module user 7, item H1_2. The URL value joins two files with ';', which is why the
		// waiting row reads "0个/2个"; the title value is the courseware name before ';' and the
		// item title after it.
		manager.addDownloadTask(Collections.singletonMap(item, HOST + "/ep/content/cw2/items/p1.html;" + HOST
				+ "/ep/content/cw2/items/img/sign.png"), Collections.singletonMap(item, "HTML: Hazard reports;1.2  Spotting a hazard"),
				"alice", true, null);
		DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class, intent).setup().get();
		assertEquals("DOWNLOADING", a.getActionBar().getTabAt(0).getText());
		assertEquals("DOWNLOADED", a.getActionBar().getTabAt(1).getText());
		TestSupport.idleUntil(() -> rows(a, 0) == 1 && rows(a, 1) == 0, 10000);
		assertEquals("0个/2个", size(list(a, 0)));

		TestSupport.network(true);
		// After switching wifi back on the test sends the connectivity broadcast itself; the
		// waiting task is expected to start from it and move to the downloaded tab.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.idleUntil(() -> rows(a, 0) == 0 && rows(a, 1) == 1, 10000);
		// Free and used space are shown in whole megabytes.
		assertTrue(((TextView) a.findViewById(R.id.tv_remain_space)).getText().toString().matches("Free: \\d+M Used: \\d+M"));

		ListView loaded = list(a, 1);
		// Row 0 is clicked with a freshly built view; the click should open the HTML player for
		// the item.
		loaded.performItemClick(loaded.getAdapter().getView(0, null, loaded), 0, 0);
		Intent player = shadowOf(a).getNextStartedActivity();
		assertEquals(HtmlCWActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(7L, player.getLongExtra("module_user_id", 0));
		assertEquals(2, player.getIntExtra("courseware_type", 0));
		assertEquals(1002L, player.getLongExtra("courseware_id", 0));
		assertEquals("H1_2", player.getStringExtra("courseware_item_id"));
		assertEquals("HTML: Hazard reports", player.getStringExtra("courseware_name"));
	}

	@Test
	public void aRowWhoseItemHasNoTitleShowsNoLabelOfTheRowBeforeIt() throws Exception {
		TestSupport.network(false);
		// two videos as CoursewareManifestActivity queues them, the second of an item with no title
		String gear = "3/1003/7/V1/3001", gloves = "3/1003/7/V2/3002";
		// The second title ends at ';', so that item has no title of its own.
		manager.addDownloadTask(Collections.singletonMap(gear, HOST + "/content/cw3/media/gear_sd.mp4"),
				Collections.singletonMap(gear, "Video: Protective gear;Gear"), "alice", false, null);
		manager.addDownloadTask(Collections.singletonMap(gloves, HOST + "/content/cw3/media/gloves_sd.mp4"),
				Collections.singletonMap(gloves, "Video: Protective gear;"), "alice", false, null);
		// Registers CCDownloadService's binder for bindService, as setUp does for DownloadService.
		Intent cc = new Intent(app, CCDownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cc, cc.getComponent(),
				Robolectric.buildService(CCDownloadService.class, cc).create().get().onBind(cc));
		DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		// Both the adapter count and the child count are checked, so the rows are laid out before
		// one is checked.
		TestSupport.idleUntil(() -> rows(a, 0) == 2 && list(a, 0).getChildCount() == 2, 10000);

		// deleting the first row moves the second into its place
		list(a, 0).setItemChecked(0, true);
		TestSupport.actionItem(list(a, 0), R.id.menu_del);
		TestSupport.idleUntil(() -> rows(a, 0) == 1 && list(a, 0).getChildCount() == 1, 10000);
		View row = list(a, 0).getChildAt(0);
		assertEquals("Video: Protective gear", ((TextView) row.findViewById(R.id.text1)).getText().toString());
		// The remaining row has an empty item title; its text3 must be hidden rather than keep the
		// "Gear" label of the row deleted before it.
		assertEquals(View.GONE, row.findViewById(R.id.text3).getVisibility());
	}

	@Test
	public void rowMenusPauseResumeWithARangeRequestAndDeleteWithTheFiles() throws Exception {
		// Empty quirks: the server honours Range, so the resume is logged with 206.
		pauseResumeAndDelete("", 206);
	}

	/** A server that ignores Range answers the resume with the whole file (200): the file starts again. */
	@Test
	public void resumeFromAServerThatIgnoresRangeStartsTheFileAgain() throws Exception {
		// The quirks file makes the stub server answer /content/big.mp4 with 200 whatever Range it
		// gets.
		pauseResumeAndDelete("/content/big.mp4|200", 200);
	}

	/**
	 * Pauses a waiting video, fakes a partial first run in its file, resumes it, checks the resume
	 * request's status and that the file holds exactly the data, then deletes it and checks that
	 * the file goes too.
	 */
	private void pauseResumeAndDelete(String quirks, int resumeStatus) throws Exception {
		// a video big enough to be resumed (512 KiB and more), from a server of its own
		File dir = tmp.newFolder();
		// Empty data files let the stub server start with no users, modules or coursewares.
		for (String name : new String[] { "users.txt", "modules.txt", "grants.txt", "coursewares.txt", "media.txt" })
			new File(dir, name).createNewFile();
		Files.write(new File(dir, "quirks.txt").toPath(), quirks.getBytes());
		// 700 KiB of bytes from a fixed seed, identical on every run.
		byte[] data = new byte[700 * 1024];
		new Random(1).nextBytes(data);
		new File(dir, "content").mkdir();
		Files.write(new File(dir, "content/big.mp4").toPath(), data);
		int port;
		// Port 0 lets the system choose a free port; the socket is closed before the stub server
		// binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		StubServer big = StubServer.start(port, dir);
		// The real System.out is kept so it can be restored, because the server's request lines
		// are read from a captured stream later.
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		try {
			TestSupport.network(false);
			// a video as CoursewareManifestActivity queues it
			String video = "3/1003/7/V1/3001", url = "http://127.0.0.1:" + port + "/content/big.mp4";
			manager.addDownloadTask(Collections.singletonMap(video, url), Collections.singletonMap(video, "Video: Protective gear;Gear"),
					"alice", false, null);
			DownloadManagerActivity a = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
			TestSupport.idleUntil(() -> rows(a, 0) == 1, 10000);

			DownloadingFragment loading = (DownloadingFragment) tab(a, 0);
			list(a, 0).setItemChecked(0, true);
			// Pausing goes through the fragment's row menu; the wait reads the fragment's own task
			// list until its status is paused.
			TestSupport.actionItem(list(a, 0), R.id.menu_pause);
			TestSupport.idleUntil(() -> loading.tasks.get(0).status == DownloadManager.STATUS_PAUSE, 10000);
			// what a paused run leaves: its first bytes in the task's file, counted in the row
			DownloadTask task = manager.find(video, "alice", DownloadManager.FLAG_SINGLE);
			// The partial run is written by hand: the first 600 KiB (614400 bytes) of the 716800
			// go into the task's file, and the row's counts are saved, so the resume has 102400
			// bytes left.
			task.file = DownloadManager.DownloadCfg.getFilePath(video, "alice") + MD5Utils.encodeMD5String(url) + ".mp4";
			task.downloadBytes = 600 * 1024;
			task.totalBytes = data.length;
			new File(task.file).getParentFile().mkdirs();
			Files.write(new File(task.file).toPath(), Arrays.copyOf(data, task.downloadBytes));
			manager.updateDownloadProgress(task);

			TestSupport.network(true);
			// Output is captured only from here, so the log holds the resume's request lines and
			// not the earlier ones.
			System.setOut(new PrintStream(log, true));
			list(a, 0).setItemChecked(0, true);
			TestSupport.actionItem(list(a, 0), R.id.menu_download);
			// The log line is awaited as well as the tab move, since the server prints it from its
			// own thread.
			TestSupport.idleUntil(() -> rows(a, 0) == 0 && rows(a, 1) == 1 && log.toString().contains("GET /content/big.mp4 -> "), 10000);
			assertTrue(log.toString(), log.toString().contains("GET /content/big.mp4 -> " + resumeStatus));
			File file = new File(manager.find(video, "alice", DownloadManager.FLAG_SINGLE).file);
			// Whether the resume appended the tail (206) or rewrote the file from the start (200),
			// the file must equal the data byte for byte, with nothing doubled or missing.
			assertArrayEquals(data, Files.readAllBytes(file.toPath()));

			list(a, 1).setItemChecked(0, true);
			// Deleting from the downloaded tab must remove both the task's row and its file.
			TestSupport.actionItem(list(a, 1), R.id.menu_del);
			TestSupport.idleUntil(() -> rows(a, 1) == 0, 10000);
			assertNull(manager.find(video, "alice", DownloadManager.FLAG_SINGLE));
			assertFalse(file.exists());
		} finally {
			// Restored even when an assertion fails, so later tests print normally.
			System.setOut(out);
			big.stop();
		}
	}
}
