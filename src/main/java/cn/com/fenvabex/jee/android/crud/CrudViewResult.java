/*
 * Holds one record's detail response as an id and labeled fields, read from a JSON stream and
 * searchable by field name.
 */
package cn.com.fenvabex.jee.android.crud;

import cn.com.fenvabex.jee.android.util.JsonUtils;

import java.io.InputStream;
import java.util.List;

public class CrudViewResult extends JsonUtils.JeeJsonObj {
	private static final long serialVersionUID = 1L;

	public String id;
	public List<NameValueLabelBean> fields;
	
	public NameValueLabelBean getField(String name) {
		if( fields != null ) {
			for( NameValueLabelBean field : fields ) {
				// Because equals is called on the argument, a field with a null name never
				// matches; a missing field gives null.
				if( name.equals(field.name) ) {
					return field; 
				}
			}
		}
		return null;
	}
	
	public static CrudViewResult getCrudViewResultFromStream(InputStream in) {
		if( in != null ) {
			return JsonUtils.parseObject(CrudViewResult.class, in, true);
		}
		return null;
	}
}
