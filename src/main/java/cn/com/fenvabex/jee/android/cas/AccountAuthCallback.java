/*
 * Receives the outcome of an authentication attempt, along with the service it targeted.
 */
package cn.com.fenvabex.jee.android.cas;

public interface AccountAuthCallback {

	public void onAuthSuccess(Account account, String service);

	public void onAuthFail(int errCode, String service);

}
