/*
 * Sets up a WebView with JavaScript, plugins and zoom turned on. Every link it follows stays
 * inside the view, and a bar tracks load progress until it reaches 100.
 */
package cn.com.fenvabex.eplatform.android.cws.activity;

import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.com.fenvabex.eplatform.android.cws.R;
import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

/**
 * Shows a type 4 courseware: the page of the extra "html.url" in a WebView. A relative URL is taken
 * from the default app's base URL; a missing one (or the text "null") shows a toast and finishes.
 */
public class ViewOtherTypeCousewareActivity extends CWSBaseActivity {

	private WebView webView;

	private ProgressBar progressBar;

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_other_type_courseware);
	}

	@Override
	protected void findView() {
		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
	}

	@Override
	protected void initView() {
		// The up arrow enabled here is handled in onOptionsItemSelected.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		String name = getIntent().getStringExtra("courseware_name");
		if (name != null)
			setTitle(name);

		webView.getSettings().setPluginState(PluginState.ON);
		webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		// The URL is loaded here and true is returned, so followed links stay in this WebView and
		// are not passed to another app.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				progressBar.setProgress(newProgress);
				// The bar hides once progress reaches 100 and shows again when a new page starts
				// loading.
				progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
			}
		});

		String url = getIntent().getStringExtra("html.url");
		if (StringUtils.isEmpty(url) || "null".equals(url)) {
			ToastUtils.showToast(this, R.string.none_label);
			finish();
			return;
		}
		// No separator is added, so a relative url is appended to appBaseUrl exactly as given.
		webView.loadUrl(StringUtils.isHttpUrl(url) ? url
				: AppConfig.DEFAULT_APP_CFG.appBaseUrl + url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen, and the base still receives the item.
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
}
