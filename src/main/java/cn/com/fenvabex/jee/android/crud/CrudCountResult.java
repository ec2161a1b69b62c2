/*
 * Holds a count parsed from a JSON response stream; the static reader returns null for a null
 * stream instead of parsing.
 */
package cn.com.fenvabex.jee.android.crud;

import cn.com.fenvabex.jee.android.util.JsonUtils;

import java.io.InputStream;

public class CrudCountResult extends JsonUtils.JeeJsonObj {
	private static final long serialVersionUID = 1L;

	public int count;
	
	public static CrudCountResult getCrudCountResultFromStream(InputStream in) {
		if( in != null ) {
			return JsonUtils.parseObject(CrudCountResult.class, in, false);
		}
		return null;
	}
}
