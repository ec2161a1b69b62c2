/*
 * Robolectric tests of the app update flow. LaunchActivity or UpdateChecker reads version.json
 * from a stub server, whose copied data is edited to offer a chosen version and force flag. The
 * offer dialog leads to a download through Android's DownloadManager, which is shadowed by
 * HostDownloadManager for every test in the class, and then to an install intent once the request
 * is marked successful. setUp clears UpdateChecker.version and the DLManagerUtil singleton so each
 * test checks and downloads from scratch. tearDown stops the launch screen and the server if a
 * test created them.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.jee.android.update.UpdateChecker;
import cn.com.fenvabex.jee.android.util.DLManagerUtil;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.HostDownloadManager.class)
public class UpdateTest {
	/**
	 * The apk url on the stub server that every download request must target.
	 */
	private static final String APK = "http://127.0.0.1:18080/update/cws.apk";

	/** The host's DownloadManager: Robolectric's record of requests, with the columns its cursor leaves out. */
	@Implements(DownloadManager.class)
	public static class HostDownloadManager extends ShadowDownloadManager {
		/**
		 * The last cursor returned by query, kept so a test can check that the code closed it.
		 */
		Cursor last;

		@Override
		@Implementation
		protected long enqueue(DownloadManager.Request r) {
			long id = super.enqueue(r);
			((ShadowRequest) Shadow.extract(r)).setStatus(DownloadManager.STATUS_PENDING);
			return id;
		}

		@Override
		@Implementation
		protected Cursor query(DownloadManager.Query q) {
			Cursor c = super.query(q);
			// Builds a cursor with the columns the code reads. The reason column is always 0.
			MatrixCursor m = new MatrixCursor(new String[] { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
					DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_MEDIA_TYPE, DownloadManager.COLUMN_LOCAL_FILENAME,
					DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TOTAL_SIZE_BYTES });
			while (c.moveToNext()) {
				// Each row of Robolectric's own cursor gives an id, which is used to look up the
				// stored request and its status, destination and sizes.
				ShadowRequest r = Shadow.extract(getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID))));
				m.addRow(new Object[] { r.getId(), r.getStatus(), 0, r.getMimeType(), r.getDestination().getPath(),
						r.getBytesSoFar(), r.getTotalSize() });
			}
			// The cursor is recorded as last before it is returned.
			return last = m;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private StubServer server;
	private ActivityController<LaunchActivity> launch;

	@Before
	public void setUp() throws Exception {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		UpdateChecker.version = null;
		// The private static _ins is cleared by reflection, dropping the utility's instance from
		// an earlier test.
		Field ins = DLManagerUtil.class.getDeclaredField("_ins");
		ins.setAccessible(true);
		ins.set(null, null);
	}

	@After
	public void tearDown() {
		if (launch != null)
			launch.pause().stop().destroy();
		if (server != null)
			server.stop();
	}

	/** Starts the server on a copy of its data whose update service offers the given version. */
	private void serve(int version, boolean force) throws Exception {
		// The stub data is copied into a temporary folder, so editing version.json leaves the
		// originals untouched. Parent directories are created for each file.
		Path from = Paths.get("stubs/server/data"), to = tmp.getRoot().toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator)
				if (!Files.isDirectory(p))
					Files.copy(p, Files.createDirectories(to.resolve(from.relativize(p)).getParent()).resolve(p.getFileName()));
		}
		Path json = to.resolve("update/version.json");
		// Plain text replacement depends on the file holding exactly these strings. For example,
		// serve(2, true) yields "version": 2, "2.0" and "force": true.
		Files.write(json, new String(Files.readAllBytes(json), StandardCharsets.UTF_8)
				.replace("\"version\": 1", "\"version\": " + version).replace("\"1.0\"", "\"" + version + ".0\"").replace("\"force\": false", "\"force\": " + force)
				.getBytes(StandardCharsets.UTF_8));
		server = StubServer.start(TestSupport.PORT, to.toFile());
	}

	private AlertDialog launchToDialog() throws Exception {
		// The dialog already shown is noted so the wait below catches only the new one.
		Dialog signIn = ShadowDialog.getLatestDialog();
		launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != signIn, 10000);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String title(Dialog d) {
		// The AlertDialog's title view is looked up by name in the android package.
		return ((TextView) d.findViewById(Resources.getSystem().getIdentifier("alertTitle", "id", "android"))).getText().toString();
	}

	/** The one request the host's DownloadManager holds. */
	private static ShadowDownloadManager.ShadowRequest onlyRequest(Context ctx) {
		DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		// Exactly one request must exist. c.getLong(0) then reads the id column, which comes first
		// in the host's cursor.
		assertEquals(1, ((HostDownloadManager) Shadow.extract(dm)).getRequestCount());
		Cursor c = dm.query(new DownloadManager.Query());
		c.moveToFirst();
		return Shadow.extract(((HostDownloadManager) Shadow.extract(dm)).getRequest(c.getLong(0)));
	}

	@Test
	public void newerVersionDownloadsWithSessionAndInstalls() throws Exception {
		serve(2, false);
		TestSupport.signIn("alice", "alice123");
		AlertDialog d = launchToDialog();
		Context ctx = launch.get();
		assertEquals(ctx.getString(R.string.found_new_version), title(d));
		assertEquals("Faster module lists\nDownloads resume\n",
				((TextView) d.findViewById(android.R.id.message)).getText().toString());

		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != d, 5000);
		// The progress dialog's title is the download label followed by the offered version name.
		assertEquals(ctx.getString(R.string.download_label) + "2.0", title(ShadowDialog.getLatestDialog()));
		ShadowDownloadManager.ShadowRequest r = onlyRequest(ctx);
		assertEquals(APK, r.getUri().toString());
		// the header the host's DownloadManager sends is the signed-in session
		assertEquals("Cookie", r.getRequestHeaders().get(0).first);
		String cookie = r.getRequestHeaders().get(0).second;
		// The cookie is replayed against a protected list request. A 200 shows it is the signed-in
		// session, and the cookie is the failure message otherwise.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/ep/home/my/modules/list/1").openConnection();
		c.setRequestProperty("Cookie", cookie);
		assertEquals(cookie, 200, c.getResponseCode());

		// Marking the request successful is what the progress dialog waits for before it closes
		// and starts the installer.
		r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.idleUntil(() -> !progress.isShowing(), 5000);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("_apps/cws.apk"));
	}

	@Test
	public void downloadCompleteBroadcastOpensInstaller() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The download utility is called directly, with no launch screen, using "1.0" as the
		// version name.
		long id = DLManagerUtil.getInstance(app).download(app, "1.0", null, APK);
		onlyRequest(app).setStatus(DownloadManager.STATUS_SUCCESSFUL);

		// The broadcast is limited to the app's own package and carries the id of the request just
		// made.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Running the main looper delivers the broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the status query let its cursor go
		assertTrue(((HostDownloadManager) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).last.isClosed());
	}

	@Test
	public void cancelGoesOnToMain() throws Exception {
		serve(2, false);
		AlertDialog d = launchToDialog();
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(),
				shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(launch.get().isFinishing());
	}

	@Test
	public void forcedUpdateBackFinishes() throws Exception {
		serve(2, true);
		AlertDialog d = launchToDialog();
		assertEquals(launch.get().getString(R.string.found_new_version_force), title(d));
		// Back on a forced dialog finishes the launch screen without starting main.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(launch.get().isFinishing());
		assertNull(shadowOf(launch.get()).getNextStartedActivity());
	}

	@Test
	public void sameVersionGoesToMainWithoutDialog() throws Exception {
		// The unedited data offers the same version, so no update is found.
		server = TestSupport.startServer();
		launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		TestSupport.idleUntil(() -> launch.get().isFinishing(), 10000);
		assertEquals(MainActivity.class.getName(),
				shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aSplashTurnedBeforeItsCheckEndsOpensMainOnce() throws Exception {
		server = TestSupport.startServer();
		// a slow check: the splash's task waits behind this one until the screen has turned
		CountDownLatch slow = new CountDownLatch(1);
		// The serial executor runs one task at a time, so the splash's check is held until this
		// task is released.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { slow.await(); } catch (InterruptedException e) { } });
		launch = Robolectric.buildActivity(LaunchActivity.class).setup();
		// The screen is recreated while its first check is still blocked. After release, main must
		// be started only once, as the final assertNull checks.
		launch.recreate();
		slow.countDown();
		TestSupport.idleUntil(() -> launch.get().isFinishing(), 10000);
		assertEquals(MainActivity.class.getName(),
				shadowOf(launch.get()).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(launch.get()).getNextStartedActivity());
	}

	@Test
	public void manualUpdateDownloadsTheOfferedVersion() throws Exception {
		serve(2, false);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// A manual check from an activity shows the same offer dialog as the launch screen.
		UpdateChecker.updateApp(a, a.getString(R.string.app_update_url));
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null, 10000);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.found_new_version), title(d));
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != d, 5000);
		assertEquals(a.getString(R.string.download_label) + "2.0", title(ShadowDialog.getLatestDialog()));
		// The download request is titled with the offered version name.
		assertEquals("2.0", onlyRequest(a).getTitle());
	}

	@Test
	public void updateAppToastsLatest() throws Exception {
		server = TestSupport.startServer();
		Application app = RuntimeEnvironment.getApplication();
		// With the default data offering the same version, the manual check ends in the "latest
		// version" toast.
		UpdateChecker.updateApp(app, app.getString(R.string.app_update_url));
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
		assertEquals(app.getString(R.string.version_lasted), ShadowToast.getTextOfLatestToast());
	}
}
