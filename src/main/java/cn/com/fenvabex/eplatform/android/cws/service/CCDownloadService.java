package cn.com.fenvabex.eplatform.android.cws.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;
import cn.com.fenvabex.jee.android.http.HttpClientFactory;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Downloads CC videos, one at a time, into the local file of the rows addCCDownloadTask queued.
 * A row's url is the bare videoId, which also names the download in DownloadBinder. Started with
 * the extra "video.id"; sends DownloadService's broadcast when a video is downloaded.
 */
public class CCDownloadService extends Service {

	public static final String TAG = "CCDownloadService";

	private final DownloadBinder binder = new DownloadBinder();

	/** Downloads queued or running here, by videoId. */
	private final Map<String, CCDownload> downloads = new HashMap<String, CCDownload>();

	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	private final Handler handler = new Handler(Looper.getMainLooper());

	private DownloadManager manager;

	private int lastStartId;

	/** Called by DownloadingFragment from a worker thread. */
	public class DownloadBinder extends Binder {

		public void download(String url) {
			start(url);
		}

		/** Stops the download if it runs here and marks the row paused. */
		public void pause(String url) {
			cancel(url);
			String userid = AccountHolder.getAccountUserId();
			DownloadTask task = manager.getCurrentDownloadTask(url, userid);
			if (task != null)
				manager.updateCCDownloadStatus(task.category, userid, DownloadManager.STATUS_PAUSE);
		}

		/** The row and its file are deleted by DownloadManager; this only stops the download. */
		public void delete(String url) {
			cancel(url);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		manager = DownloadManager.getInstance(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (downloads) {
			lastStartId = startId;
		}
		if (intent != null && intent.getStringExtra("video.id") != null)
			start(intent.getStringExtra("video.id"));
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		synchronized (downloads) {
			for (CCDownload d : downloads.values())
				d.cancel();
			downloads.clear();
		}
		executor.shutdownNow();
		super.onDestroy();
	}

	private void start(String url) {
		synchronized (downloads) {
			if (!downloads.containsKey(url)) {
				CCDownload d = new CCDownload(url);
				downloads.put(url, d);
				executor.execute(d);
			}
		}
	}

	private void cancel(String url) {
		synchronized (downloads) {
			CCDownload d = downloads.remove(url);
			if (d != null)
				d.cancel();
		}
	}

	/** Stops the service once nothing is left to download and no newer start came in. */
	private void finished(final CCDownload d) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (downloads) {
					if (downloads.get(d.url) == d)
						downloads.remove(d.url);
					if (downloads.isEmpty())
						stopSelf(lastStartId);
				}
			}
		});
	}

	private class CCDownload implements Runnable {

		final String url;

		private volatile boolean cancelled;

		CCDownload(String url) {
			this.url = url;
		}

		synchronized void cancel() {
			cancelled = true;
		}

		/**
		 * Writes the task's bytes and status unless cancelled, so a pause written meanwhile is not
		 * overwritten.
		 */
		private synchronized boolean report(DownloadTask task) {
			if (!cancelled)
				manager.updateCCDownloadProgress(task);
			return !cancelled;
		}

		@Override
		public void run() {
			String userid = AccountHolder.getAccountUserId();
			DownloadTask task = manager.getCurrentDownloadTask(url, userid);
			InputStream in = null;
			OutputStream out = null;
			try {
				// A row deleted meanwhile or already downloaded is left alone.
				if (task == null || task.status == DownloadManager.STATUS_DOWNLOADED)
					return;
				task.status = DownloadManager.STATUS_DOWNLOADING;
				if (!report(task))
					return;
				HttpResponse resp = HttpClientFactory.newInstance(getApplicationContext())
						.execute(new HttpGet(getString(R.string.cc_video_url) + url));
				int status = resp.getStatusLine().getStatusCode();
				if (status != HttpStatus.SC_OK)
					throw new IOException("CC video " + url + " answered " + status);
				task.totalBytes = (int) resp.getEntity().getContentLength();
				File file = new File(task.file);
				file.getParentFile().mkdirs();
				in = resp.getEntity().getContent();
				out = new FileOutputStream(file);
				task.downloadBytes = 0;
				byte[] b = new byte[4096];
				int len;
				int count = 0;
				while (!cancelled && (len = in.read(b)) != -1) {
					out.write(b, 0, len);
					task.downloadBytes += len;
					// Progress is written every 128 reads (up to 512 KiB).
					if (++count % 128 == 0)
						report(task);
				}
				if (cancelled)
					return;
				out.close();
				out = null;
				task.totalBytes = task.downloadBytes;
				task.status = DownloadManager.STATUS_DOWNLOADED;
				if (report(task))
					sendBroadcast(new Intent(DownloadService.ACTION_DOWNLOAD_RECEIVER));
			} catch (Exception e) {
				Log.e(TAG, "download " + url + " failed", e);
				synchronized (this) {
					if (!cancelled)
						manager.updateCCDownloadStatus(task.category, userid, DownloadManager.STATUS_PAUSE);
				}
			} finally {
				close(in);
				close(out);
				finished(this);
			}
		}

		private void close(Closeable c) {
			if (c != null) {
				try {
					c.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
