/*
 * Base Android activity that, on creation, first settles the current account from launch extras or
 * stored state. It then loads app configuration and registers one cookie-keeping request
 * interceptor for each configured app id. Asynchronous HTTP requests started through it are
 * tracked in one of two maps keyed by request id: onStop cancels the first group and onDestroy the
 * second, and each finished request removes itself from its map. A shared isWaiting flag ties the
 * progress dialog, the title-bar spinner and the refresh menu item together, with
 * onPrepareOptionsMenu redrawing the item from that flag. Registered refresh listeners can be
 * notified all at once or one by one.
 */
package cn.com.fenvabex.jee.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountAuthenticator;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.DefaultJSessionIDPersistence;
import cn.com.fenvabex.jee.android.http.HttpClientFactory.CommonHttpRequestInterceptor;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.BasicCookieStore;

@SuppressWarnings("deprecation")
public class BaseNormalActivity extends Activity {
	static final String TAG = "BaseNormalActivity";

	/**
	 * Cancelled by stopRequests(null) in onStop and keyed by requestId; startAsyncRequest creates
	 * it lazily when onStopCancel is true.
	 */
	protected Map<String, HttpRequest> onStopRequests = null;// 页面停止时请求
	/**
	 * Cancelled by destroyRequests(null) in onDestroy; startAsyncRequest creates it lazily when
	 * onStopCancel is false.
	 */
	protected Map<String, HttpRequest> onDestroyRequests = null;// 页面销毁时请求

	public ProgressDialog progressDialog = null;

	protected boolean hasProgressFeature = false;
	/**
	 * True between showWaiting and closeWaiting; onPrepareOptionsMenu reads it to choose the
	 * spinner action view for the refresh item.
	 */
	private boolean isWaiting = false;

	protected MenuItem refreshMenuItem = null;
	/**
	 * Set by the first onPrepareOptionsMenu; showWaiting falls back to the title-bar spinner only
	 * after the menu has been prepared once and had no refresh item.
	 */
	private boolean hasCheckedRefreshMenuItem = false;

	/**
	 * Filled from the "user.id" launch extra in onAccountRestore.
	 */
	public String postUserId = null;// 如果有，则表示外部通过

	private List<OnFragmentActivityRefreshListener> refreshListeners = new ArrayList<OnFragmentActivityRefreshListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onAccountRestore(savedInstanceState);

		if (!AccountAuthenticator.Constants.inited) {
			AccountAuthenticator.Constants.initCfgsFromValues(this);
		}

		try {
			AppConfig.init(this, onGetAppConfigXmlId());
			Collection<AppConfig> cfgs = AppConfig.CFGS.values();
			for (AppConfig cfg : cfgs) {
				// Skipping app ids that already have an interceptor keeps the existing cookie
				// store and session persistence when another activity of this kind is created.
				if (!HttpRequestFactory.hasRequestInterceptor(cfg.appId)) {
					CommonHttpRequestInterceptor interceptor = new CommonHttpRequestInterceptor(
							new BasicCookieStore(),
							new DefaultJSessionIDPersistence());
					HttpRequestFactory.registerRequestInterceptor(cfg.appId,
							interceptor);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			// Any configuration failure is rethrown unchecked, so the activity cannot start
			// without valid configuration.
			throw new RuntimeException(e);
		}

		// requestWindowFeature only works before content is added, so subclasses must call
		// super.onCreate before setContentView; the result records whether the title-bar spinner
		// can be used.
		hasProgressFeature = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		isWaiting = false;
	}

	/**
	 * Subclasses must override this to return the XML resource id passed to AppConfig.init; this
	 * version throws, and onCreate wraps and rethrows the exception.
	 */
	public int onGetAppConfigXmlId() {
		throw new RuntimeException("onGetAppConfigXmlId方法必须实现来指定应用配置的位置");
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (hasProgressFeature) {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onDestroy() {
		// Passing null cancels every request in the destroy group and also closes any showing
		// progress dialog.
		destroyRequests(null);
		progressDialog = null;

		onStopRequests = null;
		onDestroyRequests = null;
		refreshMenuItem = null;
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		stopRequests(null);
		super.onStop();
	}

	/**
	 * With a null class every tracked request is cancelled; otherwise only those whose clazzName
	 * equals the class's fully qualified name. A failing cancel is logged so the remaining
	 * requests are still cancelled.
	 */
	public void destroyRequests(Class<?> cls) {
		if (onDestroyRequests != null && onDestroyRequests.size() > 0) {
			Collection<HttpRequest> pending = onDestroyRequests.values();
			for (HttpRequest req : pending) {
				if (req != null) {
					try {
						if (cls == null) {
							req.cancel();
						} else {
							if (cls.getName().equals(req.clazzName))
								req.cancel();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Same matching rule as destroyRequests, but for the stop group, and it leaves the progress
	 * dialog alone.
	 */
	public void stopRequests(Class<?> cls) {
		if (onStopRequests != null && onStopRequests.size() > 0) {
			Collection<HttpRequest> pending = onStopRequests.values();
			for (HttpRequest req : pending) {
				if (req != null) {
					try {
						if (cls == null) {
							req.cancel();
						} else {
							if (cls.getName().equals(req.clazzName))
								req.cancel();
						}
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!hasCheckedRefreshMenuItem) {
			hasCheckedRefreshMenuItem = true;
		}

		// Looked up on every prepare because the menu can be rebuilt; null when the menu has no
		// refresh item.
		refreshMenuItem = menu.findItem(R.id.menu_refresh);
		if (refreshMenuItem != null) {
			// While waiting, the refresh item shows a spinner action view and the title-bar
			// spinner is hidden, so only one indicator appears.
			if (isWaiting) {
				refreshMenuItem
						.setActionView(R.layout.indeterminate_progress_action);
				if (hasProgressFeature) {
					setProgressBarIndeterminateVisibility(false);
				}
			} else {
				refreshMenuItem.setActionView(null);
			}
		}
		return true;
	}

	/**
	 * A "user.id" launch extra takes precedence: when it is nonempty and differs from the held
	 * user id, the held userid is replaced, id is read from "user.account.id" or set to -1, and
	 * nick is cleared. Without the extra, the last stored user is restored only when no user is
	 * held. For example, extra "u2" with held "u1" and no account id gives userid u2 and id -1.
	 */
	public void onAccountRestore(Bundle savedInstanceState) {
		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null
				&& intent.getExtras().containsKey("user.id")) {
			postUserId = intent.getExtras().getString("user.id");
			if (AccountHolder.account == null) {// 接受外面传过来的
				AccountHolder.account = new Account();
			}
			if (!StringUtils.isEmpty(postUserId)
					&& !postUserId.equals(AccountHolder.account.userid)) {
				AccountHolder.account.userid = postUserId;

				if (intent.getExtras().containsKey("user.account.id")) {
					AccountHolder.account.id = intent.getExtras().getLong(
							"user.account.id");
				} else {
					AccountHolder.account.id = -1L;
				}
				AccountHolder.account.nick = null;
			}
		} else {
			if (AccountHolder.account == null
					|| AccountHolder.account.userid == null) {
				Account restoredAccount = AccountAuthenticator
						.restoreLastUser(this);
				if (restoredAccount != null) {
					AccountHolder.account = restoredAccount;
				}
			}
		}

	}

	/**
	 * May be called from any thread, because the flag is set at once and the UI work is posted. A
	 * resId of 0 or less shows no dialog, only the menu or title-bar spinner. The dialog can be
	 * cancelled with the back key but not by touching outside it.
	 */
	public void showWaiting(final int resId) {
		isWaiting = true;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					// Dismissing a dialog that is already showing first keeps only one dialog
					// referenced.
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (resId > 0) {
						progressDialog = ProgressDialog.show(
								BaseNormalActivity.this, null, getString(resId),
								true, true);
						progressDialog.setCanceledOnTouchOutside(false);
					}

					if (refreshMenuItem != null) {
						// The redraw runs onPrepareOptionsMenu, which reads isWaiting and puts the
						// spinner on the item.
						invalidateOptionsMenu();
					} else if (hasCheckedRefreshMenuItem && hasProgressFeature) {
						setProgressBarIndeterminateVisibility(true);
					}
				}
			}
		});
	}

	public void closeWaiting() {
		// Cleared before posting, so the menu redraw that follows sees false and removes the
		// spinner.
		isWaiting = false;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (hasProgressFeature) {
						setProgressBarIndeterminateVisibility(false);
					}

					if (refreshMenuItem != null) {
						invalidateOptionsMenu();
					}
				}
			}
		});
	}

	public void setWaitMessage(final int resId) {
		// Resolves the string on the calling thread and then delegates; this only changes the text
		// of a dialog that is already showing.
		setWaitMessage(getString(resId));
	}

	public void setWaitMessage(final CharSequence message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.setMessage(message);
					}
				}
			}
		});
	}

	/**
	 * Picks the stop or destroy map from onStopCancel. Any earlier request with the same requestId
	 * is cancelled first, so only the latest is tracked; starting "logout" twice cancels the first
	 * one. post is passed straight to asyncRequest, and the wrapper listener forwards both
	 * outcomes to the caller.
	 */
	public void startAsyncRequest(boolean post,
			final HttpRequest request,
			final HttpAsyncRequestListener listener, final boolean onStopCancel) {
		Map<String, HttpRequest> requests;
		if (onStopCancel) {
			if (this.onStopRequests == null)
				this.onStopRequests = new HashMap<String, HttpRequest>();
			requests = this.onStopRequests;
		} else {
			if (this.onDestroyRequests == null)
				this.onDestroyRequests = new HashMap<String, HttpRequest>();
			requests = this.onDestroyRequests;
		}
		if (requests.containsKey(request.requestId)) {
			try {
				HttpRequest oldReq = requests.get(request.requestId);
				if (oldReq != null) {
					oldReq.cancel();
				}
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		// Replaces any old entry; the callbacks later remove the entry by
		// finishedRequest.requestId.
		requests.put(request.requestId, request);

		request.asyncRequest(post, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input,
					HttpRequest finishedRequest,boolean fromCache) {
				listener.onRequestSuccess(input, finishedRequest,fromCache);
				// The entry is removed only after the caller's listener has run.
				if (onStopCancel) {
					BaseNormalActivity.this.onStopRequests
							.remove(finishedRequest.requestId);
				} else {
					BaseNormalActivity.this.onDestroyRequests
							.remove(finishedRequest.requestId);
				}
			}

			@Override
			public void onRequestFail(int status, HttpResponse response,
					HttpRequest finishedRequest) {
				listener.onRequestFail(status, response, finishedRequest);
				if (onStopCancel) {
					BaseNormalActivity.this.onStopRequests
							.remove(finishedRequest.requestId);
				} else {
					BaseNormalActivity.this.onDestroyRequests
							.remove(finishedRequest.requestId);
				}
			}
		});

	}

	/**
	 * Calls refresh on each listener in the order they were added; a listener that throws is
	 * logged and the rest still run.
	 */
	public void notifyRefresh() {
		if (refreshListeners != null) {
			for (OnFragmentActivityRefreshListener refreshListener : refreshListeners) {
				if (refreshListener != null) {
					try {
						refreshListener.refresh();
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Uses contains and indexOf, so the first listener equal to the object is refreshed; nothing
	 * happens if it was never added.
	 */
	public void notifyRefreshFragment(Object object) {
		if (refreshListeners != null && refreshListeners.contains(object)) {
			notifyRefreshFragmentAtIndex(refreshListeners.indexOf(object));
		}
	}

	/**
	 * The index must lie within the list. Unlike notifyRefresh, an exception thrown by refresh is
	 * not caught here.
	 */
	public void notifyRefreshFragmentAtIndex(int index) {
		if (refreshListeners != null) {
			OnFragmentActivityRefreshListener refreshListener = refreshListeners
					.get(index);
			if (refreshListener != null) {
				refreshListener.refresh();
			}
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is refreshed twice by notifyRefresh.
	 */
	public void addRefreshListener(
			OnFragmentActivityRefreshListener refreshListener) {
		if (refreshListeners != null) {
			refreshListeners.add(refreshListener);
		}
	}

	/**
	 * Shows a message with one OK button. Any dismissal, whether by OK or the back key, finishes
	 * the activity through the dismiss listener; touches outside do not dismiss it.
	 */
	public void showAuthDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this,
				R.style.JeeTheme_Green_Dialog_Alert);
		builder.setTitle(R.string.prompting).setMessage(msg)
				.setPositiveButton(R.string.ok_label, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	/**
	 * Nothing happens when the listener is null. With no held user, no stored user, or matching
	 * user ids, the listener is told at once. Otherwise the logout URL of the default app is
	 * requested without cache, and the listener is called on success and on failure alike.
	 */
	public void logoutOldUser(final OnUserChangedRefreshListener listener) {
		if (listener != null) {
			if (AccountHolder.account == null
					|| AccountHolder.account.userid == null) {
				listener.userChanged();
			} else {
				Account lastUser = AccountAuthenticator.restoreLastUser(this);
				if (lastUser == null) {
					listener.userChanged();
				} else {
					if (AccountHolder.account.userid.equals(lastUser.userid)) {
						listener.userChanged();
					} else {
						String url = AppConfig.DEFAULT_APP_CFG.appBaseUrl
								+ "cas_security_logout?_tenant=default";
						HttpRequest req = HttpRequestFactory
								.requestNoCacheWithUrl(url,
										AppConfig.DEFAULT_APP_CFG.appId,
										"logout", this);
						req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
						req.userid = AccountHolder.account != null ? AccountHolder.account.userid
								: null;
						// Placed in the destroy group, so onStop does not cancel the logout.
						startAsyncRequest(false, req,
								new HttpAsyncRequestListener() {

									@Override
									public void onRequestSuccess(
											InputStream input,
											HttpRequest request,
											boolean fromCache) {
										listener.userChanged();
									}

									@Override
									public void onRequestFail(int status,
											HttpResponse response,
											HttpRequest request) {
										listener.userChanged();
									}
								}, false);
					}
				}
			}
		}
	}
}
