/*
 * Reads the active network through ConnectivityManager to tell whether a connection may be used.
 */
package com.dalvevio.keepingquran.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChecker {

	/**
	 * True when a network is connected; with includeMobile false only Wi-Fi counts.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context, boolean includeMobile) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service and no active network both give false.
		NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
		if (network == null || !network.isConnected()) {
			return false;
		}
		// Example: connected mobile data gives true when includeMobile is true, and false
		// otherwise.
		return includeMobile || network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
