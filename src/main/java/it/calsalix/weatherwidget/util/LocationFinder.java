/*
 * Finds the device position with the provider "gps", "network" or "both". startFind starts a
 * thread with its own looper and runs LocationBootstrapper there, which may resolve the GSM cell
 * through DownloadManager.tryToLocate and then listens for updates for FIX_TIME ms. endFind,
 * called on the caller's thread, polls for a fix and returns the Location if one arrived,
 * otherwise the cell position, otherwise null. The two threads share only the volatile fields.
 */
package it.calsalix.weatherwidget.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import it.calsalix.weatherwidget.log.WLog;
import it.calsalix.weatherwidget.objects.CellIdLocation;

public class LocationFinder {
	private static final String TAG = "LocationFinder";
	// Written on the looper thread and read by endFind on the caller's.
	private volatile Location location = null;
	private volatile CellIdLocation cellIDPosition = null;
	private String provider = "both";
	/**
	 * endFind sleeps once per cycle, 31 times in all before giving up, so it waits about 15.5
	 * seconds at most.
	 */
	private int CICLI = 30;
	private int CICLI_INTERVAL = 500;
	/**
	 * 2000 ms suits "network"; the constructor raises it to 10000 ms for "gps" and "both".
	 */
	private int FIX_TIME = 2000;
	
	/**
	 * True only while endFind is polling.
	 */
	public boolean working = false;
	
	public LocationFinder(String _provider) {
		provider = _provider;
		// The provider must be non-null, since equals is called on it.
		if(provider.equals("gps") || provider.equals("both")) {
			FIX_TIME = 10000;
		}
	}

	public void startFind(Context context) {
		WLog.i(TAG, "Start locationing....");
		LocationLooper ll = new LocationLooper();
		ll.start();
		while(!ll.isReady());
		ll.handler.post(new LocationBootstrapper(context));
	}

	public Object endFind() {
		int x = CICLI;
		working = true;
		while(location == null) {
			try {
				Thread.sleep(CICLI_INTERVAL);
			} catch (Exception e) {
			}
			if(x == 0) {
				break;
			}
			x--;
		}
		working = false;
		if(location == null && cellIDPosition == null) {
			WLog.i(TAG, "No location found....");
		} else {
			WLog.i(TAG, "Found location....");
		}
		// A Location is preferred over the cell position, even when both are set.
		return location != null ? location : cellIDPosition;
	}

	private class LocationListenerImpl implements LocationListener {
		
		@Override
		public void onLocationChanged(Location location) {
			// Each update overwrites the last, so endFind sees the most recent fix.
			LocationFinder.this.location = location;
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
	}
	
	private class LocationLooper extends Thread {

		// Set on this thread and polled by startFind on the caller's.
		private volatile Handler handler;

		@Override
		public void run() {
			// prepare must come before new Handler so the handler binds to this thread's looper;
			// loop blocks until quit is called.
			Looper.prepare();
			handler = new Handler();
			Looper.loop();
		}
		
		public boolean isReady() {
			return handler != null;
		}
	}

	private class LocationBootstrapper implements Runnable {
		private Context context;
	
		private LocationBootstrapper(Context context) {
			this.context = context;
		}
	
		@Override
		public void run() {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			
			LocationListener locationListener = new LocationListenerImpl();
			WLog.i(TAG, "Requesting position for provider " + provider);
			
			// The cell lookup makes a network call on this thread before updates are requested; a
			// cell location that is not GSM fails the cast, which is caught and logged.
			if(provider.equals("both") || provider.equals("network")) {
				try {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

					GsmCellLocation cellLocation = (GsmCellLocation) tm.getCellLocation();
					if (cellLocation != null) {
						int cellId = cellLocation.getCid();
						int lac = cellLocation.getLac();

						WLog.i(TAG, "cellId: " + cellId);
						WLog.i(TAG, "lac: " + lac);

						cellIDPosition = DownloadManager.tryToLocate(cellId, lac);
						WLog.i(TAG, "Found " + String.valueOf(cellIDPosition));
					}
				} catch (Exception e) {
					WLog.e(TAG, e);
				}	
			}
			
			
			if(provider.equals("both")) {
				// With zero time and distance limits, every update is delivered; updates come
				// through this thread's looper, which serves them only after this runnable
				// returns.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
			} else {
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
			
			try {
				// The listening window; the looper is blocked during the sleep, so queued updates
				// wait until it ends.
				Thread.sleep(FIX_TIME);
			} catch (Exception e) {
				e.printStackTrace();
			}
			

			locationManager.removeUpdates(locationListener);
			// Nothing more comes to this thread, which ends once the fixes already queued on it
			// are handled.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			});
		}
	}
}
