/*
 * Reports whether wifi is connected right now, using the per-type network info from the
 * connectivity service.
 */
package com.auto3g.library;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class WifiUtil {

	/**
	 * true se il telefono e' connesso ora a una rete wifi
	 **/
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A device without wifi gets null info back, and that counts as not connected.
		return wifi != null && wifi.isConnected();
	}
}
