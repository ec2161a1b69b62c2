/*
 * Drives the video courseware screens against the local stub server. The first test opens the
 * catalogue of courseware 1003 and clicks a leaf to start the player. It then switches clarity and
 * outline from the player's menus and checks which media file plays. The second test queues two
 * catalogue rows for download and runs the CC download service the catalogue starts. A freshly
 * fetched catalogue must then mark both rows downloaded, and the player plays one from its stored
 * file and reports the learned seconds after back is pressed.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.Constants;
import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.TestSupport;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecord;
import cn.com.fenvabex.eplatform.android.cws.model.LearnSCORecords;
import cn.com.fenvabex.eplatform.android.cws.service.CCDownloadService;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoCoursewareTest {

	/**
	 * Base address of the stub server's media files. playing() compares the player's data source
	 * with this plus a file name, so it must match the address the player builds exactly.
	 */
	private static final String MEDIA = "http://127.0.0.1:18080/content/cw3/media/";

	private StubServer server;

	@Before
	public void setUp() throws Exception {
		server = TestSupport.startServer();
		TestSupport.network(true);
		// The user id alice is also the owner key later passed to DownloadManager.find and hashed
		// into the manifest cache path.
		TestSupport.signIn("alice", "alice123");
	}

	@After
	public void tearDown() {
		TestSupport.dropDownloadManager();
		server.stop();
	}

	/** The video courseware 1003 of module 101, as ModuleDetailActivity opens its catalogue. */
	private static CoursewareManifestActivity catalogue() throws Exception {
		// Courseware id 1003, type 3 and module user id 7 are the same values the second test puts
		// in the player's extras. The download categories such as 3/1003/7/V1_1/3001 begin with
		// type, courseware id and module user id in that order.
		return TestSupport.catalogue(CoursewareManifestActivity.class, 1003L, 3, "Video: Protective gear", 7L);
	}

	private static String text(ListView list, int row, int id) {
		// Concatenating with an empty string turns the CharSequence into a String so assertEquals
		// compares text. getChildAt counts only laid-out children, so the row must be on screen.
		return "" + ((TextView) list.getChildAt(row).findViewById(id)).getText();
	}

	private static MediaPlayer playing(VideoCWPlayerActivity p, final String source) throws Exception {
		// The private mediaPlayer field is read by reflection. The caller keeps this object, which
		// lets the first test read its position after a later source switch.
		final MediaPlayer mp = ReflectionHelpers.getField(p, "mediaPlayer");
		// Both conditions are needed, since isPlaying alone would pass while the previous file is
		// still the source.
		TestSupport.idleUntil(() -> mp.isPlaying() && source.equals(mp.getDataSource()), 10000);
		return mp;
	}

	private static void choose(int row) {
		ListView l = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// A fresh row view is built from the adapter and passed to performItemClick, so the click
		// works even if the dialog's list has no laid-out children.
		l.performItemClick(l.getAdapter().getView(row, null, l), row, row);
	}

	@Test
	public void catalogueLeafPlaysTheServersDefThenClarityAndOutlineSwitch() throws Exception {
		CoursewareManifestActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		assertEquals("1 Protective gear", text(list, 0, R.id.text1));
		assertEquals("1.2 Gloves", text(list, 2, R.id.text1));
		assertEquals("2 Lecture", text(list, 3, R.id.text1));

		// Row 1 lies between chapter row 0 and the row 1.2 Gloves. Clicking it starts the player,
		// whose Intent is taken next.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent play = shadowOf(cat).getNextStartedActivity();
		VideoCWPlayerActivity p = Robolectric.buildActivity(VideoCWPlayerActivity.class, play).setup().get();
		// gear has hd, sd and mobile files (def 7): the smallest plays first
		MediaPlayer mp = playing(p, MEDIA + "gear_mobile.mp4");
		// Thirty seconds of main-looper time advance playback; that position is checked after the
		// clarity switch.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

		shadowOf(p).clickMenuItem(R.id.menu_clarity);
		choose(0);
		playing(p, MEDIA + "gear_hd.mp4");
		// 30000 ms / 1000 = 30: the same player object resumes the hd file at the position reached
		// on the mobile file.
		assertEquals(30, mp.getCurrentPosition() / 1000);

		shadowOf(p).clickMenuItem(R.id.menu_outline);
		choose(2);
		playing(p, MEDIA + "gloves_sd.mp4");
		assertEquals("1.2 Gloves", p.getTitle());
	}

	/** learnDuration of an item as P3 answers for the session's courseware. */
	private static int learned(String scoId) {
		HttpRequest req = Constants.createNoCacheHttpRequest(RuntimeEnvironment.getApplication(),
				"home/couresware/runtime/sco/records", "test_records");
		req.readCachePolicy = 2;
		// syncRequest(false) blocks for the reply. The loop returns the first record with this
		// scoId, or 0 when there is none, so a waiting caller keeps polling.
		LearnSCORecords r = JsonUtils.parseObject(LearnSCORecords.class, req.syncRequest(false), true);
		for (LearnSCORecord x : r.records)
			if (x.scoId.equals(scoId))
				return x.learnDuration;
		return 0;
	}

	@Test
	public void downloadedItemsPlayFromTheirFileAndBackUploadsTheLearnedSeconds() throws Exception {
		final DownloadManager manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		CoursewareManifestActivity cat = catalogue();
		ListView list = (ListView) cat.findViewById(R.id.listview1);
		// Rows 1 and 3 are the leaf under chapter 1 and the row 2 Lecture. They are awaited below
		// as the categories ending V1_1/3001 and V2/3003.
		list.setItemChecked(1, true);
		list.setItemChecked(3, true);
		TestSupport.actionItem(list, R.id.menu_download);
		// the host's part: run the CC service the catalogue asked for
		final Intent[] cc = new Intent[1];
		// The array cell lets the lambda keep the Intent it pulls. Services started before
		// CCDownloadService are consumed and skipped by the loop.
		TestSupport.idleUntil(() -> (cc[0] = shadowOf(cat).getNextStartedService()) != null
				&& cc[0].getComponent().getClassName().equals(CCDownloadService.class.getName()), 10000);
		Robolectric.buildService(CCDownloadService.class, cc[0]).create().startCommand(0, 1);
		for (final String c : new String[] { "3/1003/7/V1_1/3001", "3/1003/7/V2/3003" })
			TestSupport.idleUntil(() -> manager.find(c, "alice", 2) != null && manager.find(c, "alice", 2).status == 3, 10000);
		// a catalogue with no cached manifest marks both on the one it fetches
		new File(DownloadManager.DownloadCfg.CFG.targetDirectory + "/" + MD5Utils.encodeMD5String("alice") + "/"
				+ MD5Utils.encodeMD5String("3/1003/home/couresware/runtime/manifest/xml") + ".xml").delete();
		// The deleted manifest sat at target directory, MD5 of the user id, then MD5 of the
		// manifest key plus .xml, so this catalogue has to fetch the manifest anew.
		final ListView again = (ListView) catalogue().findViewById(R.id.listview1);
		final String done = again.getContext().getString(R.string.has_downloaded_label);
		TestSupport.idleUntil(() -> done.equals(text(again, 1, R.id.text3)) && done.equals(text(again, 3, R.id.text3)), 10000);

		// as DownloadedFragment opens a finished row
		Intent in = new Intent(RuntimeEnvironment.getApplication(), VideoCWPlayerActivity.class);
		in.putExtra("module_user_id", 7L);
		in.putExtra("courseware_type", 3);
		in.putExtra("courseware_id", 1003L);
		in.putExtra("courseware_name", "Video: Protective gear");
		in.putExtra("courseware_manifest_item", "V1_1");
		VideoCWPlayerActivity p = Robolectric.buildActivity(VideoCWPlayerActivity.class, in).setup().get();
		// The data source must be the stored task's file path rather than a server address.
		playing(p, manager.find("3/1003/7/V1_1/3001", "alice", 2).file);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

		// Back is pressed after 61 seconds of looper time; the server is then expected to report
		// 60 learned seconds for V1_1.
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestSupport.idleUntil(() -> learned("V1_1") == 60, 10000);
	}
}
