package com.jaltabex.oscarsenior.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The kind of network the device is connected through.
 */
public class ConnectivityInfo {

	/**
	 * @return "none" without a connected active network, else "wifi", "ethernet" or "mobile"
	 *         (any other type). The values match the connection_* drawables.
	 */
	public static String getConnectionType(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return "wifi";
		case ConnectivityManager.TYPE_ETHERNET:
			return "ethernet";
		default:
			return "mobile";
		}
	}
}
