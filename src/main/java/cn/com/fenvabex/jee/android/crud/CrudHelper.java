/*
 * Turns a save response map into at most one toast: the first validation error whose field the
 * caller maps to a label, otherwise the general error message. The two methods differ only in how
 * labels are supplied, as string resource ids or as ready strings. Each returns whether it showed
 * a toast.
 */
package cn.com.fenvabex.jee.android.crud;

import android.content.Context;

import cn.com.fenvabex.jee.android.util.ToastUtils;

import java.util.List;
import java.util.Map;

public class CrudHelper {
	public static boolean showSaveErrorMessage(Context ctx, Map<String, Object> result, Map<String, Integer> fields) {
		List<Map<String, Object>> errors = (List<Map<String, Object>>)result.get("validateErrors");
		if( errors != null && errors.size() > 0 ) {
			Map<String, Object> selectedError = null;
			// Errors for fields missing from the map are skipped, and the loop stops at the first
			// match, so list order decides which error the user sees.
			for( Map<String, Object> err : errors ) {
				String field = (String) err.get("field");
				if( fields.containsKey(field) ) {
					selectedError = err;
					break;
				}
			}
			
			if( selectedError != null ) {
				String field = (String) selectedError.get("field");
				String msg = (String) selectedError.get("msg");
				String label = ctx.getString(fields.get(field));
				ToastUtils.showToastInUIQueue(ctx, label + msg);
				return true;
			}
		} 
		// Also reached when errors exist but none match a known field, so the general message is
		// the fallback.
		String errMsg = (String) result.get("errMsg");
		if( errMsg != null ) {
			ToastUtils.showToastInUIQueue(ctx, errMsg);
			return true;
		} 	
		return false;
	}
	
	public static boolean showSaveErrorMessage2(Context ctx, Map<String, Object> result, Map<String, String> fields) {
		List<Map<String, Object>> errors = (List<Map<String, Object>>)result.get("validateErrors");
		if( errors != null && errors.size() > 0 ) {
			Map<String, Object> selectedError = null;
			for( Map<String, Object> err : errors ) {
				String field = (String) err.get("field");
				if( fields.containsKey(field) ) {
					selectedError = err;
					break;
				}
			}
			
			if( selectedError != null ) {
				String field = (String) selectedError.get("field");
				String msg = (String) selectedError.get("msg");
				String label = fields.get(field);
				ToastUtils.showToastInUIQueue(ctx, label + msg);
				return true;
			}
		}
		String errMsg = (String) result.get("errMsg");
		if( errMsg != null ) {
			ToastUtils.showToastInUIQueue(ctx, errMsg);
			return true;
		} 	
		return false;
	}
}
