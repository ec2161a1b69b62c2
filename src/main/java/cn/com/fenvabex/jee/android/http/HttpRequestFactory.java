/*
 * Runs HTTP GET and POST requests through Apache HttpClient and keeps response bodies as local
 * files, one file per hashed URL under a directory chosen by scope and a subdirectory chosen by
 * the current account. A request comes from requestWithUrl or requestNoCacheWithUrl, may be given
 * post data, and is then run by syncRequest or asyncRequest. Its read-cache policy decides whether
 * a cached file is returned before the network is tried and whether the file serves as a fallback
 * when the request fails. Static maps keyed by scope hold auth listeners, request interceptors and
 * cache directory names, and every request reads them. Results come back either as a returned
 * InputStream or through listener callbacks, and async runs go through one shared fixed-size
 * thread pool.
 */
package cn.com.fenvabex.jee.android.http;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import cn.com.fenvabex.jee.android.R;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.util.FileUtils;
import cn.com.fenvabex.jee.android.util.MD5Utils;
import cn.com.fenvabex.jee.android.util.NetworkUtils;
import cn.com.fenvabex.jee.android.util.StringUtils;
import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class HttpRequestFactory {

	public interface HttpRequestProgressListener {
		void onProgress(int total, int finish);

		void onComplete();
	}

	private static int DEFAULT_THREAD_POOL_SIZE = 10;
	private static String DEFAULT_CACHE_DIR = "jee_http_cache";

	/**
	 * Fixed pool of DEFAULT_THREAD_POOL_SIZE (10) threads shared by every asyncRequest call; tasks
	 * beyond ten running ones wait in the pool's queue.
	 */
	public static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(DEFAULT_THREAD_POOL_SIZE);

	/**
	 * Only onRequestSuccess must be implemented. For requests run by asyncRequest, every callback
	 * runs on a pool thread, not on the caller's thread.
	 */
	public static abstract class HttpAsyncRequestListener {

		/**
		 * called before data of request is read from network
		 * 
		 * @param request
		 */
		public void onRequestFromNetwork(HttpRequest request) {

		}

		/**
		 * called when request completes successfully
		 * 
		 * @param is
		 *            response data
		 * @param request
		 *            related request
		 * @param isCached
		 *            whether the data is loaded from cache
		 */
		public abstract void onRequestSuccess(InputStream is, HttpRequest request, boolean isCached);

		/**
		 * called when request failed
		 * 
		 * @param errCode
		 *            error reason
		 * @param response
		 *            response if existed
		 * @param request
		 *            related request
		 */
		public void onRequestFail(int errCode, HttpResponse response, HttpRequest request) {
			// errCode is used directly as a string resource id; in the request methods shown it is
			// always R.string.network_err or R.string.none_network_msg.
			if (request.context != null) {
				// if errCode is the id of a string resource, show a tip message
				ToastUtils.showToastInUIQueue(request.context, errCode);
			}
		}
	}

	public static class HttpRequest {

		private static final String TAG = "HttpRequest";

		/**
		 * RCP_ALWAYS returns any existing cache file before the network is tried. RCP_LIVE_FAIL
		 * reads the cache only after a failed network attempt. RCP_NOT_EXPIRED reads it beforehand
		 * only while the file is younger than cacheExpiredDuration.
		 */
		public static final int RCP_ALWAYS = 1;
		public static final int RCP_LIVE_FAIL = 2;
		public static final int RCP_NOT_EXPIRED = 3;

		/**
		 * userid is overwritten with the account user id each time a request runs, and it selects
		 * the per-user cache subdirectory.
		 */
		public String url, requestId, scope, clazzName, userid;
		public Context context;
		/**
		 * Held weakly, so attaching an object to a request does not keep that object alive.
		 */
		private WeakReference<?> holder;
		private Future<?> future = null;
		/**
		 * Checked by the async task before it starts and again after the HTTP call returns.
		 * Nothing resets it, so once a request is cancelled its later async runs end without
		 * callbacks.
		 */
		private final AtomicBoolean mCancelled = new AtomicBoolean(false);
		/**
		 * Turned on by the first File value and never turned off, so from then on the POST body is
		 * multipart even if no File is left.
		 */
		private boolean isMultipart = false;
		public Map<String, Object> postData;
		public boolean cachedToLocal = true;
		public int readCachePolicy = RCP_ALWAYS;
		/**
		 * 60 * 60 * 1000 ms = 3,600,000 ms, one hour; it is used only under RCP_NOT_EXPIRED.
		 */
		public int cacheExpiredDuration = 60 * 60 * 1000;
		/**
		 * Replaced by createHttpClient before each network call.
		 */
		public HttpClient httpClient = null;
		public HttpAsyncRequestListener listener = null;
		public boolean async = false, post = false;

		public void putHolder(Object obj) {
			holder = new WeakReference<Object>(obj);
		}

		public Object getHolder() {
			return holder != null ? holder.get() : null;
		}

		/**
		 * Null values are dropped. A File value becomes a file part, a Collection becomes one
		 * field per element, and any other value is sent as its toString().
		 */
		public void setPostData(String key, Object val) {
			if (val != null) {
				if (postData == null)
					postData = new HashMap<String, Object>();
				if (val instanceof File)
					isMultipart = true;
				postData.put(key, val);
			}
		}

		/**
		 * Reruns the request with the last post flag and the stored listener; passing null keeps
		 * that listener. Without a listener nothing happens.
		 */
		public void reSendAsyncRequest() {
			Log.d(TAG, "reRequest async: " + async);
			if (listener != null)
				if (async)
					asyncRequest(post, null);
				else
					syncRequest(post, null);
		}

		/**
		 * Sets the flag, then cancels the pool task; true lets the pool interrupt it if it is
		 * already running.
		 */
		public void cancel() {
			if (!mCancelled.get())
				mCancelled.set(true);
			if (future != null) {
				try {
					future.cancel(true);
				} catch (Exception ex) {
				}
			}
		}

		/**
		 * Returns a stream or null, and the caller must close it. A 200 gives the body, written to
		 * the cache first when cachedToLocal is set. A 304, or any other status under
		 * RCP_LIVE_FAIL, gives the cache file. A 401 taken by an auth listener, an exception, or a
		 * blank or "null" url gives null.
		 */
		public InputStream syncRequest(boolean post) {

			Log.d(TAG, "syncReuqest:" + url);
			async = false;
			this.post = post;
			InputStream is = null;
			userid = AccountHolder.getAccountUserId();

			if (!StringUtils.isEmpty(url) && !url.equals("null")) {

				if (readCachePolicy == RCP_ALWAYS) {
					is = readFromCache();
					if (is != null)
						return is;
				} else if (readCachePolicy == RCP_NOT_EXPIRED) {
					File cf = getCacheFile();
					// Example: with the default 3,600,000 ms, a file modified 30 minutes ago
					// (1,800,000 ms) is served from the cache; one modified two hours ago sends
					// the request to the network.
					if (cf != null && System.currentTimeMillis() - cf.lastModified() < cacheExpiredDuration) {
						is = readFromCache();
						if (is != null)
							return is;
					}
				}

				// state 0 means no network is available
				boolean disable = NetworkUtils.checkNetworkState(context) == 0;

				// When offline, the cache is read under every policy, including RCP_LIVE_FAIL and
				// an expired RCP_NOT_EXPIRED file.
				if (disable) {
					is = readFromCache();
					if (is != null)
						return is;
				} else {

					HttpResponse response = null;

					try {

						createHttpClient();
						response = requestHttp(post);

						if (response != null) {
							int reType = checkHttpStatus(response);

							if (reType == 1) {
								return readFromResponse(response);
							} else if (reType == 2 || (reType == -1 && readCachePolicy == RCP_LIVE_FAIL))
								return readFromCache();

						}

					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);
					}
				}
			}

			return is;
		}

		/**
		 * Same decision path as the stream-returning overload, but it reports through callbacks.
		 * It does nothing when no listener is passed or stored, or when url is blank or "null".
		 */
		public void syncRequest(boolean post, HttpAsyncRequestListener l) {

			Log.d(TAG, "syncReuqest:" + url);

			if (l != null)
				listener = l;
			async = false;
			this.post = post;
			InputStream is = null;
			userid = AccountHolder.getAccountUserId();

			if (!StringUtils.isEmpty(url) && !url.equals("null") && listener != null) {

				if (readCachePolicy == RCP_ALWAYS) {
					is = readFromCache();
					if (is != null) {
						listener.onRequestSuccess(is, this, true);
						return;
					}
				} else if (readCachePolicy == RCP_NOT_EXPIRED) {
					File cf = getCacheFile();
					if (cf != null && System.currentTimeMillis() - cf.lastModified() < cacheExpiredDuration) {
						is = readFromCache();
						if (is != null) {
							listener.onRequestSuccess(is, this, true);
							return;
						}
					}
				}

				// state 0 means no network is available
				boolean disable = NetworkUtils.checkNetworkState(context) == 0;

				if (disable) {

					is = readFromCache();
					if (is != null)
						listener.onRequestSuccess(is, this, true);
					else
						listener.onRequestFail(R.string.none_network_msg, null, this);
				} else {

					HttpResponse response = null;

					try {
						listener.onRequestFromNetwork(this);

						createHttpClient();
						response = requestHttp(post);

						if (response != null) {
							int reType = checkHttpStatus(response);

							if (reType == 1) {

								is = readFromResponse(response);
								if (is != null) {
									listener.onRequestSuccess(is, this, false);
									return;
								}

							} else if (reType == 2 || (reType == -1 && readCachePolicy == RCP_LIVE_FAIL)) {

								is = readFromCache();

								if (is != null) {
									listener.onRequestSuccess(is, this, true);
									return;
								}
							} else if (reType == 0)
								return;

						}

						// Reached for a null response, a 200 whose body stream is null, a 304 with
						// no cache file, or an unhandled status without an RCP_LIVE_FAIL cache
						// hit.
						listener.onRequestFail(R.string.network_err, response, this);

					} catch (Exception ex) {
						Log.e(TAG, ex.getMessage(), ex);

						// Any exception, including one thrown while reading the body, falls back
						// to the cache under RCP_LIVE_FAIL only.
						if (readCachePolicy == RCP_LIVE_FAIL) {

							is = readFromCache();

							if (is != null) {
								listener.onRequestSuccess(is, this, true);
								return;
							}
						}

						listener.onRequestFail(R.string.network_err, response, this);
					}

				}
			}

		}

		/**
		 * Stores the Future so cancel() can stop the task. The checks for url and listener happen
		 * on the caller's thread; the cache and network work happens on a pool thread.
		 */
		public void asyncRequest(boolean post, HttpAsyncRequestListener l) {

			Log.d(TAG, "asyncReuqest:" + url);

			if (l != null)
				listener = l;
			async = true;
			this.post = post;
			userid = AccountHolder.getAccountUserId();

			if (!StringUtils.isEmpty(url) && !url.equals("null") && listener != null) {
				future = executor.submit(new Runnable() {

					@Override
					public void run() {
						// A request cancelled before its task starts gets no callback at all.
						if (!mCancelled.get()) {
							InputStream is = null;
							if (readCachePolicy == RCP_ALWAYS) {
								is = readFromCache();
								if (is != null) {
									listener.onRequestSuccess(is, HttpRequest.this, true);
									return;
								}
							} else if (readCachePolicy == RCP_NOT_EXPIRED) {
								File cf = getCacheFile();
								if (cf != null && System.currentTimeMillis() - cf.lastModified() < cacheExpiredDuration) {
									is = readFromCache();
									if (is != null) {
										listener.onRequestSuccess(is, HttpRequest.this, true);
										return;
									}
								}
							}

							// state 0 means no network is available
							boolean disable = NetworkUtils.checkNetworkState(context) == 0;

							if (disable) {
								is = readFromCache();
								if (is != null)
									listener.onRequestSuccess(is, HttpRequest.this, true);
								else
									listener.onRequestFail(R.string.none_network_msg, null, HttpRequest.this);
							} else {

								listener.onRequestFromNetwork(HttpRequest.this);

								createHttpClient();

								HttpResponse response = null;
								try {
									response = requestHttp(post);

									// A cancel that arrives while the HTTP call is running also
									// ends the task silently, with no callback.
									if (!mCancelled.get()) {

										if (response != null) {
											int reType = checkHttpStatus(response);

											if (reType == 1) {
												is = readFromResponse(response);
												if (is != null) {
													listener.onRequestSuccess(is, HttpRequest.this, false);
													return;
												}
											} else if (reType == 2 || (reType == -1 && readCachePolicy == RCP_LIVE_FAIL)) {
												is = readFromCache();
												if (is != null) {
													listener.onRequestSuccess(is, HttpRequest.this, true);
													return;
												}
											} else if (reType == 0)
												return;
										}
										listener.onRequestFail(R.string.network_err, response, HttpRequest.this);
									}

								} catch (ClientProtocolException e) {
									listener.onRequestFail(R.string.network_err, response, HttpRequest.this);
								} catch (IOException e) {

									if (readCachePolicy == RCP_LIVE_FAIL) {
										is = readFromCache();
										if (is != null) {
											listener.onRequestSuccess(is, HttpRequest.this, true);
											return;
										}
									}

									listener.onRequestFail(R.string.network_err, response, HttpRequest.this);
								}
							}
						}
					}
				});
			}

		}

		/**
		 * When cachedToLocal is set, the body is copied once into the cache file and the returned
		 * stream is opened on that file. If the copy fails, the file is deleted and readFromCache
		 * returns null. Otherwise the raw entity stream is returned uncached.
		 */
		private InputStream readFromResponse(HttpResponse response) throws IOException {
			InputStream is;
			if (cachedToLocal) {

				String cachePath = DEFAULT_CACHE_DIR;
				if (scope != null && cacheDirectories != null && cacheDirectories.containsKey(scope))
					cachePath = cacheDirectories.get(scope);

				// getDir with MODE_PRIVATE returns the directory under the app's private storage
				// and creates it if it is missing.
				File cachedir = context.getDir(cachePath, Context.MODE_PRIVATE);

				if (!StringUtils.isEmpty(userid))
					cachedir = new File(cachedir, MD5Utils.encodeMD5String(userid));

				if (!cachedir.exists())
					cachedir.mkdirs();

				// The file name is the MD5 of the full url, query string included, so the same
				// path with different parameters gets separate cache files.
				String fileName = MD5Utils.encodeMD5String(url);
				File file = new File(cachedir, fileName);

				// The old file is removed before rewriting, and a copy that fails partway is
				// removed too, so no stale or cut-off data stays under this key.
				if (file.exists())
					file.delete();

				// cache
				BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				if (!FileUtils.copy(bis, bos))
					file.delete();

				is = readFromCache();
			} else
				is = response.getEntity().getContent();
			return is;
		}

		/**
		 * Maps the status to the code the request paths branch on: 1 for 200 (read the body), 2
		 * for 304 (serve the cached copy), 0 for a 401 that an auth listener registered for this
		 * scope took, and -1 for anything else (a 401 with no such listener too). For 0 the callers
		 * return without any callback, because that listener has already been handed the request.
		 */
		private int checkHttpStatus(HttpResponse response) {

			int status = response.getStatusLine().getStatusCode();

			switch (status) {

			case HttpStatus.SC_OK:
				return 1;

			case HttpStatus.SC_NOT_MODIFIED:
				return 2;

			case HttpStatus.SC_UNAUTHORIZED:

				Log.d(TAG, "required auth.");
				if (requiredAuthListeners != null && requiredAuthListeners.containsKey(scope)) {

					HttpRequiredAuthListener l = requiredAuthListeners.get(scope);
					Log.d(TAG, "required auth listener:" + l.getClass().getName());
					// The listener runs synchronously here, on whichever thread is making the
					// request, before the caller sees code 0.
					l.onRequiredAuth(this);
					return 0;
				}

				return -1;
			default:
				return -1;
			}

		}

		/**
		 * A fresh BasicHttpContext is created only when this scope has a registered interceptor;
		 * otherwise a null context is passed to execute. GET ignores postData. A POST with empty
		 * postData is sent with no entity.
		 */
		private HttpResponse requestHttp(boolean post) throws ClientProtocolException, IOException {
			HttpResponse response;

			HttpContext ctx = null;

			if (requestInterceptors != null && requestInterceptors.containsKey(scope)) {

				HttpClientFactory.CommonHttpRequestInterceptor interceptor = requestInterceptors.get(scope);
				Log.d(TAG, "found the request interceptor for scope " + scope);

				ctx = new BasicHttpContext();
				interceptor.process(httpClient, ctx, scope);

			}

			if (post) {

				HttpPost request = new HttpPost(url);

				if (postData != null && postData.size() > 0) {

					if (isMultipart) {

						// BROWSER_COMPATIBLE mode is the multipart mode the shown code selects for
						// file uploads.
						MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

						Set<String> keyset = postData.keySet();
						for (String key : keyset) {
							Object value = postData.get(key);

							if (value instanceof File) {
								multipartEntity.addPart(key, new FileBody((File) value));
							} else {

								if (value instanceof Collection<?>) {
									Collection<?> c = (Collection<?>) value;

									for (Object object : c)
										multipartEntity.addPart(key, new StringBody(object.toString()));
								} else
									multipartEntity.addPart(key, new StringBody(value.toString()));
							}
						}
						request.setEntity(multipartEntity);
					} else {

						// Example: postData {ids=[1,2], name=a} gives the fields ids=1, ids=2,
						// name=a, URL-encoded as UTF-8. Key order follows HashMap iteration, which
						// is unspecified.
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

						Set<String> keyset = postData.keySet();
						for (String key : keyset) {
							Object value = postData.get(key);
							if (value instanceof Collection<?>) {
								Collection<?> c = (Collection<?>) value;

								for (Object object : c)
									nameValuePairs.add(new BasicNameValuePair(key, object.toString()));
							} else
								nameValuePairs.add(new BasicNameValuePair(key, value.toString()));
						}

						request.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
					}
				}

				response = httpClient.execute(request, ctx);
			} else {

				HttpGet request = new HttpGet(url);

				response = httpClient.execute(request, ctx);
			}

			return response;
		}

		private void createHttpClient() {
			// A new client is built for every network call; the interceptor receives this instance
			// through the httpClient field.
			httpClient = HttpClientFactory.newInstance(context);
		}

		/**
		 * Refreshes userid before it builds the path, so it deletes the file for the account
		 * signed in now. The directory and file-name derivation matches readFromResponse,
		 * readFromCache and getCacheFile and must stay identical to them.
		 */
		public void removeFromCache() {
			String cachePath = DEFAULT_CACHE_DIR;
			if (scope != null && cacheDirectories != null && cacheDirectories.containsKey(scope))
				cachePath = cacheDirectories.get(scope);

			userid = AccountHolder.getAccountUserId();

			File cachedir = context.getDir(cachePath, Context.MODE_PRIVATE);

			if (!StringUtils.isEmpty(userid))
				cachedir = new File(cachedir, MD5Utils.encodeMD5String(userid));

			String fileName = MD5Utils.encodeMD5String(url);
			File file = new File(cachedir, fileName);

			if (file.exists()) {
				file.delete();
			}
		}

		/**
		 * Uses userid as last set by a request method, without refreshing it. Returns null when
		 * the file is absent or cannot be opened.
		 */
		public InputStream readFromCache() {
			String cachePath = DEFAULT_CACHE_DIR;
			if (scope != null && cacheDirectories != null && cacheDirectories.containsKey(scope))
				cachePath = cacheDirectories.get(scope);

			File cachedir = context.getDir(cachePath, Context.MODE_PRIVATE);

			if (!StringUtils.isEmpty(userid))
				cachedir = new File(cachedir, MD5Utils.encodeMD5String(userid));

			String fileName = MD5Utils.encodeMD5String(url);
			File file = new File(cachedir, fileName);

			if (file.exists()) {
				try {
					return new FileInputStream(file);
				} catch (FileNotFoundException e) {
				}
			}
			return null;
		}

		/**
		 * Returns null when no cache file exists. The request methods use the returned file's
		 * lastModified for the RCP_NOT_EXPIRED age check.
		 */
		public File getCacheFile() {

			String cachePath = DEFAULT_CACHE_DIR;
			if (scope != null && cacheDirectories != null && cacheDirectories.containsKey(scope))
				cachePath = cacheDirectories.get(scope);

			File cachedir = context.getDir(cachePath, Context.MODE_PRIVATE);

			if (!StringUtils.isEmpty(userid))
				cachedir = new File(cachedir, MD5Utils.encodeMD5String(userid));

			String fileName = MD5Utils.encodeMD5String(url);
			File file = new File(cachedir, fileName);

			if (!file.exists())
				file = null;

			return file;
		}
	}

	public interface HttpRequiredAuthListener {
		void onRequiredAuth(HttpRequest request);
	}

	/**
	 * Created on the first registration; checkHttpStatus looks a 401 up here by the request's
	 * scope.
	 */
	private static Map<String, HttpRequiredAuthListener> requiredAuthListeners = null;

	/**
	 * A second registration for the same scope replaces the first.
	 */
	public static void registerRequiredAuthListener(String scope, HttpRequiredAuthListener listener) {

		if (requiredAuthListeners == null)
			requiredAuthListeners = new HashMap<String, HttpRequiredAuthListener>();

		requiredAuthListeners.put(scope, listener);
	}

	public static boolean hasRequiredAuthListener(String scope) {
		return requiredAuthListeners == null ? false : requiredAuthListeners.containsKey(scope);
	}

	private static Map<String, HttpClientFactory.CommonHttpRequestInterceptor> requestInterceptors = null;

	/**
	 * The old interceptor for the scope is removed first, and its persistence is given a null
	 * JSESSIONID for that scope. Only then is the new interceptor's persistence asked to restore a
	 * saved id.
	 */
	public static void registerRequestInterceptor(String scope, HttpClientFactory.CommonHttpRequestInterceptor interceptor) {

		if (requestInterceptors == null)
			requestInterceptors = new HashMap<String, HttpClientFactory.CommonHttpRequestInterceptor>();

		removeRequestInterceptor(scope);

		requestInterceptors.put(scope, interceptor);

		// restore the persisted JSESSIONID into the cookie store
		CookieStore cookieStore = interceptor.cookieStore;
		HttpClientFactory.JSessionIDPersistence jSessionIdPersistence = interceptor.jSessionIdPersistence;
		if (cookieStore != null && jSessionIdPersistence != null) {
			String jsid = jSessionIdPersistence.restoreJSESSIONID(scope);
			if (jsid != null) {
				BasicClientCookie cookie = new BasicClientCookie(HttpClientFactory.CommonHttpRequestInterceptor.JSESSIONID_KEY, jsid);
				cookie.setDomain(Uri.parse(scope).getHost());
				cookie.setPath("/");
				cookieStore.addCookie(cookie);
			}
		}
	}

	/**
	 * Clears the persisted JSESSIONID for the scope before dropping the interceptor; an unknown
	 * scope is ignored.
	 */
	public static void removeRequestInterceptor(String scope) {
		if (requestInterceptors != null && requestInterceptors.containsKey(scope)) {
			HttpClientFactory.CommonHttpRequestInterceptor interceptor = requestInterceptors.get(scope);
			if (interceptor.jSessionIdPersistence != null)
				interceptor.jSessionIdPersistence.saveJSESSIONID(null, scope);
			requestInterceptors.remove(scope);
		}
	}

	public static HttpClientFactory.CommonHttpRequestInterceptor getRequestInterceptor(String scope) {
		return requestInterceptors == null ? null : requestInterceptors.get(scope);
	}

	public static boolean hasRequestInterceptor(String scope) {
		return requestInterceptors == null ? false : requestInterceptors.containsKey(scope);
	}

	private static Map<String, String> cacheDirectories = null;

	/**
	 * The name is passed to Context.getDir, so it names a private app directory and not a path.
	 */
	public static void registerCacheDirectory(String scope, String directory) {
		if (cacheDirectories == null)
			cacheDirectories = new HashMap<String, String>();

		cacheDirectories.put(scope, directory);
	}

	public static HttpRequest requestWithUrl(String url, String scope, String requestId, Context ctx) {
		HttpRequest r = new HttpRequest();

		r.url = url.indexOf("?") == -1 ? url + "?" : url + "&";
		r.url += "site_preference=mobile&ct=client";
		r.scope = scope;
		r.requestId = requestId;
		r.context = ctx;

		return r;
	}

	/**
	 * Responses are returned directly and not written to disk. readCachePolicy is still
	 * RCP_ALWAYS, though, so a cache file already present for this URL and account is still
	 * returned before the network is tried.
	 */
	public static HttpRequest requestNoCacheWithUrl(String url, String scope, String requestId, Context ctx) {
		HttpRequest r = new HttpRequest();

		r.url = url.indexOf("?") == -1 ? url + "?" : url + "&";
		r.url += "site_preference=mobile&ct=client";
		r.scope = scope;
		r.requestId = requestId;
		r.context = ctx;
		r.cachedToLocal = false;

		return r;
	}
}
