/*
 * Drives DownloadManager against the stub server as the activities queue work. Single tasks map
 * one category to one address. Group tasks join several addresses with semicolons under one
 * category, and an extra map marks stream addresses whose token gets re-signed. Tests wait on each
 * task's status by category, user and flag, then compare stored files with the stub's data and
 * check which folder a file lands in. They also check that a server error or a failed re-sign
 * leaves the task paused.
 */
package cn.com.fenvabex.jee.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.activity.CWSBaseActivity;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

	static final String HOST = "http://127.0.0.1:18080";

	private StubServer server;

	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		TestSupport.signIn("alice", "alice123");
		Application app = RuntimeEnvironment.getApplication();
		CWSBaseActivity.initLocalRootDir(app);
		manager = DownloadManager.getInstance(app);
		// mListener is static, so it is cleared here to keep an earlier test's listener from
		// seeing this test's tasks.
		DownloadManager.mListener = null;
	}

	@After
	public void tearDown() {
		TestSupport.dropDownloadManager();
		server.stop();
	}

	static Map<String, String> map(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		// Arguments are read as key, value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	private int status(String category, int flag) {
		return manager.find(category, "alice", flag).status;
	}

	static byte[] bytes(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}

	@Test
	public void singleAndGroupTasksEndWithTheServersBytes() throws Exception {
		// a video as CoursewareManifestActivity queues it
		String video = "3/1003/7/V1/3001";
		// The name value is the courseware name and the item name joined by a semicolon.
		assertTrue(manager.addDownloadTask(map(video, HOST + "/content/cw3/media/gear_hd.mp4"),
				map(video, "Video: Protective gear;Gear"), "alice", false, null));
		// an HTML item as CoursewarePlayActivity queues it; the audio's token is stale, so it is re-signed
		String item = "2/1002/7/H1_2/0", flv = HOST + "/stream/cw2/s1_a.flv";
		// The item's three addresses share one category and are joined by semicolons. The final
		// map names the flv address as a stream, the one re-signed because its token is stale.
		assertTrue(manager.addDownloadTask(
				map(item, HOST + "/ep/content/cw2/items/p1.html;" + HOST + "/ep/content/cw2/items/img/sign.png;" + flv
						+ "?uid=1&due=9999999999&base=/stream/&token=stale"),
				map(item, "HTML: Hazard reports;1.2  Spotting a hazard"), "alice", true, map(flv, "stream")));

		TestSupport.idleUntil(() -> status(video, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED
				&& status(item, DownloadManager.FLAG_MULTIPLE) == DownloadManager.STATUS_DOWNLOADED, 20000);
		DownloadManager.DownloadTask done = manager.find(video, "alice", DownloadManager.FLAG_SINGLE);
		assertArrayEquals(bytes("stubs/server/data/content/cw3/media/gear_hd.mp4"), bytes(done.file));
		// The task's lastTime must equal the stored file's modification time.
		assertEquals(new File(done.file).lastModified(), done.lastTime);
		// findFile looks up one file of a group by its address. The stored flv matches the stub's
		// bytes even though its queued address carried a stale token.
		assertArrayEquals(bytes("stubs/server/data/stream/cw2/s1_a.flv"),
				bytes(manager.findFile(flv, "alice", DownloadManager.FLAG_MULTIPLE).file));
	}

	/** A CC row is CCDownloadService's (one video at a time): while it waits, it takes none of the 3 slots. */
	@Test
	public void ccRowAndTwoNormalRowsQueuedTogetherAllFinish() throws Exception {
		String cc = "3/1003/7/V3/3003", gear = "3/1003/7/V1/3001", gloves = "3/1003/7/V2/3002";
		// The CC row is queued first, but only CCDownloadService runs it, so the two normal rows
		// finish while it waits.
		manager.addCCDownloadTask(cc, "CC0001", "Video: Protective gear;CC", "alice");
		manager.addDownloadTask(map(gear, HOST + "/content/cw3/media/gear_hd.mp4", gloves, HOST + "/content/cw3/media/gloves_hd.mp4"),
				map(gear, "Video: Protective gear;Gear", gloves, "Video: Protective gear;Gloves"), "alice", false, null);
		TestSupport.idleUntil(() -> status(gear, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED
				&& status(gloves, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED, 10000);
		// No download slot stays in use once both normal rows finish, so the waiting CC row holds
		// none.
		assertEquals(0, manager.getDownloadingTaskCount());

		Intent it = new Intent(RuntimeEnvironment.getApplication(), CCDownloadService.class);
		it.putExtra("video.id", "CC0001");
		it.putExtra("catagoty", cc);
		// Started only now, with the same extras CCDownloadServiceTest uses, the service finishes
		// the CC row.
		Robolectric.buildService(CCDownloadService.class, it).create().startCommand(0, 1);
		TestSupport.idleUntil(() -> status(cc, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED, 10000);
	}

	/** An address with no extension but dots in its host, and one with a dot in its query, each land in the category's folder. */
	@Test
	public void addressesWithoutExtensionOrWithADotInTheQueryDownloadIntoTheCategoryFolder() throws Exception {
		String cc = "3/1003/7/V3/3003", gear = "3/1003/7/V1/3001";
		// /cc/video/CC0001 has no extension, and gear_hd.mp4?v=1.5 has a dot after the query mark.
		assertTrue(manager.addDownloadTask(map(cc, HOST + "/cc/video/CC0001", gear, HOST + "/content/cw3/media/gear_hd.mp4?v=1.5"),
				map(cc, "Video: Protective gear;CC", gear, "Video: Protective gear;Gear"), "alice", false, null));
		TestSupport.idleUntil(() -> status(cc, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED
				&& status(gear, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_DOWNLOADED, 10000);
		String file = manager.find(cc, "alice", DownloadManager.FLAG_SINGLE).file;
		// The CC file lies under getFilePath for its category and user.
		assertTrue(file, file.startsWith(DownloadManager.DownloadCfg.getFilePath(cc, "alice")));
		assertArrayEquals(bytes("stubs/server/data/cc/CC0001.mp4"), bytes(file));
		file = manager.find(gear, "alice", DownloadManager.FLAG_SINGLE).file;
		// The .mp4 ending shows the extension comes from the path, not from the 1.5 in the query.
		assertTrue(file, file.startsWith(DownloadManager.DownloadCfg.getFilePath(gear, "alice")) && file.endsWith(".mp4"));
	}

	/** An https address is queued as given. */
	@Test
	public void httpsAddressIsKept() throws Exception {
		// Network is set to false before queuing; the assertion looks only at the stored url.
		TestSupport.network(false);
		String video = "3/1003/7/V1/3001", url = "https://127.0.0.1:18443/content/cw3/media/gear_hd.mp4";
		assertTrue(manager.addDownloadTask(map(video, url), map(video, "Video: Protective gear;Gear"), "alice", false, null));
		assertEquals(url, manager.find(video, "alice", DownloadManager.FLAG_SINGLE).url);
	}

	/** A server error (500) is a failed attempt: after the fourth the task is paused and its slot freed. */
	@Test
	public void serverErrorPausesTheTask() throws Exception {
		String video = "3/1003/7/V1/3001";
		assertTrue(manager.addDownloadTask(map(video, HOST + "/content/cw3/media/broken_hd.mp4"),
				map(video, "Video: Protective gear;Gear"), "alice", false, null));
		// Once the attempts fail, the status becomes STATUS_PAUSE and the downloading count is
		// back to 0.
		TestSupport.idleUntil(() -> status(video, DownloadManager.FLAG_SINGLE) == DownloadManager.STATUS_PAUSE, 10000);
		assertEquals(0, manager.getDownloadingTaskCount());
	}

	/** No screen open (no scope has a sign-in listener) and the server restarted: re-signing a stale token pauses the task. */
	@Test
	public void staleTokenWithTheSessionGoneAndNoScreenOpenPausesTheTask() throws Exception {
		// The static listener list is saved and set to null so no screen can answer the sign-in
		// request. The finally block puts it back for later tests.
		Object listeners = ReflectionHelpers.getStaticField(HttpRequestFactory.class, "requiredAuthListeners");
		ReflectionHelpers.setStaticField(HttpRequestFactory.class, "requiredAuthListeners", null);
		try {
			// A new server instance drops the signed-in session, so re-signing the stale token
			// fails.
			server.stop();
			server = TestSupport.startServer();
			String item = "2/1002/7/H1_2/0", flv = HOST + "/stream/cw2/s1_a.flv";
			assertTrue(manager.addDownloadTask(map(item, flv + "?uid=1&due=9999999999&base=/stream/&token=stale"),
					map(item, "HTML: Hazard reports;1.2  Spotting a hazard"), "alice", true, map(flv, "stream")));
			TestSupport.idleUntil(() -> status(item, DownloadManager.FLAG_MULTIPLE) == DownloadManager.STATUS_PAUSE, 10000);
			// the stale query is dropped, so a later resume does not send it again
			assertEquals(flv, manager.findFile(flv, "alice", DownloadManager.FLAG_MULTIPLE).url);
		} finally {
			ReflectionHelpers.setStaticField(HttpRequestFactory.class, "requiredAuthListeners", listeners);
		}
	}
}
