/*
 * Watches connectivity-change broadcasts and, when the network state code is 6 or 7, asks the
 * project's download manager to re-check its download tasks on a background thread.
 */
package cn.com.fenvabex.jee.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;

/**
 * 自定义网络状态时间广播接收器.
 */
public abstract class CustomBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// A null context, a null intent or an intent without an action is ignored.
		if (context != null && intent != null && !StringUtils.isEmpty(intent.getAction())) {
			String action = intent.getAction();

			// 监听网络状态变化, 同时进行响应的处理.
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				int status = NetworkUtils.checkNetworkState(context);
				if (status == 6 || status == 7) {
					// 启动后台线程去检查下载任务状态.
					final DownloadManager manager = DownloadManager.getInstance(context);
					if (manager != null) {
						// onReceive runs on the main thread, so the task check goes to a new
						// thread that is neither joined nor tracked.
						new Thread(new Runnable() {
							@Override
							public void run() {
								manager.checkDownloadTask();
							}
						})
								.start();
					}
				}
			}
		}
	}
}
