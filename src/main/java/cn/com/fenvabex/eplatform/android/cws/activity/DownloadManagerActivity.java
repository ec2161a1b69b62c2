package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.widget.TextView;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.service.DownloadService;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseAuthAwareFragmentActivity;
import cn.com.fenvabex.jee.android.download.DownloadManager;

import java.io.File;
import java.util.Locale;

/**
 * 下载管理界面  提供两个 tab 标签 分别是 下载中 和下载完成 
 *
 */
public class DownloadManagerActivity extends BaseAuthAwareFragmentActivity implements
	ActionBar.TabListener{
	
	public static final String TAG = "DownloadManagerActivity";
	
	public DownloadManager downloadManager;
	
	private boolean mBound = false;
	
	private DownloadedReceiver receiver;
	
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;
	
	private TextView spaceText;
	
	/**
	 * All screen setup (tabs, pager, space label) waits until the service is bound. Until then
	 * mViewPager and spaceText are null, which onTabSelected and refreshSDCard rely on not being.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
        	DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadManager = binder.getService();
            mBound = true;
            final ActionBar actionBar = getActionBar();
            // Enable the Home/Up button.
            actionBar.setDisplayHomeAsUpEnabled(true);

            // Specify that tabs should be displayed in the action bar.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

            // Create the adapter that will return a fragment for each of the two sections.
            mSectionsPagerAdapter = new SectionsPagerAdapter(
                    getSupportFragmentManager());

            // Set up the ViewPager with the sections adapter.
            mViewPager = (ViewPager) findViewById(R.id.load_pager);
            spaceText = (TextView) findViewById(R.id.tv_remain_space);
            // The pager is set up before the tabs are added, because adding the first tab selects
            // it and calls onTabSelected, which uses mViewPager.
            mViewPager.setAdapter(mSectionsPagerAdapter);

            // When swiping between different sections, select the corresponding tab.
            // We can also use ActionBar.Tab#select() to do this if we have a reference to the
            // Tab.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Keeps the selected tab in step with swiping; onTabSelected handles the
                    // opposite direction.
                    actionBar.setSelectedNavigationItem(position);
                }
            });

            // For each of the sections in the app, add a tab to the action bar.
            for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
                // Create a tab with text corresponding to the page title defined by the adapter.
                // Also specify this Activity object, which implements the TabListener interface, as
                // the callback (listener) for when this tab is selected.
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(mSectionsPagerAdapter.getPageTitle(i))
                                .setTabListener(DownloadManagerActivity.this));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only clears the flag, so onDestroy then skips resetTimer.
            mBound = false;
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		// mBound is false in a fresh onCreate. BIND_AUTO_CREATE starts the service if it is not
		// already running.
		if(!mBound){
			Intent intent = new Intent(this,DownloadService.class);
			bindService(intent,mConnection, Context.BIND_AUTO_CREATE);
		}
		receiver = new DownloadedReceiver();
		// Each broadcast with this action calls notifyRefresh.
		registerReceiver(receiver, new IntentFilter(
                "cn.com.fenvabex.download.receiver"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // 第一页为下载中，其余为已下载
            return position == 0?DownloadingFragment.newInstance():DownloadedFragment.newInstance();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale locale = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.loading).toUpperCase(locale);
                case 1:
                    return getString(R.string.loaded).toUpperCase(locale);
            }
            // Only reached for positions other than 0 and 1.
            return null;
        }
    }
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
	/**
	 * 刷新内存卡文本
	 */
	public void refreshSDCard(){
		// If the target directory does not exist, the label is left unchanged.
		File targetfile = new File(DownloadManager.DownloadCfg.CFG.targetDirectory);
		if(targetfile.exists()){
			// Bytes are divided by 1,000,000, and integer division truncates, e.g. 2,500,000,000
			// usable bytes shows as 2500M.
			final long free = targetfile.getUsableSpace() /1000000l;
			long total = targetfile.getTotalSpace();
			// "Used" is total minus usable space, not the size of the downloaded files.
			final long used = (total - targetfile.getUsableSpace())/1000000l;
			// setText is posted to the label's UI thread, so this method can be called from a
			// background thread.
			spaceText.post(new Runnable() {
				
				@Override
				public void run() {
					spaceText.setText(getString(R.string.free_space_label)+free+"M "+getString(R.string.used_space_label)+used+"M");
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mBound){
			// The timer is reset only if the binding completed.
			downloadManager.resetTimer();
        	mBound = false;
        }
		unbindService(mConnection);
		unregisterReceiver(receiver);
	}
	
	private class DownloadedReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if("cn.com.fenvabex.download.receiver".equals(intent.getAction())){
				notifyRefresh();
			}
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		UmengAnalyticsUtil.activityResume(getClass().getName(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengAnalyticsUtil.activityPause(getClass().getName(), this);
	}
	
}
