/*
 * User record parsed from the service's JSON reply after ticket validation; id defaults to -1,
 * meaning no database id.
 */
package cn.com.fenvabex.jee.android.cas;

import cn.com.fenvabex.jee.android.util.JsonUtils;

/**
 * 用户.
 */
public class Account extends JsonUtils.JeeJsonObj {

	private static final long serialVersionUID = 1L;

	/**
	 * 数据库id.
	 */
	public long id = -1;

	/**
	 * 用户id
	 */
	public String userid;

	/**
	 * 昵称
	 */
	public String nick;
}
