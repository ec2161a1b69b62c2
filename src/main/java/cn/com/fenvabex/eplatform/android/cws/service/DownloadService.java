package cn.com.fenvabex.eplatform.android.cws.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.SparseArray;

import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadListener;
import cn.com.fenvabex.jee.android.download.DownloadManager.DownloadTask;

/**
 * Keeps the download manager's work alive while screens are bound, and broadcasts
 * ACTION_DOWNLOAD_RECEIVER when a task finishes or is paused after failures.
 */
public class DownloadService extends Service {

	/** The action DownloadManagerActivity refreshes on. */
	public static final String ACTION_DOWNLOAD_RECEIVER = "cn.com.fenvabex.download.receiver";

	private final LocalBinder binder = new LocalBinder();

	/**
	 * The manager keeps one listener: DownloadingFragment replaces this one while it shows and
	 * refreshes its screen itself.
	 */
	private final DownloadListener listener = new DownloadListener() {
		@Override
		public void onTaskFinished(DownloadTask task) {
			sendBroadcast(new Intent(ACTION_DOWNLOAD_RECEIVER));
		}

		@Override
		public void updateProgress(SparseArray<DownloadTask> download) {
		}

		@Override
		public void onTasksQueueEmpty() {
		}
	};

	public class LocalBinder extends Binder {
		public DownloadManager getService() {
			return DownloadManager.getInstance(getApplicationContext());
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DownloadManager.getInstance(getApplicationContext()).setOnDownloadListener(listener);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (DownloadManager.mListener == listener)
			DownloadManager.mListener = null;
		super.onDestroy();
	}
}
