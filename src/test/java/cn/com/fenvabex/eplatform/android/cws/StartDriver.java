package cn.com.fenvabex.eplatform.android.cws;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.activity.LaunchActivity;
import cn.com.fenvabex.eplatform.android.cws.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): plays the Android host for LaunchActivity against stubs/server. It builds each
 * activity the app starts, runs the loopers, signs in through LoginActivity when asked, and prints
 * and saves (target/screens/) each screen. Named so the normal test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h700dp")
public class StartDriver {

	@Test
	public void start() throws Exception {
		StubServer server = TestSupport.startServer();
		TestSupport.network(true);
		try {
			Activity current = Robolectric.buildActivity(LaunchActivity.class).setup().get();
			show(current, 1);
			for (int n = 2; n < 8; n++) {
				Intent next = nextStarted(current, 15000);
				if (next == null)
					break;
				Activity a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class), next).setup().get();
				if (a instanceof LoginActivity) {
					((TextView) a.findViewById(R.id.login_form_userid)).setText("alice");
					((TextView) a.findViewById(R.id.login_form_password)).setText("alice123");
					show(a, n++);
					((LoginActivity) a).login(a.findViewById(R.id.login_form_submit));
					final Activity login = a;
					TestSupport.idleUntil(() -> login.isFinishing(), 15000);
					shadowOf(current).receiveResult(next, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				} else {
					current = a;
				}
				show(current, n);
			}
		} finally {
			server.stop();
		}
	}

	/** Runs the main looper until the app starts another activity, or null after timeoutMs. */
	private static Intent nextStarted(Activity a, long timeoutMs) throws Exception {
		final Intent[] next = new Intent[1];
		try {
			TestSupport.idleUntil(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null, timeoutMs);
		} catch (AssertionError e) {
			return null;
		}
		return next[0];
	}

	/** Lets the screen settle, then prints its title, visible texts and list rows and saves a PNG. */
	private static void show(Activity a, int n) throws Exception {
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		View root = a.getWindow().getDecorView();
		System.out.println("=== " + a.getClass().getSimpleName() + ": " + a.getTitle());
		List<String> texts = new ArrayList<String>();
		walk(root, texts);
		for (String t : texts)
			System.out.println("  " + t);
		File dir = new File("target/screens");
		dir.mkdirs();
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File f = new File(dir, n + "-" + a.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("  [saved " + f + "]");
	}

	private static void walk(View v, List<String> texts) {
		// views off the screen (the pager's other page) are left out
		if (!v.isShown() || !v.getGlobalVisibleRect(new Rect()))
			return;
		if (v instanceof AbsListView) {
			AbsListView list = (AbsListView) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> row = new ArrayList<String>();
				walk(list.getChildAt(i), row);
				if (!row.isEmpty())
					texts.add("row: " + String.join(" | ", row));
			}
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			// as drawn: a password shows as dots
			TextView t = (TextView) v;
			texts.add(new StringBuilder(t.getTransformationMethod() == null ? t.getText()
					: t.getTransformationMethod().getTransformation(t.getText(), t)).toString());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				walk(((ViewGroup) v).getChildAt(i), texts);
	}
}
