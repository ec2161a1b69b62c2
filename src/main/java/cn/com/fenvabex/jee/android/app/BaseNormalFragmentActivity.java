/*
 * A base FragmentActivity that prepares the signed-in account and app settings, then tracks HTTP
 * requests, a waiting indicator and refresh listeners. onCreate fills the static AccountHolder,
 * loads AppConfig from the subclass's XML id and registers one request interceptor per app id.
 * Async requests are kept in two maps keyed by request id: one is cancelled in onStop and the
 * other in onDestroy, and each entry is removed when its request finishes. showWaiting and
 * closeWaiting set isWaiting and then switch, on the UI thread, between a progress dialog, a
 * spinner on the refresh menu item and the title-bar spinner; onPrepareOptionsMenu reads isWaiting
 * to draw the menu item.
 */
package cn.com.fenvabex.jee.android.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

public class BaseNormalFragmentActivity extends FragmentActivity {
	
	static final String TAG = "BaseNormalActivity";
	
	/**
	 * Set before the UI-thread work is posted, so a menu rebuild triggered by that work already
	 * sees the new state.
	 */
	private boolean isWaiting = false;
	/**
	 * Becomes true after the first menu preparation. From then on, a null refreshMenuItem means
	 * the menu has no refresh item, so the title-bar spinner is used instead.
	 */
	private boolean hasCheckedRefreshMenuItem = false;
	/**
	 * Both maps are created lazily by startAsyncRequest, hold at most one request per request id,
	 * and are set to null in onDestroy.
	 */
	Map<String, HttpRequest> onStopRequests = null;
	Map<String, HttpRequest> onDestroyRequests = null;
	boolean hasProgressFeature = false;
	
	MenuItem refreshMenuItem = null;
	
	public ProgressDialog progressDialog = null;
	
	private List<OnFragmentActivityRefreshListener> refreshListeners = new ArrayList<OnFragmentActivityRefreshListener>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//account 还原
		onAccountRestore(savedInstanceState);
		
		// The authenticator constants are read from resources once and then shared by every later
		// activity.
		if (!AccountAuthenticator.Constants.inited) AccountAuthenticator.Constants.initCfgsFromValues(this);
		//初始化应用配置
		try {
			// If a subclass does not override onGetAppConfigXmlId, the exception it throws is
			// logged below and thrown again, so the screen does not run without its config.
			AppConfig.init(this, onGetAppConfigXmlId());
			// Each app id gets its own cookie store, and an interceptor is added only if none is
			// registered yet, so recreating an activity keeps existing cookies.
			Collection<AppConfig> cfgs = AppConfig.CFGS.values();
			for (AppConfig cfg : cfgs) {
				if (!HttpRequestFactory.hasRequestInterceptor(cfg.appId)) {
					CommonHttpRequestInterceptor interceptor = 
							new CommonHttpRequestInterceptor(new BasicCookieStore(), new DefaultJSessionIDPersistence());
					HttpRequestFactory.registerRequestInterceptor(cfg.appId, interceptor);
				}
			}
		}catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			throw new RuntimeException(e);
		}
		
		// requestWindowFeature has to run before any content view is set. Its result records
		// whether the title-bar spinner can be used later.
		hasProgressFeature = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		isWaiting = false;
	}

	@Override
	protected void onStart () {
		super.onStart();
		if ( hasProgressFeature ){
			setProgressBarIndeterminateVisibility(false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Passing null cancels every destroy-scoped request and also dismisses any open dialog
		// before the references below are dropped.
		destroyRequests(null);
		this.progressDialog = null;
		this.refreshListeners = null;
		onStopRequests = null;
		onDestroyRequests = null;
		refreshMenuItem = null;
		super.onDestroy();
	}

	@Override
	protected void onStop () {
		this.stopRequests(null);
		super.onStop();
	}
	
	/**
	 * With null, every tracked request is cancelled; otherwise only requests whose clazzName
	 * equals the given class's name. A failing cancel is logged so the loop still reaches the
	 * rest.
	 */
	public void destroyRequests(Class<?> clazz){
		if (onDestroyRequests != null && onDestroyRequests.size() > 0){
			Collection<HttpRequest> reqs = onDestroyRequests.values();
			for (HttpRequest req : reqs) {
				if ( req != null ) {
					try {
						if ( clazz == null ) {
							req.cancel();
						}else if ( clazz.getName().equals(req.clazzName) ) {
							req.cancel();
						}
					}catch (Exception e){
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
	 * Same matching as destroyRequests, but for the onStop map, and it leaves the progress dialog
	 * alone.
	 */
	public void stopRequests(Class<?> clazz){
		if (onStopRequests != null && onStopRequests.size() > 0){
			Collection<HttpRequest> reqs = onStopRequests.values();
			for (HttpRequest req : reqs) {
				if ( req != null ) {
					try {
						if ( clazz == null ) {
							req.cancel();
						}else if ( clazz.getName().equals(req.clazzName) ) {
							req.cancel();
						}
					}catch (Exception e){
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( !this.hasCheckedRefreshMenuItem ){
			hasCheckedRefreshMenuItem = true;
		}
		this.refreshMenuItem = menu.findItem(R.id.menu_refresh);
		if (this.refreshMenuItem != null) {
			// While waiting, the refresh item shows a spinner action view and the title-bar
			// spinner is hidden, so only one indicator is visible.
			if (isWaiting) {
				this.refreshMenuItem.setActionView(R.layout.indeterminate_progress_action);
				if (hasProgressFeature )setProgressBarIndeterminateVisibility(false);
			}else{
				this.refreshMenuItem.setActionView(null);
			}
		}
		return true;
	}

	public int onGetAppConfigXmlId() {
		throw new RuntimeException("onGetAppConfigXmlId方法必须实现来指定应用配置的位置");
	}
	
	/**
	 * The "user.id" intent extra takes priority. For example, if the holder has userid "a" and the
	 * extra is "b", the userid becomes "b", the id comes from "user.account.id" or falls back to
	 * -1, and nick is cleared. Without the extra, the last saved user is restored only when no
	 * userid is held.
	 */
	public void onAccountRestore(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		if (intent != null && intent.getExtras()  != null && intent.getExtras().containsKey("user.id")) {
			String userid = intent.getExtras().getString("user.id");
			if (AccountHolder.account == null) AccountHolder.account = new Account();
			if (!StringUtils.isEmpty(userid) && !userid.equals(AccountHolder.account.userid)){
				AccountHolder.account.userid = userid;
				if (intent.getExtras().containsKey("user.account.id")) {
					AccountHolder.account.id = intent.getExtras().getLong("user.account.id");
				} else {
					AccountHolder.account.id = -1L;
				}
				AccountHolder.account.nick = null;
			}
		}else if (AccountHolder.account == null || AccountHolder.account.userid == null) {
			Account restoredAccount = AccountAuthenticator.restoreLastUser(this);
			if (restoredAccount != null) AccountHolder.account = restoredAccount;
		}
	}

	/**
	 * A resId of zero or less shows no dialog, only the menu or title-bar spinner. Any older
	 * dialog is dismissed first so dialogs never stack.
	 */
	public void showWaiting(final int resId) {
		isWaiting = true;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( !isFinishing() ) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					if (resId > 0) {
						progressDialog = ProgressDialog.show(BaseNormalFragmentActivity.this,
								null, getString(resId), true, true);
						progressDialog.setCanceledOnTouchOutside(false);
					}
					if (refreshMenuItem != null) {
						// Rebuilding the menu runs onPrepareOptionsMenu, which reads isWaiting and
						// puts the spinner on the refresh item.
						invalidateOptionsMenu();
					}else if (hasCheckedRefreshMenuItem ){
						if (hasProgressFeature )setProgressBarIndeterminateVisibility(true);
					}
				}
			}
		});
	}
	
	public void closeWaiting() {
		isWaiting = false;
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( !isFinishing() ) {
					if ( progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();
					if (hasProgressFeature )setProgressBarIndeterminateVisibility(false);
					if ( refreshMenuItem != null ){
						invalidateOptionsMenu();
					}
				}
			}
		});
	}
	
	/**
	 * Only changes the text of a dialog that is already showing; otherwise nothing happens.
	 */
	public void setWaitMessage(final int resId) {
		setWaitMessage(getString(resId));
	}
	
	public void setWaitMessage(final CharSequence message) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if ( !isFinishing() && progressDialog != null && progressDialog.isShowing() )
					progressDialog.setMessage(message);
			}
		});
	}
	
	/**
	 * onStopCancel picks which map owns the request. If the same requestId is already tracked, the
	 * older request is cancelled and replaced. For example, two calls with id "logout" leave only
	 * the second one running.
	 */
	public void startAsyncRequest(boolean post, HttpRequest request, final HttpAsyncRequestListener listener, final boolean onStopCancel) {
		Map<String, HttpRequest> requests;
		if (onStopCancel) {
			if (onStopRequests == null){
				onStopRequests = new HashMap<String, HttpRequest>();
			}
			requests = onStopRequests;
		}else{
			if (onDestroyRequests == null){
				onDestroyRequests = new HashMap<String, HttpRequest>();
			}
			requests = onDestroyRequests;
		}
		if ( requests.containsKey(request.requestId) ){
			try {
				HttpRequest oldReq = requests.get(request.requestId);
				if ( oldReq != null ) {
					oldReq.cancel();
				}
			}catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		requests.put(request.requestId, request);
		// The wrapper first calls the caller's listener and then removes the request id from its
		// map, so finished requests are not cancelled later.
		request.asyncRequest(post, new HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
				listener.onRequestSuccess(input, request, fromCache);
				if (onStopCancel) {
					onStopRequests.remove(request.requestId);
				}else{
					onDestroyRequests.remove(request.requestId);
				}
			}
			
			@Override
			public void onRequestFail(int errorCode, HttpResponse response, HttpRequest request) {
				listener.onRequestFail(errorCode, response, request);
				if (onStopCancel) {
					onStopRequests.remove(request.requestId);
				}else{
					onDestroyRequests.remove(request.requestId);
				}
			}
		});
	}
	
	/**
	 * A listener that throws is logged, and the remaining listeners still run.
	 */
	public void notifyRefresh(){
		if (this.refreshListeners != null) {
			for (OnFragmentActivityRefreshListener refreshListener:this.refreshListeners) {
				if (refreshListener != null) {
					try {
						refreshListener.refresh();
					}catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
	}
	
	/**
	 * contains and indexOf compare with equals, so only the first matching listener is refreshed.
	 */
	public void notifyRefreshFragment(Object object){
		if (this.refreshListeners != null && this.refreshListeners.contains(object)) {
			this.notifyRefreshFragmentAtIndex(this.refreshListeners.indexOf(object));
		}
	}
	
	/**
	 * An index outside the list makes get throw. Unlike notifyRefresh, an exception thrown by
	 * refresh is not caught here.
	 */
	public void notifyRefreshFragmentAtIndex(int index){
		if (this.refreshListeners != null) {
			OnFragmentActivityRefreshListener refreshListener = this.refreshListeners.get(index);
			if (refreshListener != null) {
				refreshListener.refresh();
			}
		}
	}
	
	/**
	 * After onDestroy the list is null, so later registrations are ignored. Duplicates are kept.
	 */
	public void addRefreshListener(OnFragmentActivityRefreshListener refreshListener) {
		if ( this.refreshListeners != null ){
			this.refreshListeners.add(refreshListener);
		}
	}
	
	/**
	 * The OK button has no action of its own; any dismissal, whether by the button or by back,
	 * finishes the activity. Touching outside the dialog does not close it.
	 */
	public void showAuthDialog(String msg) {
		AlertDialog.Builder b = new AlertDialog.Builder(BaseNormalFragmentActivity.this, R.style.JeeTheme_Green_Dialog_Alert);
		b.setTitle(R.string.prompting).setMessage(msg).setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog d = b.create();
		d.setCanceledOnTouchOutside(false);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				BaseNormalFragmentActivity.this.finish();
			}
		});
		d.show();
	}
	
	/**
	 * userChanged is called at once when no user is held, no last user is saved, or both userids
	 * match. Otherwise a logout request to the default app is sent first, and userChanged is
	 * called when it succeeds or fails.
	 */
	public void logoutOldUser(final OnUserChangedRefreshListener listener) {
		if ( listener == null ) return;
		
		if (AccountHolder.account == null || AccountHolder.account.userid == null) {
			listener.userChanged();
		}else{
			Account lastUser = AccountAuthenticator.restoreLastUser(this);
			if ( lastUser == null ){
				listener.userChanged();
			}else if ( AccountHolder.account.userid.equals(lastUser.userid) ){
				listener.userChanged();
			}else{
				String url = AppConfig.DEFAULT_APP_CFG.appBaseUrl  + "cas_security_logout?_tenant=default";
				HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(url, AppConfig.DEFAULT_APP_CFG.appId, "logout", this);
				req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
				req.userid = AccountHolder.account != null ? AccountHolder.account.userid : null;
				this.startAsyncRequest(false, req, new HttpAsyncRequestListener() {
					@Override
					public void onRequestFail(int errorCode, HttpResponse response, HttpRequest request) {
						listener.userChanged();
					}
					@Override
					public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
						listener.userChanged();
					}
				}, false);
			}
		}
	}
}
