package cn.com.fenvabex.jee.android.util;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

/**
 * Toast服务助手
 */
public class ToastUtils {

	/**
	 * 显示Toast
	 * 
	 * @param ctx
	 *            上下文
	 * @param resId
	 *            字符串资源ID
	 */
	public static void showToast(Context ctx, int resId) {
		// resId must name a string resource in ctx's resources.
		showToast(ctx, ctx.getText(resId));
	}

	/**
	 * 显示Toast
	 * 
	 * @param ctx
	 *            上下文
	 * @param msg
	 *            字符串对象
	 */
	public static void showToast(Context ctx, CharSequence msg) {
		// The application context keeps the toast from holding on to the calling Activity.
		Context appCtx = ctx.getApplicationContext();
		Toast toast = Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * 在UI队列中显示Toast
	 * 
	 * @param ctx
	 *            上下文
	 * @param resId
	 *            字符串资源ID
	 */
	public static void showToastInUIQueue(Context ctx, int resId) {
		showToastInUIQueue(ctx, ctx.getText(resId));
	}

	/**
	 * 在UI队列中显示Toast
	 * 
	 * @param ctx
	 *            上下文
	 * @param msg
	 *            字符串对象
	 */
	public static void showToastInUIQueue(Context ctx,
			final CharSequence msg) {
		final Context appCtx = ctx.getApplicationContext();
		// Posting to the main looper lets callers on any thread show a toast, because Toast must
		// be created on the UI thread.
		Handler handler = new Handler(appCtx.getMainLooper());// 使用App UI线程消息队列
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast toast = Toast.makeText(appCtx, msg, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}
}
