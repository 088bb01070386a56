package com.miterix.api.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class IaNetwork {

	/**
	* returns the current network.
	* "cell" if connected over a mobile network,
	* "wifi" if connected over wifi,
	* "offline" if there is no active network or it is disconnected,
	* "unknown" otherwise
	*
	*/
	protected static String getNetwork(Context context) {
			String networkType = "unknown";
			try {
					ConnectivityManager mConnectivityManager = (ConnectivityManager) context
						.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();

					if (ni == null)
							networkType = "offline";
					else {
							switch (ni.getState()) {
							case DISCONNECTED:
									networkType = "offline";
									break;
							case UNKNOWN:
									networkType = "unknown";
									break;
							default:
									int type = ni.getType();
									if (type == ConnectivityManager.TYPE_MOBILE)
											networkType = "cell";
									else if (type == ConnectivityManager.TYPE_WIFI)
											networkType = "wifi";
									break;
							}
					}
			} catch (Exception e) {
			}
			return networkType;
	}
}
