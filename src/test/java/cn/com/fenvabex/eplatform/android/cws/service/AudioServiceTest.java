/*
 * Runs AudioService without a player screen: it is bound, loads a stub stream, and its tick
 * callback, buffering and completion listeners are followed through play, seek, timer reset and
 * end of track.
 */
package cn.com.fenvabex.eplatform.android.cws.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import io.vov.vitamio.MediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	@Test
	public void loadPlaySeekAndComplete() {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		final List<Long> ticks = new ArrayList<Long>();
		AudioService.LocalBinder binder = (AudioService.LocalBinder) service.onBind(new Intent());
		// Each tick carries the playback position in milliseconds. The list keeps every tick so
		// both the last value and the count can be checked.
		final AudioService.PlayTasker tasker = binder.getService(ms -> ticks.add(ms));
		final int[] buffered = { -1 };
		final boolean[] completed = { false };
		// As the players do: playback starts from the buffering update.
		tasker.setOnBufferingUpdateListener((mp, percent) -> {
			buffered[0] = percent;
			tasker.startAudio();
		});
		tasker.setOnCompletionListener(mp -> completed[0] = true);

		tasker.loadAudio("http://127.0.0.1:18080/stream/cw1/v1_a.flv?s=0");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(100, buffered[0]);
		assertTrue(tasker.isPlaying());
		assertEquals(MediaPlayer.DURATION, tasker.getDuration());
		// After 3 seconds of looper time the last tick reads 3000.
		assertEquals(3000L, (long) ticks.get(ticks.size() - 1));

		tasker.setSeekTo(60000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Seeking to 60000 ms, then 1 s of looper time, gives a last tick of 61000.
		assertEquals(61000L, (long) ticks.get(ticks.size() - 1));

		tasker.resetTimer();
		int n = ticks.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MediaPlayer.DURATION));
		// After resetTimer no ticks arrive while the whole track plays out, yet completion still
		// fires and playback stops.
		assertEquals(n, ticks.size());
		assertTrue(completed[0]);
		assertFalse(tasker.isPlaying());
	}
}
