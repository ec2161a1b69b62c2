package cn.com.fenvabex.eplatform.android.cws.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import cn.com.fenvabex.eplatform.android.cws.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewOtherTypeCousewareActivityTest {

	private ViewOtherTypeCousewareActivity open(String url) {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), ViewOtherTypeCousewareActivity.class);
		it.putExtra("courseware_name", "Page: Emergency numbers");
		it.putExtra("html.url", url);
		return Robolectric.buildActivity(ViewOtherTypeCousewareActivity.class, it).setup().get();
	}

	@Test
	public void relativeUrlLoadsFromAppBaseAndAnAbsoluteOneAsItIs() {
		ViewOtherTypeCousewareActivity a = open("content/cw4/index.html");
		WebView webView = (WebView) a.findViewById(R.id.webview);
		assertEquals("http://127.0.0.1:18080/ep/content/cw4/index.html", shadowOf(webView).getLastLoadedUrl());
		webView = (WebView) open("https://localhost/p.html").findViewById(R.id.webview);
		assertEquals("https://localhost/p.html", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void missingUrlFinishes() {
		// The extra here is the string null, not a Java null, and it still counts as missing.
		assertTrue(open("null").isFinishing());
	}
}
