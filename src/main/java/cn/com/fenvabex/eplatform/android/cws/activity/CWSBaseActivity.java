/*
 * Base screen for the module. It supplies the login screen, config XML and update URL to the
 * auth-aware parent. In onCreate it computes the per-account download root and stores it in the
 * shared download config. It also turns on strict-mode logging. Screens named HtmlCWActivity or
 * FlashCWActivity first make sure the Vitamio decoder libraries exist; all other screens build
 * their UI at once through four overridable hooks, called in a fixed order. Each instance listens
 * for a "close_current_actitvity" broadcast that finishes it, and reports resume and pause to the
 * analytics helper.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseAuthAwareActivity;
import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;
import cn.com.fenvabex.jee.android.util.FileUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import io.vov.vitamio.LibsChecker;
import io.vov.vitamio.Vitamio;

import java.io.File;

public class CWSBaseActivity extends BaseAuthAwareActivity {

	/**
	 * Every live instance registers this receiver, so one broadcast with this action finishes all
	 * open screens derived from this class.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
                    "close_current_actitvity")) {
				finish();
			}
		}
    };

	@Override
	public Class<? extends Activity> getLoginActivityClass() {
		return LoginActivity.class;
	}

	@Override
	public int onGetAppConfigXmlId() {
		return R.xml.app_config;
	}
	
	@Override
	protected String getUpdateUrl() {
		return getString(R.string.app_update_url);
	}
	
	protected String localRootDir;
	public static String getAccountId() {

		Account account = AccountHolder.account;
		// "__default__" keeps the download path valid when nobody is logged in.
		return account != null ? account.userid : "__default__";
	}

	/**
	 * The current account's download root, which also becomes DownloadCfg.CFG.targetDirectory.
	 */
	public static String initLocalRootDir(Context ctx) {
		String localRootDir;
		final String sdPath = FileUtils.getSDPath(true);
		// Without an SD card path, the root falls back to an app-private directory. Both forms end
		// with a separator, e.g. sdPath + "/ep_cws_downloads/u1/" for user u1.
		if (sdPath != null) {
			localRootDir = sdPath + File.separator
					+ "ep_cws_downloads" + File.separator
					+ getAccountId() + File.separator;
		} else {
			localRootDir = ctx.getDir("ep_cws_downloads",
					Context.MODE_PRIVATE).getAbsolutePath()
					+ File.separator + getAccountId() + File.separator;
		}
		// Static and shared, so the account active at the most recent call decides where downloads
		// go.
		DownloadManager.DownloadCfg.CFG.targetDirectory = localRootDir;
		return localRootDir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localRootDir = initLocalRootDir(this);
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// Unlike the thread policy, which only logs, this policy kills the process when a leaked
		// SQLite object is detected.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().penaltyDeath()
				.build());
		String clazzName = getClass().getName();
		// The match is on the class-name suffix, so renaming either player screen moves it into
		// the other branch and skips the decoder check.
		if(!StringUtils.isEmpty(clazzName) && (clazzName.endsWith(".HtmlCWActivity")||clazzName.endsWith(".FlashCWActivity"))){
			initVitamioLibs();
		}else{
			// Subclasses override these hooks, which run in this order; the defaults do nothing.
			setContentView();
			findView();
			setOnClickListener();
			initView();
		}
		
		IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("close_current_actitvity");
        // Paired with the unregister in onDestroy.
        registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	private void initVitamioLibs() {
		// If the libraries are not present yet, they are unpacked from R.raw.libarm off the main
		// thread. On failure, the waiting dialog closes and the screen finishes; opening it again
		// tries again.
		if(!LibsChecker.checkVitamioLibs(this)){
			new AsyncTask<Object, Object, Boolean>() {

				@Override
				protected void onPreExecute() {
					showWaiting(R.string.vitamio_init_decoders);
				};
				@Override
				protected Boolean doInBackground(Object... params) {
					// Runs off the main thread; the result decides whether the UI is built or the
					// screen closes.
					return Vitamio.initialize(CWSBaseActivity.this, R.raw.libarm);
				}
				@Override
				protected void onPostExecute(Boolean inited) {
					if (inited) {
						closeWaiting();
						setContentView();
						findView();
						setOnClickListener();
						initView();
					}else{
						// Unpacking failed (e.g. no storage left): no playing without the decoders.
						closeWaiting();
						ToastUtils.showToast(CWSBaseActivity.this, R.string.coursewareplay_xml_fail);
						finish();
					}
				}
			}.execute();
		}else{
			closeWaiting();
			setContentView();
			findView();
			setOnClickListener();
			initView();
		}
	}

	/**
	 * Empty hook; layout inflation belongs in the subclass override.
	 */
	protected void setContentView() {
	};

	protected void findView() {
	};

	protected void setOnClickListener() {
	};

	protected void initView() {
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The runtime class name identifies each screen to the analytics helper.
		UmengAnalyticsUtil.activityResume(getClass().getName(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengAnalyticsUtil.activityPause(getClass().getName(), this);
	}
}
