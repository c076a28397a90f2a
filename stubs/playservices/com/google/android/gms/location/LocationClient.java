/*
 * Never connected and no location, unlike Play services' real client.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for Google Play services' LocationClient, which no registry here serves. There are no
 * Play services on this machine: the client is never connected and knows no location.
 */
public class LocationClient {

	public boolean isConnected() {
		return false;
	}

	public Location getLastLocation() {
		return null;
	}

	public void disconnect() {
	}
}
