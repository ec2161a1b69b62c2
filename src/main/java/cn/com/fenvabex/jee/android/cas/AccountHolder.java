/*
 * Static slot for the logged-in account; getters return "" or -1 while it is null.
 */
package cn.com.fenvabex.jee.android.cas;

/**
 * 玩家.
 *
 *
 */
public class AccountHolder {

	/**
	 * 当前用户信息(登录后统一通过该字段来获取玩家).
	 */
	public static Account account;

	public static String getAccountUserId() {
		return account != null ? account.userid : "";
	}

	public static long getAccountId() {
		return account != null ? account.id : -1;
	}
}
