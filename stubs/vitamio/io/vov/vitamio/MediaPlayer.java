/*
 * Stand-in for the Vitamio player (io.vov.vitamio.MediaPlayer), which is on no registry here. A
 * renderer: it decodes and shows nothing. It keeps the player's clock instead: every source lasts
 * DURATION ms; after prepareAsync() it reports prepared and a buffering update of 100 % on the
 * main looper; while started the position moves with the main looper's clock
 * (SystemClock.uptimeMillis); seekTo moves it and reports seek complete; at the end it stops and
 * reports completion.
 */
package io.vov.vitamio;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

/**
 * The position is basePosition plus the uptime elapsed since startClock while playing. A single
 * completion runnable is posted for the time left and removed on pause, on a new source or on
 * release. The info listener is stored but never called, so buffering start and end (701, 702)
 * never arrive, unlike Vitamio, which reports them through it while streaming.
 */
public class MediaPlayer {

	public static final int MEDIA_INFO_BUFFERING_START = 701;

	public static final int MEDIA_INFO_BUFFERING_END = 702;

	/** Length of every source, in ms. */
	public static final long DURATION = 10 * 60 * 1000;

	public interface OnPreparedListener {
		void onPrepared(MediaPlayer mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(MediaPlayer mp, int percent);
	}

	public interface OnInfoListener {
		boolean onInfo(MediaPlayer mp, int what, int extra);
	}

	public interface OnCompletionListener {
		void onCompletion(MediaPlayer mp);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(MediaPlayer mp);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	private String dataSource;

	private boolean prepared;

	private boolean playing;

	private long basePosition;

	private long startClock;

	private OnPreparedListener onPreparedListener;

	private OnBufferingUpdateListener onBufferingUpdateListener;

	private OnInfoListener onInfoListener;

	private OnCompletionListener onCompletionListener;

	private OnSeekCompleteListener onSeekCompleteListener;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			playing = false;
			basePosition = DURATION;
			if (onCompletionListener != null)
				onCompletionListener.onCompletion(MediaPlayer.this);
		}
	};

	public MediaPlayer(Context ctx) {
	}

	public void setDataSource(String path) {
		dataSource = path;
		prepared = false;
		playing = false;
		basePosition = 0;
		handler.removeCallbacks(completion);
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDisplay(SurfaceHolder holder) {
	}

	public void prepare() {
		prepared = dataSource != null;
	}

	public void prepareAsync() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				prepare();
				if (onPreparedListener != null)
					onPreparedListener.onPrepared(MediaPlayer.this);
				if (onBufferingUpdateListener != null)
					onBufferingUpdateListener.onBufferingUpdate(MediaPlayer.this, 100);
			}
		});
	}

	public void start() {
		if (!prepared || playing)
			return;
		playing = true;
		startClock = SystemClock.uptimeMillis();
		handler.postDelayed(completion, DURATION - basePosition);
	}

	public void pause() {
		if (!playing)
			return;
		basePosition = getCurrentPosition();
		playing = false;
		handler.removeCallbacks(completion);
	}

	public void stop() {
		pause();
		basePosition = 0;
	}

	public void seekTo(long ms) {
		boolean wasPlaying = playing;
		pause();
		basePosition = Math.max(0, Math.min(ms, DURATION));
		if (wasPlaying)
			start();
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (onSeekCompleteListener != null)
					onSeekCompleteListener.onSeekComplete(MediaPlayer.this);
			}
		});
	}

	public boolean isPlaying() {
		return playing;
	}

	public long getCurrentPosition() {
		if (!playing)
			return basePosition;
		return Math.min(DURATION, basePosition + SystemClock.uptimeMillis() - startClock);
	}

	public long getDuration() {
		return prepared ? DURATION : 0;
	}

	public void reset() {
		setDataSource(null);
	}

	public void release() {
		reset();
		handler.removeCallbacksAndMessages(null);
	}

	public void setOnPreparedListener(OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener l) {
		onBufferingUpdateListener = l;
	}

	public void setOnInfoListener(OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnCompletionListener(OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
		onSeekCompleteListener = l;
	}
}
