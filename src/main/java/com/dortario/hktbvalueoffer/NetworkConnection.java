/*
 * Reduces connectivity to one test: the device counts as online only if there is an active network
 * and that network reports connected. A network that is still connecting, or no network at all,
 * gives false.
 */
package com.dortario.hktbvalueoffer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network. Screens check it in onCreate to choose
 * between the server and the local cache.
 */
public class NetworkConnection {
	/**
	 * Kept so that every call queries the connectivity service afresh; no result is cached.
	 */
	private Context _context;

	public NetworkConnection(Context context){
		this._context = context;
	}

	public boolean isConnectingToInternet(){
		ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service is treated the same as being offline.
		if (connectivity != null) {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				return true;
			}
		}
		return false;
	}
}
