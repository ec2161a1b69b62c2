/*
 * Shows the preferences from R.xml.preferences, puts the current user id under the logout_account
 * entry and routes preference clicks to the host CWSBaseActivity's changeUser. If the
 * DownloadManager holds tasks for that user, it asks for confirmation first, then cancels tasks
 * and moves downloading ones to waiting. While started, it registers the host activity as the
 * shared-preference listener, so that activity must implement
 * SharedPreferences.OnSharedPreferenceChangeListener.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.download.DownloadManager;

import java.util.List;

public class SettingsFragment extends PreferenceFragment {
	public static final String TAG = "SettingsFragment";

	private CWSBaseActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be a CWSBaseActivity; any other activity throws
		// ClassCastException here.
		this.activity = (CWSBaseActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		Preference pref = getPreferenceScreen().findPreference("logout_account");
		// With no signed-in account, the summary keeps whatever the XML defines.
		if (AccountHolder.account != null) {
			pref.setSummary(AccountHolder.account.userid);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the activity only hears preference changes
		// while this fragment is started.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
	}

	@Override
	public void onStop() {
		super.onStop();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener((SharedPreferences.OnSharedPreferenceChangeListener) getActivity());
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			final Preference preference) {
		final String key = preference.getKey();
		final DownloadManager manager = DownloadManager.getInstance(activity);
		List<DownloadManager.DownloadTask> list = manager.listAllTasksByStatus(AccountHolder.getAccountUserId(), null, -1);

		// Only a change_account click with no tasks skips the dialog; every other click, and any
		// click while tasks exist, goes through the confirmation.
		if (key.equals("change_account") && (list == null || list.size() == 0)) {
			activity.changeUser(0);
		} else {
			new AlertDialog.Builder(activity, R.style.JeeTheme_Green_Dialog_Alert)
			.setTitle(R.string.prompting)
			.setMessage(R.string.prompting_msg_change_account)
			.setPositiveButton(R.string.ok_label, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tasks are stopped and downloading ones reset to waiting before
							// changeUser runs; for any key other than the two below, the
							// confirmation does only this.
							manager.cancelTasks();
							manager.updateStatusDownloadingTOWait();
							if (key.equals("change_account")) {
								activity.changeUser(0);
							} else if (key.equals("logout_account")) {
								activity.changeUser(1);
							}
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.show();
		}

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
}
