/*
 * Base screen that reacts when an HTTP request reports that it needs authentication. The request
 * is queued by scope, and one login attempt is started per scope. The attempt goes through the CAS
 * account via AccountManager when one is found, otherwise through a local re-login of the held
 * account, and finally through a login screen. After a successful login, the queued requests of
 * that scope are resent. AccountHolder.account and the static startedActivities list are shared by
 * all screens. Subclasses supply getLoginActivityClass and may override onGetScopes, onUserChanged
 * and onRefreshData.
 */
package cn.com.fenvabex.jee.android.app;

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
import cn.com.fenvabex.jee.android.cas.AccountAuthenticator.Constants;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.DefaultJSessionIDPersistence;
import cn.com.fenvabex.jee.android.http.HttpClientFactory;
import cn.com.fenvabex.jee.android.http.HttpClientFactory.CommonHttpRequestInterceptor;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;

public class BaseAuthAwareActivity extends BaseNormalActivity implements HttpRequestFactory.HttpRequiredAuthListener, AccountAuthCallback {

    private static String TAG = "BaseAuthAwareActivity";
    /**
     * Holds the user this screen's data belongs to. onAuthSuccess compares it with the new account
     * to tell a repeated login from a change of user.
     */
    private String _currentUserid = null;

    /**
     * Holds requests that failed for lack of authentication and are waiting to be resent. Code
     * that walks this list locks the list itself.
     */
    protected List<HttpRequestFactory.HttpRequest> requiredAuthRequests = new ArrayList<HttpRequestFactory.HttpRequest>();

    protected void addRequiredAuthRequest(HttpRequestFactory.HttpRequest request) {
        // A request without a listener is not queued. It is never resent and does not count in
        // onRequiredAuth's check.
        if (request.listener == null)
            return;

        requiredAuthRequests.add(request);
    }

    protected void resendRequiredAuthRequests(String scope) {
        Log.d(TAG, "resendRequiredAuthRequests. scope:" + scope);
        synchronized (requiredAuthRequests) {
            try {
                // Matches are collected and removed after the loop, because removing from an
                // ArrayList inside a for-each loop throws ConcurrentModificationException.
                // Requests of other scopes stay queued.
                Set<HttpRequestFactory.HttpRequest> removes = new HashSet<HttpRequestFactory.HttpRequest>();
                for (HttpRequestFactory.HttpRequest r : requiredAuthRequests) {
                    if (r != null && r.scope.equals(scope)) {
                        r.reSendAsyncRequest();
                        removes.add(r);
                    }
                }

                for (HttpRequestFactory.HttpRequest ref : removes)
                    requiredAuthRequests.remove(ref);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the already logged-in user, so that its first success here does not count as a
        // change of user.
        if (_currentUserid == null && AccountHolder.account != null)
            _currentUserid = AccountHolder.account.userid;

        updateRequiredAuthListener();

        // The saved id overrides the one taken from AccountHolder, so a recreated screen keeps
        // comparing against the user it showed before.
        if (savedInstanceState != null) {
            _currentUserid = savedInstanceState.getString("_current_user_id");
        }
    }

    /**
     * A screen that comes back to the front takes its scopes back from the one created last.
     */
    protected void onResume() {
        super.onResume();
        updateRequiredAuthListener();
    }

    /**
     * Runs on create, on resume and after every activity result, so this screen registers for its
     * scopes again whenever it returns to the front.
     */
    private void updateRequiredAuthListener() {
        String[] scopes = onGetScopes();
        if (scopes != null) {
            for (String scope : scopes) {
                HttpRequestFactory.registerRequiredAuthListener(scope, this);
            }
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the id so that onCreate can restore it after recreation.
        if (_currentUserid != null)
            outState.putString("_current_user_id", _currentUserid);
    }

    /**
     * NORMAL_AUTH_REQ_CODE marks results from this app's login screen. CAS_AUTH_REQ_CODE marks
     * results from the screen that AccountManager returned as KEY_INTENT.
     */
    public final static int NORMAL_AUTH_REQ_CODE = 1023;
    public final static int CAS_AUTH_REQ_CODE = 1024;

    /**
     * Holds the class names of login screens currently started. Because it is static, all screens
     * share it, so a failure in a second screen does not open another login screen.
     */
    protected static List<String> startedActivities = new ArrayList<String>();

    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        updateRequiredAuthListener();

        if (intent != null) {
            ComponentName cName = intent.getComponent();
            // Forgets the returned component so that it can be started again. onAuthCanceled and
            // onAuthFail clear the whole list instead.
            if (cName != null && startedActivities.contains(cName.getClassName())) {
                startedActivities.remove(cName.getClassName());
            }
        }

        if (requestCode == NORMAL_AUTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // 登录成功
                String service = AppConfig.DEFAULT_APP_CFG.appId;
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null && extras.containsKey(Constants.SSO_KEY_SERVICE)) {
                        service = extras.getString(Constants.SSO_KEY_SERVICE);
                    }
                }

                // Relies on the login screen having stored the account in AccountHolder before it
                // returned RESULT_OK.
                onAuthSuccess(AccountHolder.account, service);
            } else {
                // 登录出错或者取消
                AccountHolder.account = AccountAuthenticator.restoreLastUser(this);
                onAuthCanceled(resultCode, intent);
            }
        } else if (requestCode == CAS_AUTH_REQ_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String service = AppConfig.DEFAULT_APP_CFG.appId;
                // As in the normal-login branch, the result intent may be null.
                Bundle extras = intent != null ? intent.getExtras() : null;
                // With no extras, nothing further happens and no callback fires.
                if (extras != null) {
                    if (extras.containsKey(Constants.SSO_KEY_SERVICE))
                        service = extras.getString(Constants.SSO_KEY_SERVICE);
                    // 登录成功
                    String userid = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
                    String st = extras.getString(AccountManager.KEY_AUTHTOKEN);
                    // When the returned user differs from the held one, each app gets a new
                    // interceptor with an empty cookie store, so the new user's requests do not
                    // carry the old cookie store.
                    if (AccountHolder.account == null || AccountHolder.account.userid == null
                            || !AccountHolder.account.userid.equals(userid)) {

                        Collection<AppConfig> cfgs = AppConfig.CFGS.values();
                        for (AppConfig cfg : cfgs) {
                            HttpClientFactory.CommonHttpRequestInterceptor interceptor = new HttpClientFactory.CommonHttpRequestInterceptor(
                                    new BasicCookieStore(), new DefaultJSessionIDPersistence());
                            HttpRequestFactory.registerRequestInterceptor(cfg.appId, interceptor);
                        }
                    }

                    AccountManager accountManager = AccountManager.get(this);
                    // Invalidating removes the ticket from AccountManager's cache, so the next
                    // getAuthToken call cannot return the same one.
                    accountManager.invalidateAuthToken(Constants.SSO_ACCOUNT_TYPE, st);
                    AccountAuthenticator.doAuth(userid, service, st, new AccountAuthCallback() {
                        public void onAuthSuccess(final Account acc, String service) {
                            AccountHolder.account = acc;
                            // A null account counts as a failure. Every failure here is reported
                            // as ERR_OTHER, whatever errCode was given.
                            if (acc == null)
                                onAuthFail(AccountAuthenticator.ERR_OTHER, service);
                            else
                                BaseAuthAwareActivity.this.onAuthSuccess(AccountHolder.account,
                                        service);
                        }

                        public void onAuthFail(int errCode, String service) {
                            BaseAuthAwareActivity.this.onAuthFail(AccountAuthenticator.ERR_OTHER, service);
                        }
                    });
                }
            } else {
                AccountHolder.account = AccountAuthenticator.restoreLastUser(this);
                onAuthCanceled(resultCode, intent);
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * By default the scopes are every app id in CFGS, in HashMap order. For example, configs "a"
     * and "b" give {"a","b"}.
     */
    public String[] onGetScopes() {
        Set<String> keys = AppConfig.CFGS.keySet();
        String[] scopes = new String[keys.size()];
        int i = 0;
        for (String key : keys)
            scopes[i++] = key;

        return scopes;
    }

    /**
     * Returning null means there is no login screen, so startLoginActivity does nothing and the
     * fallback path ends without a prompt.
     */
    public Class<? extends Activity> getLoginActivityClass() {
        return null;
    }

    protected String getUpdateUrl() {
        return null;
    }

    /**
     * Queues the request and counts the queued requests of its scope, including this one, under
     * the same lock. Authentication starts only when the count is at most 1. For example, if three
     * requests of scope "x" fail together, the first starts a login and the other two wait to be
     * resent. A request without a listener is not queued, so its count is 0 and it still triggers
     * authentication.
     */
    public void onRequiredAuth(HttpRequestFactory.HttpRequest request) {
        Log.d(TAG, "Current activity get a required auth event. scope: " + request.scope);
        // 收到授权认证失败请求后，阻止启动多个登录activity
        int count = 0;
        synchronized (requiredAuthRequests) {
            addRequiredAuthRequest(request);

            for (HttpRequestFactory.HttpRequest r : requiredAuthRequests) {
                if (r != null && r.scope.equals(request.scope)) {
                    count++;
                }
            }
        }

        if (count <= 1) {
            doAuth(request != null ? request.scope : AppConfig.DEFAULT_APP_CFG.appId, 0);
        }
    }

    /**
     * changeUserType reaches only the CAS path, as the CHANGE_USER_TYPE option. onRequiredAuth
     * passes 0, and changeUser passes 1 or 2.
     */
    protected void doAuth(final String scope,final int changeUserType) {

        final Account current = AccountHolder.account;

        Log.d(TAG, "use auth."+" doAuth");

        if (AccountAuthenticator.isFoundCas(this)) {
            doCasAuth(scope, current,changeUserType);
        } else {
            doLocalAuth(scope, current);
        }
    }

    private void doCasAuth(final String scope, final Account current, int changeUserType) {
        final AccountManager accountManager = AccountManager.get(getApplicationContext());
        // "__blank__" names the account when no user is held. The scope is passed as the auth
        // token type.
        final android.accounts.Account account = new android.accounts.Account(
                current != null && current.userid != null ? current.userid : "__blank__",
                Constants.SSO_ACCOUNT_TYPE);
        Log.d(TAG, "use cas auth.");
        Bundle options = new Bundle();
        options.putInt(Constants.CHANGE_USER_TYPE, changeUserType);

        // With notifyAuthFailure set to false, a login that needs user input comes back as
        // KEY_INTENT instead of a notification. The null handler makes the callback run on the
        // main thread.
        accountManager.getAuthToken(account, scope, options, false,
                new AccountManagerCallback<Bundle>() {
                    public void run(AccountManagerFuture<Bundle> future) {
                        try {
                            // getResult throws when the request failed or was cancelled. The catch
                            // below handles that case.
                            Bundle bundle = future.getResult();
                            if (bundle == null) {
                                doLocalAuth(scope, current);
                            } else {
                                // A token is checked with the server. An intent opens the
                                // authenticator's screen. A bundle with neither leads to no
                                // action.
                                if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                                    final String st = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                                    String userid = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                                    Log.d(TAG, "use token st"+st);
                                    accountManager.invalidateAuthToken(
                                            Constants.SSO_ACCOUNT_TYPE, st);
                                    AccountAuthenticator.doAuth(userid, scope, st,
                                            new AccountAuthCallback() {
                                                public void onAuthSuccess(Account loggedAccount,
                                                        String scope) {
                                                    BaseAuthAwareActivity.this.onAuthSuccess(loggedAccount, scope);
                                                }

                                                @Override
                                                public void onAuthFail(int errCode, String scope) {
                                                    Log.d(TAG, "st; "+st);
                                                    // If the server rejects the CAS ticket, the code
                                                    // falls back to a local re-login of the user held
                                                    // when doAuth began.
                                                    doLocalAuth(scope, current);
                                                }
                                            });
                                } else if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                                    // Locks the same list as startLoginActivity. The screen starts
                                    // under CAS_AUTH_REQ_CODE, so its result reaches the CAS
                                    // branch of onActivityResult.
                                    synchronized (startedActivities) {
                                        Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
                                        if (intent != null && !startedActivities
                                                .contains(intent.getComponent().getClassName())) {
                                            startActivityForResult(intent, CAS_AUTH_REQ_CODE);
                                            startedActivities.add(intent.getComponent()
                                                    .getClassName());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failed or cancelled token request falls back like a null result.
                            Log.e(TAG, e.getMessage(), e);
                            doLocalAuth(scope, current);
                        }
                    }
                }, null);
    }

    /**
     * Calls the instance doAuth with the held user's id and a null second argument. It goes to the
     * login screen on failure, or at once when no user id is held.
     */
    private void doLocalAuth(final String scope, final Account current) {
        if (current != null && !StringUtils.isEmpty(current.userid)) {
            Log.d(TAG, "use local auth.");
            AccountAuthenticator auth = new AccountAuthenticator();
            auth.doAuth(current.userid, null, new AccountAuthCallback() {
                public void onAuthSuccess(Account loggedAccount, String scope) {
                    BaseAuthAwareActivity.this.onAuthSuccess(loggedAccount, scope);
                }

                @Override
                public void onAuthFail(int errCode, String scope) {
                    startLoginActivity(scope);
                }
            }, scope);

        } else {
            startLoginActivity(scope);
        }
    }

    /**
     * Opens at most one login screen of the given class until its result is returned or the list
     * is cleared. The scope travels as SSO_KEY_SERVICE and comes back in onActivityResult.
     */
    private void startLoginActivity(String scope) {
        synchronized (startedActivities) {
            Class<? extends Activity> clazz = getLoginActivityClass();

            // 收到授权认证失败请求后，阻止启动多个登录activity
            if (clazz != null && !startedActivities.contains(clazz.getName())) {
                Intent intent = new Intent(this, clazz);
                intent.putExtra(Constants.SSO_KEY_SERVICE, scope);
                startActivityForResult(intent, NORMAL_AUTH_REQ_CODE);
                startedActivities.add(clazz.getName());
            }
        }
    }

    public void onAuthSuccess(final Account account, String scope) {
        Log.d(TAG, "auth success. scope "+scope);

        // An empty account is ignored entirely, so neither the held account nor the queue changes.
        if (account == null || StringUtils.isEmpty(account.userid))
            return;

        AccountHolder.account = account;

        CommonHttpRequestInterceptor interceptor = HttpRequestFactory
                .getRequestInterceptor(scope);

        // Saves only the first cookie named JSESSIONID_KEY from the scope's cookie store.
        if (interceptor != null && interceptor.jSessionIdPersistence != null && interceptor.cookieStore != null) {
            List<Cookie> cookies = interceptor.cookieStore.getCookies();
            if (cookies != null) {
                for (Cookie cookie : cookies) {
                    if (cookie.getName().equals(CommonHttpRequestInterceptor.JSESSIONID_KEY)) {
                        interceptor.jSessionIdPersistence.saveJSESSIONID(cookie.getValue(), scope);
                        break;
                    }
                }
            }
        }
        
        // On a first login (no previous id), this scope's queue is resent and then all queues are
        // cleared. On a switch to a different user, the queue is dropped without resending. For
        // example, with a previous id "u1" and an account "u2", the queue is cleared,
        // onUserChanged("u1") runs, and then the id becomes "u2", because the assignment comes
        // after the call.
        if (!account.userid.equals(_currentUserid)) {
            if (requiredAuthRequests != null) {
                if (StringUtils.isEmpty(_currentUserid))
                    resendRequiredAuthRequests(scope);

                requiredAuthRequests.clear();
            }

            onUserChanged(_currentUserid);
            _currentUserid = account.userid;
        } else {
            // Same user: only this scope's requests are resent, and other scopes stay queued.
            resendRequiredAuthRequests(scope);
        }
    }

    /**
     * Acts only when no user is held: it clears the started-login list so another screen may open
     * a login, then finishes this screen. While a user is held, the queued requests remain.
     */
    public void onAuthFail(int errCode, String scope) {
    	Log.d(TAG, "auth fail.");
        if (AccountHolder.account == null || AccountHolder.account.userid == null) {
            if (startedActivities != null && startedActivities.size() > 0)
                startedActivities.clear();

            finish();
        }
    }

    /**
     * Always empties both lists, so queued requests are never resent. It finishes the screen only
     * when no user is held.
     */
    public void onAuthCanceled(int resultCode, Intent intent) {
    	Log.d(TAG, "auth cancel.");
        if (startedActivities != null && startedActivities.size() > 0)
            startedActivities.clear();

        if (requiredAuthRequests != null && requiredAuthRequests.size() > 0) {
            requiredAuthRequests.clear();
        }

        if (AccountHolder.account == null || AccountHolder.account.userid == null)
            finish();
    }

    /**
     * The default chain goes onUserChanged, then onRefreshData, then the inherited notifyRefresh.
     */
    public void onUserChanged(String old) {
        onRefreshData();
    }

    public void onRefreshData() {
        notifyRefresh();
    }

    /**
     * Flag 1 fully switches users: it removes the CAS account or re-authenticates on a new thread
     * with type 2, drops every interceptor, and clears the stored last user and password. Any
     * other flag clears the held account on a new thread and re-authenticates with type 1. With no
     * account held, it re-authenticates with type 1.
     */
    public void changeUser(final int flag) {
        final Account current = AccountHolder.account;
        if (current != null) {
            if (flag == 1) {
                if (AccountAuthenticator.isFoundCas(this)) {
                    AccountManager accountManager = AccountManager
                            .get(getApplicationContext());

                    android.accounts.Account account = new android.accounts.Account(
                            current.userid == null ? "__blank__"
                                    : current.userid,
                            Constants.SSO_ACCOUNT_TYPE);

                    String st = accountManager.peekAuthToken(account,
                            Constants.SSO_ACCOUNT_TYPE);
                    // 取消令牌
                    accountManager.invalidateAuthToken(
                            Constants.SSO_ACCOUNT_TYPE, st);

                    // The null handler makes the removal callback run on the main thread.
                    accountManager.removeAccount(account,
                            new AccountManagerCallback<Boolean>() {
                                public void run(
                                        AccountManagerFuture<Boolean> future) {
                                    // 无论是否成功都执行读取身份验证回调
                                    AccountHolder.account = null;

                                    doAuth(AppConfig.DEFAULT_APP_CFG.appId,2);
                                }
                            }, null);
                } else {
                    new Thread(new Runnable() {
                        public void run() {
                            AccountHolder.account = null;

                            doAuth(AppConfig.DEFAULT_APP_CFG.appId,2);
                        }
                    }).start();
                }

                // Removing every app's interceptor discards the old user's cookie stores.
                // onAuthSuccess then finds none to read a JSESSIONID from until new ones are
                // registered.
                Collection<AppConfig> cfgs = AppConfig.CFGS.values();
                for (AppConfig cfg : cfgs) {
                    HttpRequestFactory.removeRequestInterceptor(cfg.appId);
                }
                
                AccountAuthenticator.clearLastUserid(this, current.userid, current.id);
                AccountAuthenticator.savePassword(this, current.userid, "");
            } else {
                new Thread(new Runnable() {
                    public void run() {
                        AccountHolder.account = null;
                        doAuth(AppConfig.DEFAULT_APP_CFG.appId,1);
                    }
                }).start();
            }
        } else if (AccountHolder.account == null
                || StringUtils.isEmpty(AccountHolder.account.userid)) {
            new Thread(new Runnable() {
                public void run() {
                    doAuth(AppConfig.DEFAULT_APP_CFG.appId,1);
                }
            }).start();
        }
    }
}
