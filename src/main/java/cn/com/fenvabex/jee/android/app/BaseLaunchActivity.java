/*
 * Shows a launch screen while a background task checks for a newer app version and keeps the
 * screen up for at least MIN_WAIT_TIME. The task then starts the intent from onPrepareData or,
 * when a newer version exists, shows an update dialog that can be forced. Subclasses supply the
 * next screen through onPrepareData and the update source through getUpdateUrl. The check result
 * is stored in UpdateChecker.version, and the download buttons read the URL and label from it.
 */
package cn.com.fenvabex.jee.android.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.update.UpdateChecker;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;

public abstract class BaseLaunchActivity extends BaseNormalActivity {
    /**
     * Minimum time, in milliseconds, the launch screen stays up: 2000.
     */
    private static long MIN_WAIT_TIME = 2000;

    /**
     * Called on the main thread after the wait, with the bundle passed to onCreate. The returned
     * intent is started as it is, with "user.id" added when postUserId is set.
     */
    protected abstract Intent onPrepareData(Bundle savedInstanceState);

    /**
     * Cancelled when the screen is destroyed, so a screen the user left or turned launches nothing.
     */
    private AsyncTask<Void, Void, UpdateChecker.Version> updateCheckerTask;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateCheckerTask = new AsyncTask<Void, Void, UpdateChecker.Version>() {
            private long startTimestamp = 0L;

            @Override
            protected void onPostExecute(final UpdateChecker.Version result) {
                final Intent intent = BaseLaunchActivity.this.onPrepareData(savedInstanceState);
                if (!StringUtils.isEmpty(BaseLaunchActivity.this.postUserId)) {
                    intent.putExtra("user.id", BaseLaunchActivity.this.postUserId);
                }
                // Stored before branching so the download buttons can read updateUrl and
                // versionLabel from it.
                UpdateChecker.version = result;
                if (result != null) {
                    // For example, version 5 with current 5 continues straight on, while 6 with
                    // current 5 shows the dialog.
                    if (result.version <= result.currentVersion) {
                        BaseLaunchActivity.this.startActivity(intent);
                        BaseLaunchActivity.this.finish();
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(BaseLaunchActivity.this, R.style.JeeTheme_Green_Dialog_Alert);
                        b.setTitle(R.string.found_new_version);
                        if (result.features != null && result.features.size() > 0) {
                            StringBuffer sb = new StringBuffer();
                            for (String f : result.features) {
                                Log.d("BaseNormalActivity", "update feature:" + f);
                                sb.append(f + "\n");
                            }
                            b.setMessage(sb.toString());
                        }
                        // The dialog cannot be cancelled by touch; the key listener handles Back
                        // instead. Non-forced continues to the next screen, forced closes without
                        // continuing. Returning true consumes every key.
                        b.setCancelable(false);
                        b.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (!result.force) {
                                        dialog.cancel();
                                        BaseLaunchActivity.this.startActivity(intent);
                                        BaseLaunchActivity.this.finish();
                                    } else {
                                        dialog.cancel();
                                        BaseLaunchActivity.this.finish();
                                    }
                                }
                                return true;
                            }
                        });
                        // A non-forced update offers update and skip buttons; a forced one offers
                        // only update.
                        if (!result.force) {
                            b.setTitle(R.string.found_new_version);
                            b.setPositiveButton(R.string.update_new_version_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts the download and closes the dialog; the launch screen
                                    // stays open.
                                    UpdateChecker.downloadApp(BaseLaunchActivity.this, UpdateChecker.version.updateUrl, UpdateChecker.version.versionLabel, null);
                                    dialog.dismiss();
                                }
                            });
                            b.setNegativeButton(R.string.cancel_update_new_version_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    if (result.force)
                                        BaseLaunchActivity.this.finish();
                                    else {
                                        BaseLaunchActivity.this.startActivity(intent);
                                        BaseLaunchActivity.this.finish();
                                    }
                                }
                            });
                        } else {
                            b.setTitle(R.string.found_new_version_force);
                            b.setPositiveButton(R.string.update_new_version_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    UpdateChecker.downloadApp(BaseLaunchActivity.this, UpdateChecker.version.updateUrl, UpdateChecker.version.versionLabel, null);
                                    dialog.dismiss();
                                }
                            });
                        }
                        b.create().show();
                    }
                } else {
                    // A null result (no network, or check returned nothing) continues straight on.
                    BaseLaunchActivity.this.startActivity(intent);
                    BaseLaunchActivity.this.finish();
                }
            }

            @Override
            protected UpdateChecker.Version doInBackground(Void... params) {
                startTimestamp = System.currentTimeMillis();
                UpdateChecker.Version version = null;
                int netStatus = NetworkUtils.checkNetworkState(BaseLaunchActivity.this);
                // 0 means no network connection
                if (netStatus != 0) {
                    version = UpdateChecker.check(BaseLaunchActivity.this, BaseLaunchActivity.this.getUpdateUrl());
                }
                // For example, a 500 ms check sleeps 1500 ms, and a 3000 ms check does not sleep.
                long dur = System.currentTimeMillis() - startTimestamp;
                if (dur < BaseLaunchActivity.MIN_WAIT_TIME) {
                    try {
                        Thread.sleep(BaseLaunchActivity.MIN_WAIT_TIME - dur);
                    } catch (Exception e) {
                    }
                }
                return version;
            }
        };
        updateCheckerTask.execute();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask calls
        // onCancelled instead of onPostExecute.
        updateCheckerTask.cancel(true);
        super.onDestroy();
    }

    /**
     * Null by default; passed to UpdateChecker.check as the update source.
     */
    protected String getUpdateUrl() {
        return null;
    }

}
