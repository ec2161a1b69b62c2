/*
 * Drives a login screen and a registration form that share one ViewSwitcher, sending credentials
 * through the AccountAuthenticator and registration data through HttpRequestFactory requests
 * scoped to the CAS app id read from resources. onCreate wires the saved-userid dropdown and
 * password auto-fill, and registers a cookie-keeping request interceptor for that app id; it must
 * run first because casAppId, the views and registerEditFields are all set there. The register and
 * login button handlers either flip the switcher to the other form or submit the current one.
 * Authentication answers come back through the AccountAuthCallback methods, which store the
 * account in AccountHolder and return a result to the calling activity.
 */
package cn.com.fenvabex.jee.android.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.cas.Account;
import cn.com.fenvabex.jee.android.cas.AccountAuthCallback;
import cn.com.fenvabex.jee.android.cas.AccountAuthenticator;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.DefaultJSessionIDPersistence;
import cn.com.fenvabex.jee.android.http.HttpClientFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.util.AccountUtils;
import cn.com.fenvabex.jee.android.util.JsonUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.impl.client.BasicCookieStore;

public class BaseLoginActivity extends BaseNormalActivity implements
		AccountAuthCallback {
	/**
	 * Log tag used by every Log.d call in this class.
	 */
	static final String TAG = "BaseLoginActivity";
	/**
	 * Read from R.string.cas_app_id in onCreate; used both as the URL prefix for captcha and
	 * registration requests and as the key for their request interceptor.
	 */
	private String casAppId;
	private ViewSwitcher viewSwitcher;
	private View registerView;
	private View loginView;
	/**
	 * Server-side field names that the register form has inputs for; only validation errors on
	 * these fields are shown to the user with a field label.
	 */
	private Set<String> registerEditFields;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_login);
		viewSwitcher = (ViewSwitcher) findViewById(R.id.login_activity_view);
		loginView = findViewById(R.id.login_form);
		registerView = findViewById(R.id.register_form);
		AutoCompleteTextView useridText = (AutoCompleteTextView) loginView
				.findViewById(R.id.login_form_userid);
		// A null result leaves the userid field without a dropdown.
		String[] userids = AccountAuthenticator.listSavedUserids(this);
		if (userids != null) {
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_dropdown_item_1line, userids);
			useridText.setAdapter(adapter);
		}
		// Prefills the last known account's userid so returning users only need the password.
		Account account=AccountHolder.account;
		if (account!=null && !StringUtils.isEmpty(account.userid)) {
			useridText.setText(account.userid);
			useridText.clearFocus();
		}
		useridText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Runs when the userid field loses focus; the stored password for the typed userid
				// is filled in only when the password box is still empty, so a typed password is
				// never overwritten.
				if (hasFocus == false) {
					Log.d(TAG,
							"try to restore rememberd password to fill password input.");
					TextView passwordTxt = (TextView) findViewById(R.id.login_form_password);
					if (StringUtils.isEmpty(passwordTxt.getText().toString())) {
						String password = AccountAuthenticator
								.restorePassword(BaseLoginActivity.this,
										((AutoCompleteTextView) v).getText()
												.toString());
						if (!StringUtils.isEmpty(password)) {
							passwordTxt.setText(password);
							Log.d(TAG,
									"fill rememberd password to password input.");
						}
					}
				}
			}
		});
		useridText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionid,
							KeyEvent keyEvent) {
						// Pressing the keyboard action on the userid field moves focus to the
						// password field; returning false leaves default handling in place.
						EditText passwordText = (EditText) loginView
								.findViewById(R.id.login_form_password);
						passwordText.requestFocus();
						return false;
					}
				});
		casAppId = getString(R.string.cas_app_id);
		// Registers an interceptor with a fresh cookie store only when none exists for this app
		// id, so cookies already held from earlier requests survive a re-created activity.
		if (!HttpRequestFactory.hasRequestInterceptor(casAppId)) {
			HttpClientFactory.CommonHttpRequestInterceptor interceptor = new HttpClientFactory.CommonHttpRequestInterceptor(
					new BasicCookieStore(), new DefaultJSessionIDPersistence());
			HttpRequestFactory.registerRequestInterceptor(casAppId, interceptor);
		}
		// Must match the field names the register endpoint reports in validateErrors; nick is
		// included because the form submits the userid as the nick.
		registerEditFields = new HashSet<String>();
		registerEditFields.add("userid");
		registerEditFields.add("password");
		registerEditFields.add("__captcha_str_key");
		registerEditFields.add("nick");
	}

	/**
	 * Fetches a new captcha image and shows it in the given ImageView; the view passed in must be
	 * an ImageView or the cast fails.
	 */
	public void updateVN(View view) {
		final ImageView iv = (ImageView) view;
		// The current time is appended as a query string so each request URL differs, e.g.
		// captcha.png?1700000000000, and the request also bypasses the cache.
		final HttpRequestFactory.HttpRequest req = HttpRequestFactory
				.requestNoCacheWithUrl(casAppId + "/captcha.png?"
						+ System.currentTimeMillis(), casAppId, "captcha_img",
						this);
		startAsyncRequest(false, req, new HttpRequestFactory.HttpAsyncRequestListener() {
			@Override
			public void onRequestSuccess(InputStream input, HttpRequestFactory.HttpRequest request,
					boolean fromCache) {
				try {
					// The listener may run off the UI thread, so the decoded bitmap is handed to
					// the view through post rather than set directly.
					final Bitmap bitmap = BitmapFactory.decodeStream(input);
					iv.post(new Runnable() {
						@Override
						public void run() {
							iv.setImageBitmap(bitmap);
						}
					});
				} finally {
					// The stream is closed even if decoding throws; close failures are ignored.
					try {
						input.close();
					} catch (IOException iex) {
					}
				}
			}
		}, false);
	}

	/**
	 * On the login form this only switches to the register form and loads a captcha; on the
	 * register form it validates input and submits it.
	 */
	public void register(View view) {
		if (viewSwitcher.getCurrentView() == loginView) {
			viewSwitcher.showNext();
			View vnView = registerView.findViewById(R.id.vn_img);
			updateVN(vnView);
		} else {
			TextView useridTxt = (TextView) registerView
					.findViewById(R.id.register_form_userid);
			TextView passwordTxt = (TextView) registerView
					.findViewById(R.id.register_form_password);
			TextView passwordCfTxt = (TextView) registerView
					.findViewById(R.id.register_form_password_confirm);
			TextView vnTxt = (TextView) registerView
					.findViewById(R.id.register_vn);
			// The userid is normalised to lower case before checks and submission, so the value
			// sent and later copied back to the login form is the lower-cased one.
			final String userid = AccountUtils.userIdToLowerCase(useridTxt
					.getText().toString());
			String password = passwordTxt.getText().toString();
			String passwordCf = passwordCfTxt.getText().toString();
			String vn = vnTxt.getText().toString();
			if (StringUtils.isEmpty(userid) || StringUtils.isEmpty(password)
					|| StringUtils.isEmpty(passwordCf)
					|| StringUtils.isEmpty(vn)) {
				ToastUtils.showToastInUIQueue(this,
						R.string.register_cred_required_msg);
			} else if (!password.equals(passwordCf)) {
				ToastUtils.showToastInUIQueue(this,
						R.string.register_password_notmatch_err_msg);
			} else {
				// The length check is made on the raw text view content, not on the normalised
				// userid; out-of-range lengths show a toast and nothing is sent.
				if (useridTxt.length()>=5 && useridTxt.length()<=35) {
					if (password.length()>=5 && password.length()<=15) {
						final HttpRequestFactory.HttpRequest req = HttpRequestFactory
								.requestNoCacheWithUrl(
										casAppId + "/web/register/save",
										casAppId, "register", this);
						req.setPostData("userid", userid);
						req.setPostData("password", password);
						req.setPostData("passwordConfirm", passwordCf);
						// No separate nick input exists, so the userid doubles as the nick.
						req.setPostData("nick", userid);
						req.setPostData("__captcha_str_key", vn);
						req.setPostData("service", casAppId);
						startAsyncRequest(true, req,
								new HttpRequestFactory.HttpAsyncRequestListener() {
									@SuppressWarnings("unchecked")
									@Override
									public void onRequestSuccess(
											InputStream input,
											HttpRequestFactory.HttpRequest request,
											boolean fromCache) {
										Log.d(TAG,
												"register request return successful.");
										Map<String, Object> result = JsonUtils.parseMap(input);
										if (result != null) {
											Log.d(TAG,
													"register request result convert to map:"
															+ result.get("success"));
											// A missing or non-true success value is treated as
											// failure.
											Boolean success = (Boolean) result.get("success");
											if (Boolean.TRUE.equals(success)) {
												ToastUtils.showToastInUIQueue(BaseLoginActivity.this,
														R.string.register_success_msg);
												// After success the login form gets the new userid
												// and an empty password, and the switcher returns to
												// login, all inside post because this callback may
												// not be on the UI thread.
												final TextView uidTxt=(TextView) loginView.findViewById(R.id.login_form_userid);
												final EditText passwordText=(EditText)loginView.findViewById(R.id.login_form_password);
												uidTxt.post(new Runnable(){

													@Override
													public void run() {
														uidTxt.setText(userid);
														passwordText.setText("");
														if(viewSwitcher.getCurrentView()==registerView){
															viewSwitcher.showPrevious();
														}
													}
													
												});
											} else {
												List<Map<String, Object>> errors = (List<Map<String, Object>>) result
														.get("validateErrors");
												if (errors != null
														&& errors.size() > 0) {
													// Picks the first validation error whose field has
													// an input on the form; errors for other fields are
													// only logged.
													Map<String, Object> selectedError = null;
													for (Iterator<Map<String, Object>> itr = errors
															.iterator(); itr
															.hasNext();) {
														Map<String, Object> err = itr
																.next();
														String field = (String) err
																.get("field");
														if (registerEditFields
																.contains(field)) {
															selectedError = err;
															break;
														}
													}
													if (selectedError != null) {
														String field = (String) selectedError
																.get("field");
														String msg = (String) selectedError
																.get("msg");
														String label = "";
														Log.d(TAG,
																"register submit error:"
																		+ field
																		+ "="
																		+ msg
																		+ ";errors count:"
																		+ errors.size());
														// Maps the field to a label prefix for the toast; a
														// captcha error also reloads the captcha image
														// because the old code can't be reused.
														if (field
																.equals("userid")
																|| field
																		.equals("nick")) {
															label = getString(R.string.userid_label);
														} else if (field
																.equals("password")) {
															label = getString(R.string.password_label);
														} else if (field
																.equals("__captcha_str_key")) {
															label = getString(R.string.captcha_number_label);
															updateVN(registerView
																	.findViewById(R.id.vn_img));
														}
														ToastUtils.showToastInUIQueue(BaseLoginActivity.this,
																label + msg);
														// Returning here skips the generic errMsg toast
														// below, so the user sees a single message.
														return;
													} else {
														for (Iterator<Map<String, Object>> itr = errors
																.iterator(); itr
																.hasNext();) {
															Map<String, Object> err = itr
																	.next();
															Log.d(TAG,
																	"error:"
																			+ err.get("field")
																			+ "="
																			+ err.get("msg"));
														}
													}
												}
												// Reached when there are no validation errors or
												// none match a form field; a server errMsg is
												// preferred over the generic failure text.
												String errMsg = (String) result
														.get("errMsg");
												if (errMsg != null) {
													ToastUtils.showToastInUIQueue(BaseLoginActivity.this,
															errMsg);
												} else {
													ToastUtils.showToastInUIQueue(BaseLoginActivity.this,
															R.string.register_fail_msg);
												}
											}
										} else {
											// A body that JsonUtils can't parse into a map is
											// shown as a plain registration failure.
											Log.d(TAG,
													"register return result can not convert to map.");
											ToastUtils.showToastInUIQueue(BaseLoginActivity.this,
													R.string.register_fail_msg);
										}
									}
								}, false);
					} else {
						ToastUtils.showToastInUIQueue(this,"密码大小必须在5~15之间");
					}
				} else {
					ToastUtils.showToastInUIQueue(this,"登录名大小必须在5~35之间");
				}
			}
		}
	}

	/**
	 * Mirrors register: on the register form it just switches back, otherwise it validates the
	 * credentials and starts authentication, whose outcome arrives in onAuthSuccess or onAuthFail.
	 */
	public void login(View view) throws Exception {
		if (viewSwitcher.getCurrentView() == registerView) {
			viewSwitcher.showPrevious();
		} else {
			TextView useridTxt = (TextView) loginView
					.findViewById(R.id.login_form_userid);
			TextView passwordTxt = (TextView) loginView
					.findViewById(R.id.login_form_password);
			String userid = AccountUtils.userIdToLowerCase(useridTxt.getText()
					.toString());
			String password = passwordTxt.getText().toString();
			if (StringUtils.isEmpty(userid) || StringUtils.isEmpty(password)) {
				ToastUtils.showToastInUIQueue(this,
						R.string.login_cred_required_msg);
			} else {
				// The waiting indicator shown here is closed by both auth callbacks.
				showWaiting(R.string.loading_msg);
				AccountAuthenticator authenticator = new AccountAuthenticator();
				// The target service defaults to the app's own id but can be overridden by the SSO
				// service extra of the launching intent.
				String service = AppConfig.DEFAULT_APP_CFG.appId;
				Intent from = getIntent();
				Bundle extras = from.getExtras();
				if (extras != null
						&& extras
								.containsKey(AccountAuthenticator.Constants.SSO_KEY_SERVICE)) {
					service = extras
							.getString(AccountAuthenticator.Constants.SSO_KEY_SERVICE);
				}
				// 切换账户的时候清除所有cookie
				if ( AccountHolder.account==null
						|| AccountHolder.account.userid == null
						|| !AccountHolder.account.userid.equals(userid)) {
					// When the userid differs from the held account, a new interceptor with an
					// empty cookie store is registered for each configured app, so the previous
					// user's session cookies are not sent.
					Collection<AppConfig> cfgs = AppConfig.CFGS.values();
					for (AppConfig cfg : cfgs) {
						HttpClientFactory.CommonHttpRequestInterceptor interceptor = new HttpClientFactory.CommonHttpRequestInterceptor(
								new BasicCookieStore(),
								new DefaultJSessionIDPersistence());
						HttpRequestFactory.registerRequestInterceptor(
								cfg.appId, interceptor);
					}
				}
				// This activity is the callback, so the result comes back through onAuthSuccess or
				// onAuthFail.
				authenticator.doAuth(userid, password, this, service);
			}
		}
	}

	@Override
	public void onAuthSuccess(Account account, String scope) {
		closeWaiting();
		// The password is read back from the form rather than from the account; when remember is
		// unchecked, null is saved for this userid.
		CheckBox cb = (CheckBox) findViewById(R.id.login_form_remember);
		TextView passwordTxt = (TextView) findViewById(R.id.login_form_password);
		String password = passwordTxt.getText().toString();
		if (cb.isChecked()) {
			AccountAuthenticator.savePassword(this, account.userid, password);
		} else {
			AccountAuthenticator.savePassword(this, account.userid, null);
		}
		// The account is made globally available through AccountHolder before returning RESULT_OK
		// with the launching intent to the caller.
		AccountHolder.account=account;
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}

	@Override
	public void onAuthFail(int errCode, String scope) {
		closeWaiting();
		// Only ERR_NO_NET gets the network message; every other error code is reported as bad
		// credentials.
		ToastUtils
				.showToastInUIQueue(
						this,
						errCode == AccountAuthenticator.ERR_NO_NET ? R.string.none_network_msg
								: R.string.login_cred_err_msg);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Backing out reports RESULT_CANCELED with the launching intent so the caller can tell
		// that no login happened.
		setResult(Activity.RESULT_CANCELED, getIntent());
		finish();
	}
}
