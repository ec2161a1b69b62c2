/*
 * Drives CCDownloadService directly. start() queues a CC task in the shared DownloadManager and
 * starts the service with the video id and category; status is then followed by video id. The
 * first test downloads and compares bytes with the stub's file, then pauses, resumes and deletes.
 * The second expects an unknown video's row to end paused. The account is set straight on
 * AccountHolder instead of signing in.
 */
package cn.com.fenvabex.eplatform.android.cws.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.activity.CWSBaseActivity;
import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CCDownloadServiceTest {

	private StubServer server;

	private DownloadManager manager;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		AccountHolder.account = new Account();
		AccountHolder.account.userid = "alice";
		CWSBaseActivity.initLocalRootDir(RuntimeEnvironment.getApplication());
		manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		TestSupport.dropDownloadManager();
		AccountHolder.account = null;
		server.stop();
	}

	/** Queues and starts a CC video as CoursewareManifestActivity does. */
	private CCDownloadService.DownloadBinder start(String category, String videoId) {
		manager.addCCDownloadTask(category, videoId, "Video;CC", "alice");
		Intent it = new Intent(RuntimeEnvironment.getApplication(), CCDownloadService.class);
		it.putExtra("video.id", videoId);
		// The extra keys video.id and catagoty are the same ones DownloadManagerTest sends this
		// service.
		it.putExtra("catagoty", category);
		CCDownloadService service = Robolectric.buildService(CCDownloadService.class, it).create().startCommand(0, 1).get();
		return (CCDownloadService.DownloadBinder) service.onBind(it);
	}

	private int status(String videoId) {
		// Tasks are looked up by video id and user, not by category.
		return manager.getCurrentDownloadTask(videoId, "alice").status;
	}

	@Test
	public void downloadsPausesResumesAndDeletes() throws Exception {
		CCDownloadService.DownloadBinder binder = start("3/2001/7/i2/3003", "CC0001");
		TestSupport.idleUntil(() -> status("CC0001") == DownloadManager.STATUS_DOWNLOADED, 10000);
		DownloadTask task = manager.getCurrentDownloadTask("CC0001", "alice");
		assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/cc/CC0001.mp4").toPath()),
				Files.readAllBytes(new File(task.file).toPath()));

		binder.pause("CC0001");
		// Checked without waiting: pause changes the status at once.
		assertEquals(DownloadManager.STATUS_PAUSE, status("CC0001"));
		binder.download("CC0001");
		TestSupport.idleUntil(() -> status("CC0001") == DownloadManager.STATUS_DOWNLOADED, 10000);

		// As DownloadingFragment deletes: the manager drops row and file, the binder any download.
		manager.deleteDownloadTask(task.id);
		// Deleting an id the manager already removed, and one never queued, must both return
		// without throwing.
		binder.delete("CC0001");
		binder.delete("CC9999");
		assertNull(manager.getCurrentDownloadTask("CC0001", "alice"));
		assertFalse(new File(task.file).exists());
	}

	@Test
	public void unknownVideoPausesItsRow() throws Exception {
		start("3/2001/7/i3/3004", "CC9999");
		// An unknown video id leaves its row in place with status STATUS_PAUSE.
		TestSupport.idleUntil(() -> status("CC9999") == DownloadManager.STATUS_PAUSE, 10000);
	}
}
