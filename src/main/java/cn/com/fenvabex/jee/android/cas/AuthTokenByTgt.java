/*
 * JSON reply of get_st: a service ticket issued from a stored granting ticket.
 */
package cn.com.fenvabex.jee.android.cas;

import cn.com.fenvabex.jee.android.util.JsonUtils;

public class AuthTokenByTgt extends JsonUtils.JeeJsonObj {

	private static final long serialVersionUID = 1L;

	public String service;
	public String st;

}
