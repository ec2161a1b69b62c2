/*
 * Checks a server for a newer app version and, if one exists, offers it in a dialog and downloads
 * the APK. updateApp runs check on an AsyncTask and stores the result in the static version field.
 * When the server version is higher than the installed one, it shows a dialog whose update button
 * calls downloadApp. downloadApp enqueues the file through DLManagerUtil and polls its status once
 * a second from a plain thread to drive a progress dialog.
 */
package cn.com.fenvabex.jee.android.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.util.DLManagerUtil;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.io.InputStream;
import java.util.List;

/**
 * 检查与更新APK的一些方法集合.
 * 
 */
public class UpdateChecker {
	/**
	 * Holds the last result of updateApp, shared by all callers; the update button reads its URL
	 * and label from here rather than from the dialog's own result.
	 */
	public static Version version = null;

	/**
	 * 检查服务器上最新的版本信息, 通过HTTP客户端访问.<br/>
	 * 该方法在请求时同步方法.
	 * 
	 * @param context	- 上下文对象
	 * @param url		- 请求URL
	 * @return 服务器上的最新版本信息
	 */
	public static Version check(Context context, String url) {
		try {
			PackageInfo pi = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			int versionCode = pi.versionCode;
			String versionName = pi.versionName;

			// This local object is the fallback: it carries the installed code and name, while its
			// server fields keep their defaults unless the failure branch overwrites them.
			Version version = new Version();
			version.currentVersion = versionCode;
			version.currentVersionLabel = versionName;
			// With an empty URL no request is made, and version keeps its default of 1, so
			// updateApp reports the app as current whenever versionCode is at least 1.
			if (StringUtils.isEmpty(url)) {
				return version;
			}

			try {
				InputStream in = HttpRequestFactory.requestNoCacheWithUrl(url,
						"public", "check_version", context).syncRequest(false);
				Version v = JsonUtils.parseObject(Version.class, in, true);
				if (v != null) {
					Log.d("UpdateChecker", "检查版本信息为：" + v.version);
					// The parsed answer holds only the server side, so the installed code and name
					// are filled in before returning.
					v.currentVersion = versionCode;
					v.currentVersionLabel = versionName;
					return v;
				}
			} catch (Exception e) {
				// 请求失败时, 则直接返回当前的版本信息.
				version.version = versionCode;
				version.versionLabel = versionName;
				return version;
			}
		} catch (Exception e) {
			Log.e("UpdateChecker", e.getMessage(), e);
		}
		// Reached when the package lookup throws or parsing yields null; updateApp then shows
		// nothing.
		return null;
	}

	/**
	 * 使用 Download Manager的方式进行下载.<br/>
	 * 支持进度对话框的使用.
	 * 
	 * @param context			- 上下文对象
	 * @param dlUrl				- APK下载的URL地址
	 * @param dlTitle			- 下载的标题
	 * @param dlDesc			- 下载的描述
	 */
	public static void downloadApp(final Context context, String dlUrl, String dlTitle, String dlDesc) {
		final DLManagerUtil dlManagerUtil = DLManagerUtil.getInstance(context);
		final long id = dlManagerUtil.download(context, dlTitle, dlDesc, dlUrl);
		// download returns -1 when no external storage is mounted, so only an error toast appears.
		if (id >= 0) {
			// create the show progress dialog.
			final ProgressDialog dialog = new ProgressDialog(context);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setTitle(context.getString(R.string.download_label) + dlTitle);
			if (!StringUtils.isEmpty(dlDesc)) {
				dialog.setMessage(dlDesc);
			}
			dialog.setIndeterminate(false);
			// Not cancelable, so the dialog closes only from the polling thread, on error or at
			// 100.
			dialog.setCancelable(false);
			dialog.setProgress(0);
			dialog.show();

			// 开启新的线程去处理查询当前下载的处理进度.以更新UI进度对话框.
			new Thread() {
				@Override
				public void run() {
					try {
						while (dialog.isShowing()) {
							// The query gives a positive reason on failure (200 for a non-APK row,
							// 400 for an unknown id) and minus the percentage otherwise; -100
							// means done, and that same call has already opened the installer.
							int reason = dlManagerUtil.queryDownloadStatusFromReceiver(context, id);
							if (reason > 0) {
								//出错
								ToastUtils.showToastInUIQueue(context, R.string.download_error);
								dialog.dismiss();
							} else {
								// 成功，则一直更新.
								int progress = (reason * -1);
								if (progress > 100) {
									progress = 100;
								}
								dialog.setProgress(progress);
								// 下载成功后自动退出.
								if (progress == 100) {
									dialog.dismiss();
									break;
								}
							}

							// 每隔1秒钟后。再重新查询下载结果.
							Thread.sleep(1000);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
					.start();
		} else {
			//alert error
			ToastUtils.showToastInUIQueue(context, R.string.download_error);
		}
	}

	/**
	 * 应用程序自动更新方法.
	 * 
	 * @param context - 上下文对象.
	 * @param detectUpdateUrl - 检查更新的URL.
	 */
	public static void updateApp(final Context context, final String detectUpdateUrl) {
		// Nothing happens when checkNetworkState returns 0.
		final int netStatus = NetworkUtils.checkNetworkState(context);
		if (netStatus != 0) {

			new AsyncTask<Void, Void, UpdateChecker.Version>() {
				@Override
				protected UpdateChecker.Version doInBackground(Void... arg0) {
					return check(context, detectUpdateUrl);
				}

				@Override
				protected void onPostExecute(final UpdateChecker.Version result) {
					version = result;
					if (result != null) {
						// An equal or lower server version counts as current; for example, server
						// 12 with installed 12 shows the latest-version toast.
						if (result.version <= result.currentVersion) {
							try {
								ToastUtils.showToast(context, R.string.version_lasted);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							AlertDialog.Builder b = new AlertDialog.Builder(
									context, R.style.JeeTheme_Green_Dialog_Alert);
							b.setTitle(R.string.found_new_version);
							// Each feature becomes one line of the message; with no features the
							// dialog has only a title and buttons.
							if (result.features != null
									&& result.features.size() > 0) {
								StringBuffer sb = new StringBuffer();
								for (String f : result.features) {
									sb.append(f + "\n");
								}
								b.setMessage(sb.toString());
							}

							b.setCancelable(false);
							b.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface dialog,
										int keyCode, KeyEvent event) {
									// Every key is consumed by returning true; Back cancels, and
									// for a forced update also finishes the hosting Activity when
									// the context is one.
									if (keyCode == KeyEvent.KEYCODE_BACK) {
										dialog.cancel();
										if (result.force
												&& context instanceof Activity) {
											((Activity) context).finish();
										}
									}
									return true;
								}
							});
							b.setPositiveButton(R.string.update_new_version_label,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// The description is passed as null, so the progress
											// dialog shows no message.
											downloadApp(context,
													version.updateUrl,
													version.versionLabel,
													null);
											dialog.dismiss();
										}
									});
							b.setNegativeButton(R.string.cancel_update_new_version_label,
									new android.content.DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											dialog.cancel();
											// Declining a forced update finishes the Activity, the
											// same as the Back key.
											if (result.force
													&& context instanceof Activity) {
												((Activity) context).finish();
											}
										}
									});
							b.create().show();
						}
					}
				}
			}.execute();
		}
	}

	/**
	 * 版本模型对象.
	 * 
	 */
	public static class Version {
		/**
		 * 构建模型对象.
		 */
		public Version() {
		}

		/**
		 * 当前版本号
		 */
		public int currentVersion = 0;
		/**
		 * 当前版本名称
		 */
		public String currentVersionLabel;
		/**
		 * 新版本号
		 */
		public int version = 1;
		/**
		 * 新版本名称
		 */
		public String versionLabel;

		/**
		 * 是否强制进行更新
		 */
		public boolean force = false;
		/**
		 * 更新内容
		 */
		public List<String> features;
		/**
		 * 更新的URL
		 */
		public String updateUrl;
	}
}
