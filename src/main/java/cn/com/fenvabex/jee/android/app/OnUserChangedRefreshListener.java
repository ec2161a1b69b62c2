/*
 * Callback run by logoutOldUser once the account switch is settled.
 */
package cn.com.fenvabex.jee.android.app;

public interface OnUserChangedRefreshListener {
	
	public void userChanged();
	
}
