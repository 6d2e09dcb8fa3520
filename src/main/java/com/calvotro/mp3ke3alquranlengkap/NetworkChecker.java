package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network, as ConnectivityManager sees it. The audio
 * cache hands it the application context when it is created.
 */
final class NetworkChecker {

	private static Context context;

	private NetworkChecker() { }

	static void init(final Context context) {
		NetworkChecker.context = context.getApplicationContext();
	}

	@SuppressWarnings("deprecation")
	static boolean isAvailable() {
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo network = manager.getActiveNetworkInfo();
		return (network != null && network.isConnected());
	}
}
