package cn.com.fenvabex.eplatform.android.cws.activity;

import android.content.SharedPreferences;

/**
 * 设置界面  显示 SettingsFragment（切换账号、注销）
 *
 */
public class SettingsActivity extends CWSBaseActivity implements
	SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	protected void setContentView() {
		getFragmentManager().beginTransaction()
				.replace(android.R.id.content, new SettingsFragment()).commit();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// The two preferences are plain actions; nothing is stored.
	}

}
