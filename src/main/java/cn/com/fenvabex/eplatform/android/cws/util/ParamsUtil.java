/*
 * Converts a dp value to pixels for the given context by delegating to Constants.dip2px.
 */
package cn.com.fenvabex.eplatform.android.cws.util;

import android.content.Context;

import cn.com.fenvabex.eplatform.android.cws.Constants;

public class ParamsUtil {

	public static int dpToPx(Context context, int dp) {
		return Constants.dip2px(context, dp);
	}
}
