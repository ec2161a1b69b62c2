/*
 * Stores session ids in private shared preferences, keyed by scope and the current account's user
 * id, so each user keeps a separate entry per scope. Both methods do nothing unless the app
 * context and a non-empty user id are available; in that case restore returns null.
 */
package cn.com.fenvabex.jee.android.http;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.util.StringUtils;

public class DefaultJSessionIDPersistence implements HttpClientFactory.JSessionIDPersistence {
	public static String FILE_NAME = "jsession_store";
	
	@Override
	public String restoreJSESSIONID(String scope) {
		String jSessionId = null;
		if( AppConfig.DEFAULT_APP_CFG.appCtx != null && AccountHolder.account != null && !StringUtils.isEmpty(AccountHolder.account.userid) ) {
			Context ctx  = AppConfig.DEFAULT_APP_CFG.appCtx;
			String userid = AccountHolder.account.userid;
			SharedPreferences sharedPref = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			jSessionId = sharedPref.getString(scope+"/"+userid, null);
		} 
		return jSessionId;
	}

	@Override
	public void saveJSESSIONID(String value, String scope) {
		if( AppConfig.DEFAULT_APP_CFG.appCtx != null && AccountHolder.account != null && !StringUtils.isEmpty(AccountHolder.account.userid) ) {
			Context ctx  = AppConfig.DEFAULT_APP_CFG.appCtx;
			String userid = AccountHolder.account.userid;
			SharedPreferences sharedPref = ctx.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
			// An empty or null value deletes the entry rather than storing a blank id; commit
			// writes synchronously.
			if( StringUtils.isEmpty(value) ) { 
				sharedPref.edit().remove(scope+"/"+userid).commit();
			} else {
				sharedPref.edit().putString(scope+"/"+userid, value).commit();
			}
		}
	}

}
