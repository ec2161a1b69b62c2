/*
 * Adds a display label to a name-value pair, as used by CrudViewResult fields.
 */
package cn.com.fenvabex.jee.android.crud;

public class NameValueLabelBean extends NameValueBean {
	private static final long serialVersionUID = 1L;

	public String label;
}
