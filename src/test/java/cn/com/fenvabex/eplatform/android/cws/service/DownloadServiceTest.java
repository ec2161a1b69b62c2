/*
 * Checks that DownloadService hands out the shared DownloadManager and that a finished download
 * sends a broadcast. A receiver counts ACTION_DOWNLOAD_RECEIVER intents; the service is then
 * created and bound, and one task is added. The test waits for a broadcast, then reads the task's
 * stored status. tearDown destroys the service before dropping the manager and stopping the
 * server.
 */
package cn.com.fenvabex.eplatform.android.cws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.activity.CWSBaseActivity;
import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	private StubServer server;

	/**
	 * Kept as a field so tearDown can destroy the service the test created.
	 */
	private ServiceController<DownloadService> controller;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		AccountHolder.account = new Account();
		AccountHolder.account.userid = "alice";
		CWSBaseActivity.initLocalRootDir(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		controller.destroy();
		TestSupport.dropDownloadManager();
		AccountHolder.account = null;
		server.stop();
	}

	@Test
	public void finishedTaskIsBroadcast() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final int[] received = { 0 };
		// Registered before the service exists so no broadcast sent during the download is missed.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received[0]++;
			}
		}, new IntentFilter(DownloadService.ACTION_DOWNLOAD_RECEIVER));
		controller = Robolectric.buildService(DownloadService.class).create();
		DownloadManager manager = ((DownloadService.LocalBinder) controller.get().onBind(new Intent())).getService();
		// The binder returns the same instance getInstance gives, so the task added below goes to
		// the shared manager.
		assertSame(DownloadManager.getInstance(app), manager);

		String category = "3/1003/1/i1/3001";
		assertTrue(manager.addDownloadTask(category, "http://127.0.0.1:18080/content/cw3/media/gear_sd.mp4",
				"Video;Gear", "alice", ".mp4", false, true, null));
		TestSupport.idleUntil(() -> received[0] > 0, 10000);
		assertEquals(DownloadManager.STATUS_DOWNLOADED, manager.listAllTasks("alice", category).get(0).status);
	}
}
