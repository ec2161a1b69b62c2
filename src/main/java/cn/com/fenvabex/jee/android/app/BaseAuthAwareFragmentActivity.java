/*
 * Re-authenticates the user when HTTP requests report that they need a login. Waiting requests are
 * queued per scope, one login attempt per scope is started, and the queue is resent or dropped
 * when the attempt ends. When isFoundCas is true the login goes through the Android
 * AccountManager; otherwise it uses the stored local account, or the screen from
 * getLoginActivityClass when there is none. Results come back through onActivityResult under one
 * of two request codes and end in onAuthSuccess, onAuthFail or onAuthCanceled. The static
 * startedActivities list, shared by every instance, keeps a login screen from being opened twice.
 */
package cn.com.fenvabex.jee.android.app;

import static cn.com.fenvabex.jee.android.cas.AccountAuthenticator.Constants.CHANGE_USER_TYPE;
import static cn.com.fenvabex.jee.android.cas.AccountAuthenticator.Constants.SSO_ACCOUNT_TYPE;
import static cn.com.fenvabex.jee.android.cas.AccountAuthenticator.Constants.SSO_KEY_SERVICE;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountAuthCallback;
import cn.com.fenvabex.jee.android.cas.AccountAuthenticator;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.DefaultJSessionIDPersistence;
import cn.com.fenvabex.jee.android.http.HttpClientFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class BaseAuthAwareFragmentActivity extends BaseNormalFragmentActivity
        implements HttpRequestFactory.HttpRequiredAuthListener, AccountAuthCallback {
    /**
     * Request code for the screen from getLoginActivityClass; onActivityResult branches on it.
     */
    public static final int NORMAL_AUTH_REQ_CODE = 2047;
    /**
     * Request code for the intent that AccountManager returns under KEY_INTENT; onActivityResult
     * branches on it.
     */
    public static final int CAS_AUTH_REQ_CODE = 2048;
    private static String TAG = "BaseAuthAwareFragmentActivity";
    /**
     * Static, so one list serves every instance in the process. It holds the class names of login
     * screens started and not yet returned, and it is cleared on cancel and on a failure that
     * leaves no account.
     */
    protected static List<String> startedActivities = new ArrayList<String>();

    /**
     * Requests that raised an auth-required event on this screen, kept until a login in their
     * scope ends. onRequiredAuth and resendRequiredAuthRequests synchronize on the list itself.
     */
    protected List<HttpRequest> requiredAuthRequests = new ArrayList<HttpRequest>();
    /**
     * User id this screen last authenticated as. onAuthSuccess compares each new account with it
     * to detect a change of user, and it is kept across recreation through the saved state.
     */
    private String _currentUserid = null;

    protected void addRequiredAuthRequest(final HttpRequest request) {
        // Only requests with a listener are queued; a request without one is not kept for
        // resending.
        if (request.listener != null)
            this.requiredAuthRequests.add(request);
    }

    protected void resendRequiredAuthRequests(final String scope) {
        Log.d(TAG, "resendRequiredAuthRequests. scope:" + scope);
        synchronized (this.requiredAuthRequests) {
            try {
                // Matches are collected first and removed after the loop, because removing from
                // the list during the for-each loop would throw ConcurrentModificationException.
                Set<HttpRequest> removes = new HashSet<HttpRequest>();
                for (HttpRequest r : this.requiredAuthRequests) {
                    // Only the given scope is resent: with queued scopes a, b, a and scope "a",
                    // two requests are resent and removed, and the b request stays.
                    if (r != null && r.scope.equals(scope)) {
                        r.reSendAsyncRequest();
                        removes.add(r);
                    }
                }
                for (HttpRequest ref : removes) {
                    this.requiredAuthRequests.remove(ref);
                }
            } catch (Exception e) {
                // An exception skips the removal loop, so after a failed resend the list is left
                // as it was.
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check current user logged in state
        if (_currentUserid == null && AccountHolder.account != null) {
            this._currentUserid = AccountHolder.account.userid;
        }
        // Registers this screen as the listener for its scopes before the saved state is read.
        updateRequiredAuthListener();
        // The saved state is read last, so a restored id overrides the one taken from
        // AccountHolder. A bundle without the key makes getString return null, which clears the
        // field.
        if (savedInstanceState != null) {
            this._currentUserid = savedInstanceState.getString("_current_user_id");
        }
    }

    /**
     * A screen that comes back to the front takes its scopes back from the one created last.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateRequiredAuthListener();
    }

    /**
     * Called from onCreate, onResume and onActivityResult, so whichever screen ran it last
     * receives the auth events for these scopes. A subclass may return null from onGetScopes to
     * register nothing.
     */
    private void updateRequiredAuthListener() {
        String[] scopes = this.onGetScopes();
        if (scopes != null) {
            for (String scope : scopes) {
                HttpRequestFactory.registerRequiredAuthListener(scope, this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored only when set; onCreate reads it back.
        if (this._currentUserid != null) {
            outState.putString("_current_user_id", this._currentUserid);
        }
    }

    /**
     * delegate activity result handling to default callback function
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // must reupdate listener(may be miss update)
        updateRequiredAuthListener();
        if (intent != null) {
            ComponentName cName = intent.getComponent();
            if (cName != null) {
                String className = cName.getClassName();
                // When the result intent names a component that is listed as started, that entry
                // is removed, so the same screen can be launched again later.
                if (className != null && startedActivities.contains(className)) {
                    startedActivities.remove(className);
                }
            }
        }
        if (requestCode == NORMAL_AUTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK/* login success */) {
                // Service defaults to the default app id unless the result carries
                // SSO_KEY_SERVICE; onAuthSuccess gets whatever AccountHolder.account holds at this
                // point.
                String service = AppConfig.DEFAULT_APP_CFG.appId;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.containsKey(SSO_KEY_SERVICE)) {
                        service = extras.getString(SSO_KEY_SERVICE);
                    }
                }
                this.onAuthSuccess(AccountHolder.account, service);
            } else { // on cancel
                // On any result other than RESULT_OK, the last stored user is put back into
                // AccountHolder before onAuthCanceled runs; that method finishes the screen if
                // this still leaves no user id.
                AccountHolder.account = AccountAuthenticator.restoreLastUser(this);
                this.onAuthCanceled(resultCode, intent);
            }
        } else if (requestCode == CAS_AUTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String service = AppConfig.DEFAULT_APP_CFG.appId;
                Bundle extras = intent != null ? intent.getExtras() : null;
                if (extras != null) {
                    if (extras.containsKey(SSO_KEY_SERVICE))
                        service = extras.getString(SSO_KEY_SERVICE);

                    // Account name and token as returned by the authenticator screen.
                    String userid = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String authToken = extras.getString(AccountManager.KEY_AUTHTOKEN);
                    // reinitialize http request factory
                    if (AccountHolder.account == null
                            || AccountHolder.account != null && AccountHolder.account.userid == null ||
                            AccountHolder.account != null && AccountHolder.account.userid != null &&
                                    !AccountHolder.account.userid.equals(userid)) {
                        // clear jsession id
                        final Collection<AppConfig> cfgs = AppConfig.CFGS.values();
                        // Reached when no user is held or the returned user differs. Each scope in
                        // AppConfig.CFGS gets a new interceptor with an empty cookie store, so the
                        // previous user's session cookies are not sent.
                        for (AppConfig cfg : cfgs) {
                            HttpClientFactory.CommonHttpRequestInterceptor interceptor = new HttpClientFactory.CommonHttpRequestInterceptor(
                                    new BasicCookieStore(),
                                    new DefaultJSessionIDPersistence());
                            HttpRequestFactory.registerRequestInterceptor(cfg.appId, interceptor);
                        }
                    }
                    AccountManager accountManager = AccountManager.get(this);
                    // Invalidating the token removes it from AccountManager's cache, so the next
                    // getAuthToken does not return it.
                    accountManager.invalidateAuthToken(SSO_ACCOUNT_TYPE, authToken);

                    // The anonymous callback stores the account in AccountHolder, then reports
                    // back through this screen's own onAuthSuccess or onAuthFail.
                    AccountAuthenticator.doAuth(userid, service, authToken,
                            new AccountAuthCallback() {
                                @Override
                                public void onAuthSuccess(Account account,
                                                          String scope) {
                                    // A null account is reported as ERR_OTHER; any failure
                                    // code from doAuth is also replaced by ERR_OTHER.
                                    AccountHolder.account = account;
                                    if (account == null)
                                        BaseAuthAwareFragmentActivity.this.onAuthFail(
                                                AccountAuthenticator.ERR_OTHER, scope);
                                    else
                                        BaseAuthAwareFragmentActivity.this.onAuthSuccess(AccountHolder.account, scope);
                                }

                                @Override
                                public void onAuthFail(int errCode, String scope) {
                                    BaseAuthAwareFragmentActivity.this.onAuthFail(AccountAuthenticator.ERR_OTHER, scope);
                                }
                            });

                }
            } else {
                AccountHolder.account = AccountAuthenticator.restoreLastUser(this);
                this.onAuthCanceled(resultCode, intent);
            }
        } else {
            // Other request codes are handled by the base class.
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * get current activity scopes.
     */
    public String[] onGetScopes() {
        // By default the scopes are every key of AppConfig.CFGS, copied into an array in the set's
        // iteration order. A subclass can override this to narrow the scopes it listens for.
        Set<String> keys = AppConfig.CFGS.keySet();
        String[] scopes = new String[keys.size()];
        int i = 0;
        for (String key : keys) {
            scopes[i] = key;
            i++;
        }
        return scopes;
    }

    /**
     * return class that extends current app's login activity
     */
    public Class<? extends Activity> getLoginActivityClass() {
        // Null by default, and then startLoginActivity starts nothing; a subclass returns its
        // login screen class.
        return null;
    }

    @Override
    public void onRequiredAuth(HttpRequest request) {
        Log.d(TAG, "Current activity get a required auth event. scope:" + request.scope);
        // Counts the queued requests in the same scope, including the one just added.
        int count = 0;
        synchronized (this.requiredAuthRequests) {
            addRequiredAuthRequest(request);
            for (HttpRequest r : this.requiredAuthRequests) {
                if (r != null && r.scope.equals(request.scope)) {
                    count++;
                }
            }
        }
        // Only the first request of a scope starts a login. For example, three requests in scope
        // "a" that arrive before the login ends give counts 1, 2 and 3, so only the first calls
        // doAuth and the other two wait to be resent. A request without a listener is not queued
        // and gives a count of 0, which still starts a login.
        if (count <= 1)
            doAuth(request != null ? request.scope : AppConfig.DEFAULT_APP_CFG.appId, 0);
    }

    /**
     * 登录验证入口
     *
     * @param scope          标识权限作用域
     * @param changeUserType 切换用户的类型: 0 不切换用户;1 ,切换用户; 2 退出重新登录;
     */
    protected void doAuth(String scope, int changeUserType) {
        // The account is read once, so both paths work with the same account.
        Account currentAccount = AccountHolder.account;
        Log.d(TAG, "use auth.  doAuth");
        if (AccountAuthenticator.isFoundCas(this)) {
            this.doCasAuth(scope, currentAccount, changeUserType);
        } else {
            this.doLocalAuth(scope, currentAccount);
        }
    }

    private void doCasAuth(final String scope, final Account currentAccount, int changeUserType) {
        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        // Without a current user id a fixed placeholder name is used, so the account still has a
        // name.
        android.accounts.Account account = new android.accounts.Account(currentAccount != null && currentAccount.userid != null ? currentAccount.userid : "__blank__", SSO_ACCOUNT_TYPE);
        Log.d(TAG, "use cas auth.");
        Bundle options = new Bundle();
        // changeUserType goes to the authenticator under CHANGE_USER_TYPE; callers pass 0, 1 or 2.
        options.putInt(CHANGE_USER_TYPE, changeUserType);
        // With notifyAuthFailure set to false, no notification is posted; when user input is
        // needed, the bundle carries KEY_INTENT instead. With a null handler the callback runs on
        // the main thread.
        accountManager.getAuthToken(account, scope, options, false, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // getResult throws if the request failed or was cancelled; the catch below
                    // then falls back to local auth.
                    Bundle bundle = future.getResult();
                    Log.d(TAG, "bundle :" + (bundle == null ? null : bundle.keySet()));
                    // A null bundle falls back to the locally stored account.
                    if (bundle == null) {
                        BaseAuthAwareFragmentActivity.this.doLocalAuth(scope, currentAccount);
                    } else {
                        if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                            final String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                            final String userid = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                            Log.d(TAG, "use token st");
                            // The token is invalidated before use, so each login fetches a new
                            // token rather than the cached one.
                            accountManager.invalidateAuthToken(SSO_ACCOUNT_TYPE, authToken);
                            AccountAuthenticator.doAuth(userid, scope, authToken, new AccountAuthCallback() {
                                @Override
                                public void onAuthSuccess(Account account, String scope) {
                                    BaseAuthAwareFragmentActivity.this.onAuthSuccess(account, scope);
                                }

                                @Override
                                public void onAuthFail(int errCode, String scope) {
                                    Log.d(TAG, "st; auth failed");
                                    accountManager.invalidateAuthToken(SSO_ACCOUNT_TYPE, authToken);
                                    // A rejected token falls back to the stored account, which may
                                    // in turn open the login screen.
                                    doLocalAuth(scope, currentAccount);
                                }
                            });
                        } else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                            Log.d(TAG, "AccountManager.KEY_INTENT");
                            synchronized (startedActivities) {
                                Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                // The check and the add happen inside one lock on the shared list,
                                // so two screens cannot both launch the authenticator screen.
                                if (intent != null && !startedActivities.contains(intent.getComponent().getClassName())) {
                                    BaseAuthAwareFragmentActivity.this.startActivityForResult(intent, CAS_AUTH_REQ_CODE);
                                    startedActivities.add(intent.getComponent().getClassName());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed or cancelled token request falls back like a null result.
                    Log.e(TAG, e.getMessage(), e);
                    BaseAuthAwareFragmentActivity.this.doLocalAuth(scope, currentAccount);
                }
            }
        }, null);
    }

    private void doLocalAuth(final String scope, final Account currentAccount) {
        // A missing account, or a user id for which StringUtils.isEmpty is true, goes straight to
        // the login screen.
        if (currentAccount == null || StringUtils.isEmpty(currentAccount.userid)) {
            this.startLoginActivity(scope);
            return;
        }
        Log.d(TAG, "use local auth.");
        AccountAuthenticator auth = new AccountAuthenticator();
        // Authenticates the stored user id with a null second argument; on failure the login
        // screen for the scope is started.
        auth.doAuth(currentAccount.userid, null, new AccountAuthCallback() {
            @Override
            public void onAuthSuccess(Account account, String scope) {
                // approve account infomation
                BaseAuthAwareFragmentActivity.this.onAuthSuccess(account, scope);
            }

            @Override
            public void onAuthFail(int errCode, String scope) {
                BaseAuthAwareFragmentActivity.this.startLoginActivity(scope);
            }
        }, scope);
    }

    private void startLoginActivity(String scope) {
        synchronized (startedActivities) {
            Class<? extends Activity> clazz = this.getLoginActivityClass();
            // Nothing starts if no class is given or that class is already listed. The scope
            // travels under SSO_KEY_SERVICE, and onActivityResult reads it back when the result
            // intent carries it.
            if (clazz != null && !startedActivities.contains(clazz.getName())) {
                Intent intent = new Intent(this, clazz);
                intent.putExtra(SSO_KEY_SERVICE, scope);
                this.startActivityForResult(intent, NORMAL_AUTH_REQ_CODE);
                startedActivities.add(clazz.getName());
            }
        }
    }

    @Override
    public void onAuthSuccess(Account account, String scope) {
        Log.d(TAG, "auth success.fragment" + scope);
        // An account without a user id changes no state at all.
        if (account != null && !StringUtils.isEmpty(account.userid)) {
            AccountHolder.account = account;
            // After login, the first JSESSIONID cookie in the scope's cookie store is handed to
            // the interceptor's persistence for that scope.
            HttpClientFactory.CommonHttpRequestInterceptor interceptor = HttpRequestFactory.getRequestInterceptor(scope);
            if (interceptor != null && interceptor.jSessionIdPersistence != null && interceptor.cookieStore != null) {
                List<Cookie> cookies = interceptor.cookieStore.getCookies();
                if (cookies != null) {
                    for (Cookie cookie : cookies) {
                        if (cookie.getName().equals(HttpClientFactory.CommonHttpRequestInterceptor.JSESSIONID_KEY)) {
                            interceptor.jSessionIdPersistence.saveJSESSIONID(cookie.getValue(), scope);
                            break;
                        }
                    }
                }
            }
            // Same user: the queued requests of the scope are resent. A new user with no earlier
            // user resends the scope, then clears the whole queue. A new user replacing another
            // clears the queue without resending. For example, with "u1" held and "u2" arriving,
            // the queue is cleared, onUserChanged("u1") runs and the field becomes "u2".
            if (!account.userid.equals(BaseAuthAwareFragmentActivity.this._currentUserid)) {
                if (this.requiredAuthRequests != null) {
                    if (StringUtils.isEmpty(BaseAuthAwareFragmentActivity.this._currentUserid)) {
                        this.resendRequiredAuthRequests(scope);
                    }
                    this.requiredAuthRequests.clear();
                }
                // onUserChanged receives the old id before the field is overwritten.
                this.onUserChanged(BaseAuthAwareFragmentActivity.this._currentUserid);
                BaseAuthAwareFragmentActivity.this._currentUserid = account.userid;
            } else {
                this.resendRequiredAuthRequests(scope);
            }
        }
    }

    @Override
    public void onAuthFail(int errCode, String scope) {
        Log.d(TAG, "auth fail.");
        // The screen finishes only when no usable account is held; with an account it stays open.
        if (AccountHolder.account == null || AccountHolder.account.userid == null) {
            if (startedActivities != null && startedActivities.size() > 0) {
                startedActivities.clear();
            }
            finish();
        }
    }

    public void onAuthCanceled(int resultCode, Intent intent) {
        Log.d(TAG, "auth cancel.");
        if (startedActivities != null && startedActivities.size() > 0) {
            startedActivities.clear();
        }
        // A cancel drops the queued requests of every scope, not just the cancelled one.
        if (this.requiredAuthRequests != null && this.requiredAuthRequests.size() > 0) {
            this.requiredAuthRequests.clear();
        }
        if (AccountHolder.account == null || AccountHolder.account.userid == null) {
            Log.d(TAG, "auth cancel.if");
            finish();
        }
    }

    /**
     * on user changed,default set flag for refreshing fragment data
     * if you want or change user in the current activity,must override this method
     *
     * @param oldUserid old userid
     */
    public void onUserChanged(String oldUserid) {
        // By default only triggers a refresh through onRefreshData.
        this.onRefreshData();
    }

    public void onRefreshData() {
        this.notifyRefresh();
    }

    /**
     * With flag 1 the account is signed out and login restarts with change type 2; any other flag
     * restarts login with type 1 on a new thread. When no account is held, a login with type 1
     * starts on a new thread.
     */
    public void changeUser(final int flag) {
        final Account currentAccount = AccountHolder.account;
        if (currentAccount != null) {
            if (flag == 1) {
                if (AccountAuthenticator.isFoundCas(this)) {
                    AccountManager accountManager = AccountManager.get(getApplicationContext());
                    final android.accounts.Account account = new android.accounts.Account(currentAccount.userid == null ? "__blank__" : currentAccount.userid, SSO_ACCOUNT_TYPE);
                    // Peeks the cached token for this account, using SSO_ACCOUNT_TYPE as the token
                    // type, and invalidates it before the account is removed. doAuth runs only
                    // after the removal completes.
                    String authToken = accountManager.peekAuthToken(account, SSO_ACCOUNT_TYPE);
                    accountManager.invalidateAuthToken(SSO_ACCOUNT_TYPE, authToken);
                    /**
                     * 并且释放HttpRequestFactory中的cookieJar
                     */
                    accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                        @Override
                        public void run(AccountManagerFuture<Boolean> future) {
                            AccountHolder.account = null;
                            BaseAuthAwareFragmentActivity.this.doAuth(AppConfig.DEFAULT_APP_CFG.appId, 2);
                        }
                    }, null);
                } else {
                    AccountHolder.account = null;
                    this.doAuth(AppConfig.DEFAULT_APP_CFG.appId, 2);
                }
                // These steps run right after removal is requested, before it completes. They
                // remove the interceptor of every scope and clear the stored last user id and
                // password.
                Collection<AppConfig> cfgs = AppConfig.CFGS.values();
                for (AppConfig cfg : cfgs) {
                    HttpRequestFactory.removeRequestInterceptor(cfg.appId);
                }
                AccountAuthenticator.clearLastUserid(this, currentAccount.userid, currentAccount.id);
                AccountAuthenticator.savePassword(this, currentAccount.userid, "");
            } else { // 切换用户,但不具备登录界面
                // doAuth runs here on a new thread, not on the main thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AccountHolder.account = null;
                        BaseAuthAwareFragmentActivity.this.doAuth(AppConfig.DEFAULT_APP_CFG.appId, 1);
                    }
                }).start();
            }
        } else if ((AccountHolder.account == null || StringUtils.isEmpty(AccountHolder.account.userid))) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BaseAuthAwareFragmentActivity.this.doAuth(AppConfig.DEFAULT_APP_CFG.appId, 1);
                }
            }).start();
        }
    }

    /**
     * Null by default.
     */
    protected String getUpdateUrl() {
        return null;
    }

}
