/*
 * Builds Apache HttpClient instances with HTTP/1.1, UTF-8, fixed timeouts, a thread-safe pooled
 * connection manager, and a proxy chosen from the current network type. The nested interceptor
 * prepares a request context: it attaches a shared cookie store and, when a persistence is set,
 * adds a JSESSIONID cookie restored for the scope if the store lacks one. JSessionIDPersistence is
 * the storage hook it calls.
 */
package cn.com.fenvabex.jee.android.http;

import android.content.Context;
import android.net.Uri;

import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;

import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpClientFactory {

	/**
	 * Milliseconds allowed to establish a connection.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Milliseconds a socket read may wait for data.
	 */
	private static final int TIMEOUT_SOCKET = 15000;

	public static HttpClient newInstance(Context context) {
		HttpParams params = new BasicHttpParams();
		configCommonClientParams(params, TIMEOUT, TIMEOUT_SOCKET);
		// A null context skips proxy setup, so requests go direct.
		if (context != null) {
			configConnProxy(context, params);
		}
		SchemeRegistry schReg = new SchemeRegistry();
		schReg.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
				params, schReg);
		return new DefaultHttpClient(conMgr,
				params);
	}
	
	// Routes through the carrier WAP gateway for network types 4 and 5
	private static void configConnProxy(Context context, HttpParams params) {
		// Types other than 4 and 5 leave no default proxy set.
		int type = NetworkUtils.checkNetworkState(context);
		switch (type) {
		case 4: {
			HttpHost proxy = new HttpHost("10.0.0.172", 80, "http");
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			break;
		}
		case 5: {
			HttpHost proxy = new HttpHost("10.0.0.200", 80, "http");
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			break;
		}
		}
	}
	
	private static void configCommonClientParams(HttpParams params, int timeout, int socketTimeout) {
		HttpProtocolParams.setVersion(params,
				HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setUseExpectContinue(params, true);
		// This is the wait, in milliseconds, for a free pooled connection, separate from the
		// connect and read timeouts.
		ConnManagerParams.setTimeout(params, 5000);
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
	}
	 
	
	/**
	 * It implements no library interface, so process runs only when called directly with the
	 * context to be used.
	 */
	public static class CommonHttpRequestInterceptor {
		public static String JSESSIONID_KEY = "JSESSIONID";
		
		public CookieStore cookieStore;
		public JSessionIDPersistence jSessionIdPersistence;

		public CommonHttpRequestInterceptor() {
		}
		public CommonHttpRequestInterceptor(CookieStore cookieStore) {
			this.cookieStore = cookieStore;
		}
		
		public CommonHttpRequestInterceptor(CookieStore cookieStore, JSessionIDPersistence jSessionIdPersistence) {
			this.cookieStore = cookieStore;
			this.jSessionIdPersistence = jSessionIdPersistence;
		}
		
		public void process(HttpClient client, HttpContext httpContext, String scope) {
			if (cookieStore != null) {
				httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
				if( jSessionIdPersistence != null ) {
					String jID = jSessionIdPersistence.restoreJSESSIONID(scope);
					List<Cookie> cookies = cookieStore.getCookies();
					// Restoring needs a non-empty saved id and a store that already holds at least
					// one cookie; an empty store gets nothing added.
					if( !StringUtils.isEmpty(jID) && cookies != null && cookies.size() > 0 ) {
						boolean found = false;
						// Any cookie named JSESSIONID blocks the restore, whatever its domain.
						for( Cookie c : cookies ) {
							if( c.getName().equals(JSESSIONID_KEY) ) found = true;
						}
						if( !found ) {
							BasicClientCookie c = new BasicClientCookie(JSESSIONID_KEY,jID);
							c.setDomain(Uri.parse(scope).getHost());
							c.setPath("/");
							cookieStore.addCookie(c);
						}
					}
				}
			}
		}
	}
	
	public interface JSessionIDPersistence {
		public String restoreJSESSIONID(String scope);
		public void saveJSESSIONID(String value, String scope);
	}
}
