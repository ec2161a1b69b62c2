/*
 * Wraps the platform DownloadManager to fetch APK files and report on them. A lazily created
 * single instance keeps the system service and a session cookie value, both read once. download
 * enqueues a request carrying that cookie. queryDownloadStatusFromReceiver turns a download's row
 * into one int code, launching the installer through openDownloadFile on success. Both the
 * completion receiver and the update checker's polling thread call that query.
 */
package cn.com.fenvabex.jee.android.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.http.HttpClientFactory.CommonHttpRequestInterceptor;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * DownloadManager下载APP工具类.
 * 
 */
public class DLManagerUtil {
    /**
     * Serves as the folder prefix when matching existing downloads and as the subfolder of the
     * app's external files directory for new ones.
     */
    private static String fileParentPath = "_apps";
    /**
     * Created on the first getInstance call, so later contexts never replace the service or cookie
     * captured then.
     */
    private static DLManagerUtil _ins = null;

    private DownloadManager downloadManager;

    //更新下载中的变量.
    private String jsessionId;

    /**
     * 初始化对象.
     * 
     * @param context	- 上下文.
     * @return DLManagerUtil.
     */
    public static DLManagerUtil getInstance(Context context) {
        if (_ins == null) {
            _ins = new DLManagerUtil();
            _ins.downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

            CommonHttpRequestInterceptor interceptor = null;//登陆的JSESSIONID
            try {
                // If the interceptor lookup throws, the error is only printed and jsessionId stays
                // null.
                interceptor = HttpRequestFactory.getRequestInterceptor(AppConfig.DEFAULT_APP_CFG.appId);//使用全局的appid
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (interceptor != null) {
                List<Cookie> cookies = interceptor.cookieStore.getCookies();
                // If several cookies share the session name, the last one wins.
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(CommonHttpRequestInterceptor.JSESSIONID_KEY)) {
                        _ins.jsessionId = cookie.getValue();
                    }
                }
            }
        }
        return _ins;
    }

    /**
     * 方法在执行此句时需要注意UI线程中的网络判断，是否有判断网络是否连接.
     * 
     * @param context	- 上下文
     * @param dlTitle	- 下载App标题.
     * @param dlDesc	- 下载App描述.
     * @param dlUrl		- 需要下载的URL地址.
     * @return the download unique id.
     */
    public long download(Context context, String dlTitle, String dlDesc, String dlUrl) {
        File file;
        // Example: a URL ending in /pkg/app.apk gives app.apk and the match path _apps/app.apk.
        String urlFileName = FileUtils.getFilename(dlUrl);
        String fileName = fileParentPath + File.separator + urlFileName;
        file = new File(fileName);
        Log.d("DLManagerUtil", "start download to:" + file);
        File parentFile = file.getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        //当文件已存在时, 先删除后再来下载.
        DownloadManager.Query query = new DownloadManager.Query();
        // All five statuses are ORed so every known download is listed, then matched by local file
        // name.
        Cursor cursor = downloadManager.query(query.setFilterByStatus(DownloadManager.STATUS_FAILED | DownloadManager.STATUS_PAUSED
                | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL));
        long downloadId;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (fileName.equals(name)) {
                    downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A finished download of the same name is reused with no new request; in any
                    // other state, the entry is removed before a new enqueue.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        cursor.close();
                        return downloadId;
                    } else {//不成功, 则需要删除下载的任务.
                        downloadManager.remove(downloadId);
                        Log.d("DLManagerUtil", "file exists and remove.");
                    }
                }
            }
            cursor.close();
        }

        //Generate the download URI.
        Log.d("DLManagerUtil", "start download:" + dlUrl + "; store to path:" + file);
        Uri uri = Uri.parse(dlUrl);

        // Generate the init download request.
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);//默认都可以
        request.setAllowedOverRoaming(false);
        request.setTitle(dlTitle);
        if (dlDesc != null) {
            request.setDescription(dlDesc);
        }
        request.setMimeType("application/vnd.android.package-archive");
        request.addRequestHeader("Cookie", CommonHttpRequestInterceptor.JSESSIONID_KEY + "=" + jsessionId);

        // 判断SD卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        // Without mounted external storage nothing is enqueued and -1 is returned, which
        // downloadApp treats as failure.
        if (!sdCardExist) {
            ToastUtils.showToastInUIQueue(context, R.string.no_sd_msg);
            downloadId = -1;
        } else { //Set the local destination for the downloaded file to a path within the application's external files directory
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setDestinationInExternalFilesDir(context, fileParentPath, urlFileName);
            // The returned id is the one the status query and the completion broadcast refer to.
            downloadId = downloadManager.enqueue(request);
        }

        return downloadId;
    }

    /**
     * 下载完成后,以广播识别成功与否.
     * 
     * @param ctx	- 上下文对象.
     * @param dlId	- DownLoad Id
     * @return 如果成功, 则返回 -100; 否则返回失败的原因值, 或小于等于0表示下载的进度值.
     */
    public int queryDownloadStatusFromReceiver(Context ctx, long dlId) {
        Log.d("DLManagerUtil", "query download results.");

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(dlId);
        Cursor cursor = downloadManager.query(query);
        try {
            // A null cursor or an id the manager no longer knows falls through to return 400.
            if (cursor != null && cursor.moveToFirst()) {
                String mediaType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                // Non-APK rows return 200 and are left alone; downloadApp's loop counts this, like
                // any positive value, as an error.
                if (!"application/vnd.android.package-archive".equals(mediaType)) {
                    return 200;//不处理该类型数据. always success
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                String fileName = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                Log.d("DLManagerUtil", "status:" + status + ";reason:" + reason + ";file:" + fileName);

                File file;
                switch (status) {
                //下载成功, 调用安装窗口.
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Every call that sees this status opens the installer again, then returns
                    // -100, the same code as 100 percent progress.
                    file = new File(fileName);
                    openDownloadFile(ctx, file);
                    return -100;
                //下载失败, 错误信息.
                case DownloadManager.STATUS_FAILED:
                    //先删除.
                    try {
                        // The partial file and the task are both removed, so a later query of this
                        // id returns 400; the platform's failure reasons are positive.
                        file = new File(fileName);
                        if (file.exists()) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    //删除原下载任务.
                    downloadManager.remove(dlId);
                    return reason; //if failed.
                //其它情况, 查看下载的百分比.
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    long size = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    // A size not known yet (0 or -1) reports 0 percent.
                    if (total == 0 || total == -1) {
                        return 0;
                    }
                    // Example: 2,500,000 of 10,000,000 bytes gives 250,000,000 / 10,000,000 = 25,
                    // returned as -25; multiplying first keeps small fractions from rounding to 0.
                    int progress = (int) (((size * 100) / total));
                    return (progress * -1);
                }
            }
        } finally {
            // Closes the cursor on every path, including the early returns above.
            if (cursor != null) cursor.close();
        }
        return 400;
    }

    /**
     * 下载完成后, 弹出下载的文件.
     * 
     * @param ctx    - 上下文对象.
     * @param file    - 需要打开的文件.
     */
    public void openDownloadFile(Context ctx, File file) {
        try {
            Log.d("DLManagerUtil", "open download file:" + file + " - " + file.exists());

            //首先添加读取权限
            String[] command = { "chmod", "644", file.toString() };
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.start();

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // NEW_TASK is required because ctx may be an application or receiver context rather
            // than an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            ctx.startActivity(intent);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
