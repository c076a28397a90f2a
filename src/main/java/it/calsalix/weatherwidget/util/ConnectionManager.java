package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import it.calsalix.weatherwidget.log.WLog;

/**
 * Checks network state through ConnectivityManager on the context given at construction.
 */
public class ConnectionManager
{
	private static final String TAG = "ConnectionManager";
	private Context context;

	public ConnectionManager(Context context)
	{
		this.context = context;
	}

	/**
	 * Returns if a network connection is available (mobile network, more
	 * importantly: wifi) Does NOT check if the connection supplies the needed
	 * network route!
	 * 
	 * @return true if connection available, false if not available.
	 */
	public boolean isAvailable()
	{
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean networkConnection = false;

		// A null NetworkInfo means the device has no network of that type, so that type is
		// skipped.
		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifi != null)
		{
			// Wi-Fi or mobile is enough on its own. Each counts only if it is both connected and
			// available.
			networkConnection |= (wifi.isConnected() & wifi.isAvailable());
		}
		NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null)
		{
			networkConnection |= (mobile.isConnected() & mobile.isAvailable());
		}
		
		WLog.i(TAG, "Connection available: " + networkConnection);
		return networkConnection;
	}

	/**
	 * Looks only at Wi-Fi, so a mobile connection in progress gives false.
	 */
	public boolean isConnecting()
	{
		ConnectivityManager connectivity = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return wifi.isConnectedOrConnecting(); 
	}

	/**
	 * Asks only for a Wi-Fi route, so this is false on mobile data alone.
	 */
	public boolean isNetworkRoutePresent()
	{
		ConnectivityManager connectivity = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		/*
		 * requestRouteToHost needs a connected network interface to work.
		 * The host address 134744072 is 8.8.8.8.
		 */
		return connectivity.requestRouteToHost(
				ConnectivityManager.TYPE_WIFI, 134744072);
	}
}
