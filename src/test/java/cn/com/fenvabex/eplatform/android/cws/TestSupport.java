package cn.com.fenvabex.eplatform.android.cws;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.ActionMode;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.activity.LoginActivity;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.util.MD5Utils;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.time.Duration;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** What the tests share: the local server, a wifi network, the main looper, a signed-in user. */
public final class TestSupport {

	public static final int PORT = 18080;

	private static final List<ActivityController<?>> built = new ArrayList<ActivityController<?>>();

	public static StubServer startServer() throws Exception {
		return StubServer.start(PORT, new File("stubs/server/data"));
	}

	/** A connected wifi network (NetworkUtils code 7), or none. */
	public static void network(boolean wifi) {
		Context ctx = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs the main looper until cond holds; HTTP answers arrive on pool threads meanwhile. */
	public static void idleUntil(Callable<Boolean> cond, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting");
			Thread.sleep(20);
		}
	}

	/** Signs in through LoginActivity as a person would. */
	public static void signIn(String userid, String password) throws Exception {
		AccountHolder.account = null;
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = c.get();
		((TextView) login.findViewById(R.id.login_form_userid)).setText(userid);
		((TextView) login.findViewById(R.id.login_form_password)).setText(password);
		login.login(null);
		idleUntil(() -> AccountHolder.account != null, 10000);
		c.destroy();
	}

	/** Builds and shows a screen; destroyScreens() closes it after the test. */
	public static <T extends Activity> T build(Class<T> c, Intent intent) {
		return screen(c, intent).get();
	}

	/** As build(), giving the screen's controller to move it through its lifecycle. */
	public static <T extends Activity> ActivityController<T> screen(Class<T> c, Intent intent) {
		ActivityController<T> ac = Robolectric.buildActivity(c, intent).setup();
		built.add(ac);
		return ac;
	}

	/** Closes the screens build() made: destroying cancels their requests, which would otherwise reach the next test. */
	public static void destroyScreens() {
		for (ActivityController<?> c : built)
			c.pause().stop().destroy();
		built.clear();
	}

	/** A courseware screen opened as ModuleDetailActivity opens it, once its catalogue shows its four rows. */
	public static <T extends Activity> T catalogue(Class<T> c, long coursewareId, int type, String name, long moduleUserId)
			throws Exception {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), c);
		in.putExtra("courseware_id", coursewareId);
		in.putExtra("courseware_type", type);
		in.putExtra("courseware_name", name);
		in.putExtra("module_user_id", moduleUserId);
		T a = Robolectric.buildActivity(c, in).setup().get();
		final ListView list = (ListView) a.findViewById(R.id.listview1);
		idleUntil(() -> list.getAdapter().getCount() == 4 && list.getChildCount() == 4, 10000);
		return a;
	}

	/** Checks a catalogue's row, taps Download in its action mode and waits until the task of category is done. */
	public static void download(final ListView list, int row, final String category, final int flag) throws Exception {
		final DownloadManager manager = DownloadManager.getInstance(list.getContext());
		final String user = AccountHolder.getAccountUserId();
		list.setItemChecked(row, true);
		actionItem(list, R.id.menu_download);
		idleUntil(() -> manager.find(category, user, flag) != null && manager.find(category, user, flag).status == 3, 10000);
	}

	/** Makes the manifest a catalogue keeps of a courseware say older where the server's says text. */
	public static void staleManifest(int type, long coursewareId, String text, String older) throws IOException {
		Path f = new File(DownloadManager.DownloadCfg.CFG.targetDirectory + "/" + MD5Utils.encodeMD5String(AccountHolder.getAccountUserId())
				+ "/" + MD5Utils.encodeMD5String(type + "/" + coursewareId + "/home/couresware/runtime/manifest/xml") + ".xml").toPath();
		Files.write(f, new String(Files.readAllBytes(f), StandardCharsets.UTF_8).replace(text, older).getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the app starts an activity from a and returns its intent. */
	public static Intent started(Activity a) throws Exception {
		final Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, 10000);
		return next[0];
	}

	/** Taps an item of the action mode that checking the list's rows started. */
	public static void actionItem(AbsListView list, int itemId) {
		((ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(itemId, 0);
	}

	/** The singleton outlives a test; its database left open kills the VM (the screens' StrictMode). */
	public static void dropDownloadManager() {
		DownloadManager m = ReflectionHelpers.getStaticField(DownloadManager.class, "manager");
		if (m != null) {
			m.reSetDownloadManager();
			m.closeDatabase();
		}
	}

	/**
	 * Taps a player's pause while mp plays, lets the stream report one more buffering update and checks that the
	 * pause holds; then closes the screen and checks that its handler keeps no 5 s save message (what) queued.
	 */
	public static void pauseBufferAndLeave(ActivityController<?> c, MediaPlayer mp, int what) {
		c.get().findViewById(R.id.imageView1).performClick();
		((MediaPlayer.OnBufferingUpdateListener) ReflectionHelpers.getField(mp, "onBufferingUpdateListener")).onBufferingUpdate(mp, 60);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mp.isPlaying());

		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertFalse(((Handler) ReflectionHelpers.getField(c.get(), "handler")).hasMessages(what));
	}
}
