/*
 * Callback that a fragment registers so its activity can ask it to refresh.
 */
package cn.com.fenvabex.jee.android.app;

public interface OnFragmentActivityRefreshListener {
	
	public void refresh();
	
}
