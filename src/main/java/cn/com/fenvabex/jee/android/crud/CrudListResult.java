/*
 * Holds a list response, a count plus rows of named columns, and offers lookup of one column by
 * name within a row.
 */
package cn.com.fenvabex.jee.android.crud;

import cn.com.fenvabex.jee.android.util.JsonUtils;

import java.io.InputStream;
import java.util.List;

public class CrudListResult extends JsonUtils.JeeJsonObj {
	private static final long serialVersionUID = 1L;

	public int count;
	public List<CrudListRowResult> body;
	
	
	public static NameValueBean getField(List<CrudListRowResult> body,  int idx, String fieldName) {
		// An index past the end yields null instead of throwing; for example, idx 2 on a two-row
		// body returns null.
		if( body != null && idx < body.size() ) {
			CrudListRowResult row = body.get(idx);
			return getField(row, fieldName);
		}
		return null;
	}

	public static NameValueBean getField(CrudListRowResult row, String fieldName) {
		List<NameValueBean> columns = row.columns;
		if( columns != null && columns.size() > 0 ) {
			// A linear scan returns the first column with that name, so duplicate names resolve to
			// the earliest.
			for( NameValueBean bean : columns ) {
				if( bean.name.equals(fieldName) ) {
					return bean;
				}
			}
		}

		return null;
	}

	public static CrudListResult getCrudListResultFromStream(InputStream in) {
		if( in != null ) {
			return JsonUtils.parseObject(CrudListResult.class, in, true);
		}
		return null;
	}
}
