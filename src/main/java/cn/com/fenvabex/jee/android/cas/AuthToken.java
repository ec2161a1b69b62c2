/*
 * JSON reply of get_tgt: a granting ticket plus a first service ticket.
 */
package cn.com.fenvabex.jee.android.cas;

import cn.com.fenvabex.jee.android.util.JsonUtils;

public class AuthToken extends JsonUtils.JeeJsonObj {

	private static final long serialVersionUID = 1L;

	public String tgt;
	public String st;

}
