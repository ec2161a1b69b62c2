/*
 * One list row: its id and the column name-value pairs searched by CrudListResult lookups.
 */
package cn.com.fenvabex.jee.android.crud;

import java.io.Serializable;
import java.util.List;

public class CrudListRowResult implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public List<NameValueBean> columns;
}
