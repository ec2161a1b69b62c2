package cn.com.fenvabex.eplatform.android.cws.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import io.vov.vitamio.MediaPlayer;

/**
 * Plays the audio of the Flash and HTML players. The bound screen drives it through PlayTasker and
 * starts playback from its buffering listener, which the player calls after every load.
 */
public class AudioService extends Service {

	private final LocalBinder binder = new LocalBinder();

	private PlayTasker tasker;

	public class LocalBinder extends Binder {
		/**
		 * Progress is reported to updateProgress from now on, replacing any earlier callback.
		 */
		public PlayTasker getService(UpdateProgress updateProgress) {
			tasker.updateProgress = updateProgress;
			return tasker;
		}
	}

	public interface UpdateProgress {
		/** Called on the main thread about every second with the position in ms. */
		void updateProgress(long ms);
	}

	public class PlayTasker {

		private final MediaPlayer player = new MediaPlayer(AudioService.this);

		private final Handler handler = new Handler(Looper.getMainLooper());

		private UpdateProgress updateProgress;

		private final Runnable tick = new Runnable() {
			@Override
			public void run() {
				if (updateProgress != null)
					updateProgress.updateProgress(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			}
		};

		/**
		 * Loads a URL or a local path and starts the progress ticks; playback waits for startAudio.
		 */
		public void loadAudio(String url) {
			handler.removeCallbacks(tick);
			player.reset();
			player.setDataSource(url);
			player.prepareAsync();
			handler.postDelayed(tick, 1000);
		}

		public boolean isPlaying() {
			return player.isPlaying();
		}

		public void startAudio() {
			player.start();
		}

		public void pauseAudio() {
			player.pause();
		}

		public void setSeekTo(int ms) {
			player.seekTo(ms);
		}

		/** In ms; 0 until the media is prepared. */
		public long getDuration() {
			return player.getDuration();
		}

		/** Stops the progress ticks until the next load. */
		public void resetTimer() {
			handler.removeCallbacks(tick);
		}

		public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
			player.setOnBufferingUpdateListener(l);
		}

		public void setOnInfoListener(MediaPlayer.OnInfoListener l) {
			player.setOnInfoListener(l);
		}

		public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
			player.setOnCompletionListener(l);
		}

		public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener l) {
			player.setOnSeekCompleteListener(l);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		tasker = new PlayTasker();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		tasker.resetTimer();
		tasker.player.release();
		super.onDestroy();
	}
}
