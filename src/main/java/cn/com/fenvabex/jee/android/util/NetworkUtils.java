/*
 * Classifies the active connection as one int code, checking in order: no connected network, wifi,
 * then the APN name reported in the network's extra info, with every other connected network
 * falling through to the mobile code.
 */
package cn.com.fenvabex.jee.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state: 0 none, 4 / 5 the WAP APNs that need the 10.0.0.172 / 10.0.0.200 proxy, 6 other
 * mobile networks, 7 wifi.
 */
public class NetworkUtils {

	public static int checkNetworkState(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no active network, so the method returns 0
		// instead of throwing.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return 0;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return 7;
		// The APN is lowercased so names match whatever their case; a null extra info becomes
		// empty and ends at 6.
		String apn = info.getExtraInfo() == null ? "" : info.getExtraInfo().toLowerCase();
		if (apn.equals("cmwap") || apn.equals("uniwap") || apn.equals("3gwap"))
			return 4;
		if (apn.equals("ctwap"))
			return 5;
		return 6;
	}
}
