/*
 * Handles the system download-complete broadcast by passing the finished download's id to
 * DLManagerUtil, which inspects its status and, for a successful APK, opens the installer.
 */
package cn.com.fenvabex.jee.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.com.fenvabex.jee.android.util.DLManagerUtil;

/**
 * 监听下载成功的通知, 调用APK安装程序.
 *
 */
public class UpdateBroadcastReceiver extends BroadcastReceiver {

    /**
     * 默认构造方法
     */
    public UpdateBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("UpdateBroadcastReceiver", "receive the android.intent.action.DOWNLOAD_COMPLETE, current page is " + context.getApplicationInfo().packageName);
        //如果广播是与自已程序相的下载任务, 则执行安装程序的代码段.
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())
                && intent.getPackage().equals(context.getApplicationInfo().packageName)) {
            // A missing id extra defaults to 0, which is then queried like any other id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DLManagerUtil dlManagerUtil = DLManagerUtil.getInstance(context);
            // The returned status code is dropped here; the installer launch is a side effect
            // inside the query.
            dlManagerUtil.queryDownloadStatusFromReceiver(context, downloadId);
        }
    }
}
