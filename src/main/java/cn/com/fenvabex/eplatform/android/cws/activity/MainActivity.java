/*
 * Builds the home screen, with action-bar tabs kept in step with a ViewPager whose adapter
 * supplies the granted-module page and the experience-module page. Choosing a tab moves the pager
 * through onTabSelected, and swiping the pager selects the matching tab through its page listener,
 * so either control drives the other. The options menu refreshes, opens the download manager or
 * settings, or broadcasts a close to every open screen before finishing this one. Resume and pause
 * are reported to the analytics helper.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.eplatform.android.cws.util.UmengAnalyticsUtil;
import cn.com.fenvabex.jee.android.app.BaseAuthAwareFragmentActivity;

/**
 * 主界面  提供两个 tab 标签 分别是 已开通模块 和体验模块
 *
 */
public class MainActivity extends BaseAuthAwareFragmentActivity implements
	ActionBar.TabListener{
	
	public static final String TAG = "MainActivity";
	
	/**
	 * Built in onCreate. Its page count sets how many tabs the loop adds.
	 */
	SectionsPagerAdapter mSectionsPagerAdapter;

	ViewPager mViewPager;

	@Override
	public Class<? extends Activity> getLoginActivityClass() {
		// The auth-aware base uses this class as its sign-in screen.
		return LoginActivity.class;
	}

	@Override
	public int onGetAppConfigXmlId() {
		return R.xml.app_config;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The download screen reads DownloadCfg.CFG.targetDirectory, which CWSBaseActivity sets.
		CWSBaseActivity.initLocalRootDir(this);
		setContentView(R.layout.activity_main);
		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
		mViewPager = (ViewPager) findViewById(R.id.load_pager);
		// The pager is set up before the tabs are added, because adding the first tab selects
		// it and calls onTabSelected, which uses mViewPager.
		mViewPager.setAdapter(mSectionsPagerAdapter);
		// A swipe selects the matching tab. That tab's onTabSelected then asks the pager for the
		// page it already shows.
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				actionBar.setSelectedNavigationItem(position);
			}
		});
		// One tab is added per adapter page, in page order, so a tab's position always equals its
		// page index.
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// This is inherited from the base activity.
			notifyRefresh();
			return true;
		case R.id.menu_download:
			startActivity(new Intent(this, DownloadManagerActivity.class));
			return true;
		case R.id.menu_setting:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.menu_exit:
			// Every open CWSBaseActivity screen finishes on this broadcast.
			sendBroadcast(new Intent("close_current_actitvity"));
			finish();
			return true;
		}
		// Any id not listed above goes to the base.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Sign-in results are handled by the base; the fragments' own requests reach them through it.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * FragmentPagerAdapter calls this only for a position that has no fragment yet. Every
		 * position other than 0 yields the experience page.
		 */
		@Override
		public Fragment getItem(int position) {
			// 第一页为已开通模块，第二页为体验模块
			return position == 0 ? GrantedModuleFragment.newInstance() : ExperienceModuleFragment.newInstance();
		}

		@Override
		public int getCount() {
			// The count is fixed at two, because getItem and getPageTitle treat every index but 0
			// as the second page.
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(position == 0 ? R.string.granted_module_title : R.string.experience_module_title);
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// This works because onCreate adds the tabs in page order.
		mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the pause report below, both keyed by this class's name.
		UmengAnalyticsUtil.activityResume(getClass().getName(), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		UmengAnalyticsUtil.activityPause(getClass().getName(), this);
	}

}
