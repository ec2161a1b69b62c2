/*
 * Logs a user in against a CAS-style server, then validates the service ticket it issues by
 * calling the target service, which answers with an Account. The password path posts userid and
 * password to get_tgt and validates the returned ticket. The stored-ticket path swaps a saved
 * granting ticket for a new service ticket via get_st, and falls back to the password path when a
 * password is known. On success the last user is saved, and the password path also stores the
 * granting ticket. Two SharedPreferences files hold the state: one for the last user and per-user
 * tickets, one for passwords. Constants should be loaded from resources before any URL is built,
 * otherwise the hard-coded defaults are used.
 */
package cn.com.fenvabex.jee.android.cas;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpAsyncRequestListener;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.AccountUtils;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;

public class AccountAuthenticator {

	/**
	 * auth cfgs.
	 *
	 */
	public static class Constants {

		/**
		 * Set only at the end of initCfgsFromValues; nothing in this class reads it.
		 */
		public static boolean inited = false;

		public static String SSO_ACCOUNT_TYPE = "cn.com.fenvabex.jee.cas";

		public static String APP_BASE_URL = "http://eplatform.example/cas";

		public static String APP_ID = "http://eplatform.example/cas";

		public static String SSO_KEY_SERVICE = "jee.account.service";

		public static String SSO_KEY_IS_REGISTER = "jee.account.register";

		public static String SSO_LOGIN_INTENT_ACT = "cn.com.fenvabex.eplatform.cas.LOGIN";

		public static String SSO_APP_PACKAGE_NAME = "cn.com.fenvabex.eplatform.android.lms";

		public static String CHANGE_USER_TYPE = "changeUserType";

		/**
		 * Overwrites each default except CHANGE_USER_TYPE with string resources; call before
		 * doAuth or isFoundCas so they see configured URLs and package name.
		 */
		public static void initCfgsFromValues(Context ctx) {
			SSO_ACCOUNT_TYPE = ctx.getString(R.string.cas_sso_account_type);

			APP_BASE_URL = ctx.getString(R.string.cas_app_base_url);
			APP_ID = ctx.getString(R.string.cas_app_id);

			SSO_KEY_SERVICE = ctx.getString(R.string.cas_sso_login_key_service);
			SSO_KEY_IS_REGISTER = ctx.getString(R.string.cas_sso_login_key_is_register);

			SSO_LOGIN_INTENT_ACT = ctx.getString(R.string.cas_sso_login_intent_action);

			SSO_APP_PACKAGE_NAME = ctx.getString(R.string.cas_sso_app_package_name);

			inited = true;
		}

	}

	/**
	 * Error codes passed to onAuthFail: rejected credentials or ticket, any other failure, and no
	 * network.
	 */
	public static final int ERR_INVALIDATE_CRED = 0;
	public static final int ERR_OTHER = 1;
	public static final int ERR_NO_NET = 2;

	static final String TAG = "AccountAuthenticator";

	/**
	 * Preferences file of saved passwords, each keyed by the userid after userIdToLowerCase;
	 * listSavedUserids returns its keys.
	 */
	private static String passwordSaveRefKey = "jee.pwd";

	/**
	 * Preferences file holding last_userid, last_account_id and each user's granting ticket under
	 * "<userid>__tgt_current_tgt".
	 */
	private static String lastPasswordSaveRefKey = "tgt.last_pwd";

	/**
	 * 登录验证.
	 *
	 * @param userid, may null.
	 * @param password
	 * @param callback
	 * @param service the service url. same domain.
	 */
	public void doAuth(final String userid, final String password, final AccountAuthCallback callback, String service) {

		Log.d(TAG, "start self auth.");

		final AppConfig appConfig = AppConfig.DEFAULT_APP_CFG;

		// 默认服务.
		if (StringUtils.isEmpty(service))
			service = appConfig.appId;

		final String finalService = service;

		// A state of 0 is taken as no connection, so the attempt ends with ERR_NO_NET before any
		// request.
		int netState = NetworkUtils.checkNetworkState(appConfig.appCtx);

		if (netState == 0) {
			callback.onAuthFail(ERR_NO_NET, finalService);
			return;
		}

		// A stored granting ticket is used only when no password is passed; an explicit password
		// always forces a fresh get_tgt login.
		final String tgt = StringUtils.isEmpty(password) ? restoreTGT(appConfig.appCtx, userid) : null;

		final String tmpPassword;
		
		// Falls back to the saved password so the ticket path can retry with it, or the password
		// path can run without the caller supplying one.
		if (StringUtils.isEmpty(password))
			tmpPassword = restorePassword(appConfig.appCtx, userid);
		else
			tmpPassword = password;

		if (StringUtils.isEmpty(tgt)) {

			Log.d(TAG, "tgt is null, use password.");

			// The password path cannot run without both values; a missing pair is reported as
			// invalid credentials.
			if (StringUtils.isEmpty(userid) || StringUtils.isEmpty(tmpPassword)) {
				Log.d(TAG, "userid or password is null, return auth fail.");
				callback.onAuthFail(ERR_INVALIDATE_CRED, finalService);
				return;
			}

			// Credentials and service are sent as post data; the server answers with an AuthToken
			// JSON holding tgt and st.
			HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(Constants.APP_BASE_URL + "/client/get_tgt", "cas_client", "auth_get_tgt", appConfig.appCtx);

			req.setPostData("userid", userid);
			req.setPostData("password", tmpPassword);
			req.setPostData("service", finalService);

			Log.d(TAG, "sent get tgt.");

			req.asyncRequest(true, new HttpAsyncRequestListener() {

				@Override
				public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {

					AuthToken authToken = JsonUtils.parseObject(AuthToken.class, input, false);

					Log.d(TAG, "get tgt result:" + (authToken != null ? authToken.success : false));

					// A reply that does not parse or has success false counts as bad credentials.
					if (authToken == null || !authToken.success) {
						Log.d(TAG, "get tgt fail.");
						callback.onAuthFail(ERR_INVALIDATE_CRED, finalService);
						return;
					}

					// The ticket is checked by requesting the service with it appended, e.g.
					// service S and ticket T give "S?st=T"; this runs synchronously inside the
					// async callback.
					HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(finalService + "?st=" + authToken.st, finalService, "app_auth", appConfig.appCtx);

					InputStream in = req.syncRequest(false);

					if (in != null) {
						Account account = JsonUtils.parseObject(Account.class, in, false);
						if (account != null && account.success) {

							// The userid is normalised before the account reaches the callback so
							// stored keys and the holder agree.
							account = AccountUtils.userIdToLowerCase(account);

							// Saves the caller's userid, not the one in the reply, together with
							// the server's account id.
							AccountAuthenticator.saveLastUserid(appConfig.appCtx, userid, account.id);

							// 保存登录信息.
							AccountAuthenticator.saveTGT(appConfig.appCtx, userid, authToken.tgt);

							callback.onAuthSuccess(account, finalService);
							return;
						}
					}

					Log.d(TAG, "auth fail use st.");

					// A null stream, unparsable body or unsuccessful account all end here.
					callback.onAuthFail(ERR_INVALIDATE_CRED, finalService);

				}

				@Override
				public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
					Log.d(TAG, "get tgt request fail.");
					callback.onAuthFail(ERR_INVALIDATE_CRED, finalService);
				}

			});

		} else {

			try {

				Log.d(TAG, "use restored tgt to get st.");

				// The service is URL-encoded as the s parameter; the encoding call can throw,
				// which lands in the catch below.
				HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(Constants.APP_BASE_URL + "/client/get_st?tgt=" + tgt + "&s=" + URLEncoder.encode(finalService, "utf-8"), "cas_client", "auth_get_st", appConfig.appCtx);

				req.asyncRequest(false, new HttpAsyncRequestListener() {

					@Override
					public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {

						AuthTokenByTgt authTokenByTgt = JsonUtils.parseObject(AuthTokenByTgt.class, input, false);

						Log.d(TAG, "use restored tgt to get st result:" + (authTokenByTgt != null ? authTokenByTgt.success : false));

						// Success gives a fresh service ticket, validated the same way as on the
						// password path.
						if (authTokenByTgt != null && authTokenByTgt.success) {

							HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(finalService + "?st=" + authTokenByTgt.st, finalService, "app_auth", appConfig.appCtx);

							InputStream in = req.syncRequest(false);

							if (in != null) {
								Account account = JsonUtils.parseObject(Account.class, in, false);
								if (account != null && account.success) {

									account = AccountUtils.userIdToLowerCase(account);

									AccountAuthenticator.saveLastUserid(appConfig.appCtx, userid, account.id);

									// The stored granting ticket is kept as is, so the next call
									// can reuse it again.
									callback.onAuthSuccess(account, finalService);

									return;
								}
							}

							Log.d(TAG, "auth fail use st.");

						} else {

							Log.d(TAG, "use restored tgt to get st fail.");

							// 使tgt失效.
							AccountAuthenticator.saveTGT(appConfig.appCtx, userid, null);

						}

						// Here tmpPassword can only be the saved one; if present, the recursive
						// call has a password, so it skips the ticket branch and posts
						// credentials. Without one the attempt ends with ERR_OTHER.
						if (StringUtils.isEmpty(tmpPassword))
							callback.onAuthFail(ERR_OTHER, finalService);
						else
							doAuth(userid, tmpPassword, callback, finalService);
					}

					@Override
					public void onRequestFail(int status, HttpResponse response, HttpRequest request) {

						Log.d(TAG, "use restored tgt to get st request fail.");

						// 使tgt失效.
						AccountAuthenticator.saveTGT(appConfig.appCtx, userid, null);

						if (StringUtils.isEmpty(tmpPassword))
							callback.onAuthFail(ERR_OTHER, finalService);
						else
							doAuth(userid, tmpPassword, callback, finalService);

					}

				});

			} catch (Exception e) {
				// Only logged: neither callback method runs when the request cannot be built.
				Log.e(TAG, e.getMessage(), e);
			}

		}

	}

	/**
	 * 登录验证.
	 * 
	 * @param userid, may null.
	 * @param callback
	 * @param service
	 * @param st
	 */
	public static void doAuth(final String userid, final String service, final String st, final AccountAuthCallback callback) {

		// Validates a service ticket the caller already holds; only null is rejected here, an
		// empty string still goes to the service.
		if (st == null) {
			Log.d(TAG, "st is null");
			callback.onAuthFail(ERR_OTHER, service);
			return;
		}

		final AppConfig appConfig = AppConfig.DEFAULT_APP_CFG;

		// 默认服务.
		final String finalService = StringUtils.isEmpty(service) ? appConfig.appId : service;

		// The same "service?st=ticket" check as in the password path, but asynchronous, with every
		// failure reported as ERR_OTHER and no granting ticket stored.
		HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(finalService + "?st=" + st, finalService, "app_auth", appConfig.appCtx);

		req.asyncRequest(false, new HttpAsyncRequestListener() {

			@Override
			public void onRequestSuccess(InputStream input, HttpRequest request, boolean fromCache) {
				if (input != null) {
					Account account = JsonUtils.parseObject(Account.class, input, false);
					Log.d(TAG, "get st result:" + (account != null ? account.success : false));
					if (account != null && account.success) {

						account = AccountUtils.userIdToLowerCase(account);

						// Records the last user so restoreLastUser can return it after a restart.
						AccountAuthenticator.saveLastUserid(appConfig.appCtx, userid, account.id);

						callback.onAuthSuccess(account, finalService);
						return;
					}
				}

				Log.d(TAG, "get st request result input is null.");
				callback.onAuthFail(ERR_OTHER, finalService);
			}

			@Override
			public void onRequestFail(int status, HttpResponse response, HttpRequest request) {
				callback.onAuthFail(ERR_OTHER, finalService);
			}

		});

	}

	/**
	 * restore last userid.
	 *
	 * @param ctx
	 * @return
	 */
	public static Account restoreLastUser(Context ctx) {
		// Returns null when no last userid is stored; otherwise an Account with only userid and id
		// set, id being -1 if it was never saved.
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.lastPasswordSaveRefKey, Context.MODE_PRIVATE);

		String userid = sharedPref.getString("last_userid", null);

		Account account = null;

		if (!StringUtils.isEmpty(userid)) {

			account = new Account();

			account.userid = userid;
			account.id = sharedPref.getLong("last_account_id", -1);
		}

		return account;
	}

	/**
	 * save last login info.
	 *
	 * @param ctx
	 * @param userid
	 * @param accountId
	 */
	public static void saveLastUserid(Context ctx, String userid, long accountId) {
		// The userid is passed through userIdToLowerCase and both keys are written in one
		// synchronous commit.
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.lastPasswordSaveRefKey, Context.MODE_PRIVATE);

		Editor editor = sharedPref.edit();

		editor.putString("last_userid", AccountUtils.userIdToLowerCase(userid)).putLong("last_account_id", accountId).commit();
	}

	/**
	 * clear last login info.
	 *
	 * @param ctx
	 * @param userid
	 * @param accountId
	 */
	public static void clearLastUserid(Context ctx, String userid, long accountId) {
		// Ignores both arguments and removes the last-user entries whatever user they belong to.
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.lastPasswordSaveRefKey, Context.MODE_PRIVATE);

		sharedPref.edit().remove("last_userid").remove("last_account_id").commit();
	}

	/**
	 * restore tgt.
	 *
	 * @param ctx
	 * @param userid
	 * @return
	 */
	public static String restoreTGT(Context ctx, String userid) {
		// The key is the normalised userid plus "__tgt_current_tgt", e.g. u1 gives
		// "u1__tgt_current_tgt"; returns null when absent.
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.lastPasswordSaveRefKey, Context.MODE_PRIVATE);

		String tgt = sharedPref.getString(AccountUtils.userIdToLowerCase(userid) + "__tgt_current_tgt", null);

		return tgt;
	}

	/**
	 * save tgt.
	 *
	 * @param ctx
	 * @param userid
	 * @param tgt
	 */
	public static void saveTGT(Context ctx, String userid, String tgt) {

		// Normalising here matches the key built in restoreTGT, so mixed-case input still finds
		// the same entry.
		userid = AccountUtils.userIdToLowerCase(userid);

		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.lastPasswordSaveRefKey, Context.MODE_PRIVATE);

		final Editor editor = sharedPref.edit();

		// A null or empty ticket deletes the entry; doAuth relies on this to drop a rejected
		// ticket.
		if (StringUtils.isEmpty(tgt))
			editor.remove(userid + "__tgt_current_tgt").commit();
		else
			editor.putString(userid + "__tgt_current_tgt", tgt).commit();

	}

	/**
	 * Returns null when no password is stored for the normalised userid.
	 */
	public static String restorePassword(Context ctx, String userid) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.passwordSaveRefKey, Context.MODE_PRIVATE);

		String password = sharedPref.getString(AccountUtils.userIdToLowerCase(userid), null);

		return password;
	}

	public static void savePassword(Context ctx, String userid, String password) {

		userid = AccountUtils.userIdToLowerCase(userid);

		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.passwordSaveRefKey, Context.MODE_PRIVATE);

		final Editor editor = sharedPref.edit();

		// An empty password removes the entry, which also drops the user from listSavedUserids.
		if (StringUtils.isEmpty(password))
			editor.remove(userid).commit();
		else
			editor.putString(userid, password).commit();

	}

	/**
	 * Returns the stored keys, which are normalised userids, in the map's unspecified order; an
	 * empty file gives an empty array.
	 */
	public static String[] listSavedUserids(Context ctx) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(AccountAuthenticator.passwordSaveRefKey, Context.MODE_PRIVATE);

		Map<String, ?> allPrefs = sharedPref.getAll();

		String[] userids = null;

		if (allPrefs != null) {

			// The array is sized from the map, so every slot is filled by the loop.
			userids = new String[allPrefs.size()];

			int i = 0;

			for (String key : allPrefs.keySet()) {

				userids[i] = key;

				i++;
			}

		}

		return userids;
	}

	/**
	 * 是否安装了 <code>cas</code> 应用.
	 *
	 * @param ctx
	 * @return
	 */
	public static boolean isFoundCas(Context ctx) {
		// True only if the configured SSO package is installed and this process or its caller
		// holds USE_CREDENTIALS.
		final PackageManager pManager = ctx.getPackageManager();
		boolean foundCas = false;

		try {
			ApplicationInfo lmsInfo = pManager.getApplicationInfo(Constants.SSO_APP_PACKAGE_NAME, PackageManager.GET_META_DATA);

			if (lmsInfo != null)
				foundCas = true;
		} catch (NameNotFoundException e) {
			foundCas = false;
		}

		if (foundCas) {

			// An installed package is not enough; without the permission the result is reset to
			// false.
			if (ctx.checkCallingOrSelfPermission("android.permission.USE_CREDENTIALS") != PackageManager.PERMISSION_GRANTED)
				foundCas = false;

		}

		return foundCas;
	}

}
