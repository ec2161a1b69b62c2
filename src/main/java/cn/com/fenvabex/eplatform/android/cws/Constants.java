/*
 * Shared static settings and helpers for the module. The three request builders turn a relative or
 * absolute URL into an HttpRequest tied to an app id, then set its read cache policy and the
 * current user's id. The normal and no-cache builders use the default app config. The exam builder
 * uses the exam config when one exists. Two helpers convert between dp and pixels using the screen
 * density.
 */
package cn.com.fenvabex.eplatform.android.cws;

import android.content.Context;

import cn.com.fenvabex.jee.android.app.AppConfig;
import cn.com.fenvabex.jee.android.cas.AccountHolder;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory;
import cn.com.fenvabex.jee.android.http.HttpRequestFactory.HttpRequest;
import cn.com.fenvabex.jee.android.util.StringUtils;

public class Constants {

	public static int moduleFlag = 0;

	public static float LEARN_PERCENTAGE = (float) (0.7);

	/**
	 * 默认 http 请求的缓存策略
	 */
	public static int REQ_CACHE_POLICY = HttpRequest.RCP_ALWAYS;
	
	/**
	 * 获取考试服务的配置，未配置时返回 null
	 * @param ctx
	 * @return
	 */
	public static AppConfig getExamCfg(Context ctx) {
		return AppConfig.CFGS.get(ctx.getString(R.string.cfgs_exam_app_id));
	}

	/**
	 * 获取默认的http请求
	 * @param ctx
	 * @return
	 */
	public static HttpRequest createHttpRequest(Context ctx, String url,
			String tag) {
		// A URL that is not an http URL is appended directly to appBaseUrl with no separator
		// added, so "list" becomes appBaseUrl + "list".
		HttpRequest req = HttpRequestFactory.requestWithUrl(
				StringUtils.isHttpUrl(url) ? url : AppConfig.DEFAULT_APP_CFG.appBaseUrl
						+ url, AppConfig.DEFAULT_APP_CFG.appId, tag, ctx);
		req.readCachePolicy = REQ_CACHE_POLICY;
		// The user id is null when no account is logged in.
		req.userid = AccountHolder.account != null ? AccountHolder.account.userid
				: null;
		return req;
	}

	/**
	 * 获取一个不进行缓存的http请求
	 * @param ctx
	 * @param url
	 * @param tag
	 * @return
	 */
	public static HttpRequest createNoCacheHttpRequest(Context ctx, String url,
			String tag) {
		// Differs from createHttpRequest only in the factory method it calls; the read cache
		// policy is still REQ_CACHE_POLICY.
		HttpRequest req = HttpRequestFactory.requestNoCacheWithUrl(StringUtils
				.isHttpUrl(url) ? url : AppConfig.DEFAULT_APP_CFG.appBaseUrl
				+ url, AppConfig.DEFAULT_APP_CFG.appId, tag, ctx);
		req.readCachePolicy = REQ_CACHE_POLICY;
		req.userid = AccountHolder.account != null ? AccountHolder.account.userid
				: null;
		return req;
	}
	
	/**
	 * 获取一个用于考试请求的http请求
	 * @param ctx
	 * @return
	 */
	public static HttpRequest createExamHttpRequest(Context ctx, String url,
			String tag) {
		AppConfig appConfig = getExamCfg(ctx);
		// Without an exam config, the URL and app id come from the default config.
		if (appConfig == null)
			appConfig = AppConfig.DEFAULT_APP_CFG;
		HttpRequest req = HttpRequestFactory.requestWithUrl(
				StringUtils.isHttpUrl(url) ? url : appConfig.appBaseUrl
						+ url, appConfig.appId, tag, ctx);
		// Exam requests always use RCP_LIVE_FAIL and ignore REQ_CACHE_POLICY.
		req.readCachePolicy = HttpRequest.RCP_LIVE_FAIL;
		req.userid = AccountHolder.account != null ? AccountHolder.account.userid
				: null;
		return req;
	}
	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds non-negative results: 3dp at density 1.5 gives 4.5 +
		// 0.5 = 5.0, so 5px.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从px(像素)的单位 转成为 dp
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// 100px at density 1.5 gives 66.67 + 0.5 = 67.17, so 67dp.
		return (int) (pxValue / scale + 0.5f);
	}

}
