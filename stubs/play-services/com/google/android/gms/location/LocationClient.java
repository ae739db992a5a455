/*
 * Stand-in for Google Play services' LocationClient (old API), which is not served at the version the
 * app calls. Written for this project from its callers. It hands on to Android's LocationManager:
 * connect() reports onConnected, and each requestLocationUpdates registers the listener for fixes of
 * the gps provider (PRIORITY_HIGH_ACCURACY) or the network provider (any other priority), with the
 * request's interval and smallest displacement as minimum time and distance.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {

	private final LocationManager locationManager;
	private final ConnectionCallbacks connectionCallbacks;
	private final Map<LocationListener, android.location.LocationListener> listeners =
			new HashMap<LocationListener, android.location.LocationListener>();
	private boolean connected;

	/**
	 * connectionFailedListener is dropped, so onConnectionFailed never runs, while the real client
	 * reports failed connections to it.
	 */
	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		connected = true;
		// like the real client, the callback comes later, on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (connected) {
					connectionCallbacks.onConnected(null);
				}
			}
		});
	}

	public synchronized void disconnect() {
		for (android.location.LocationListener l : listeners.values()) {
			locationManager.removeUpdates(l);
		}
		listeners.clear();
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * No connection check: updates start even before connect() or after disconnect(), where the
	 * real client throws IllegalStateException.
	 */
	public synchronized void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forward = listeners.get(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		} else {
			forward = new android.location.LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					listener.onLocationChanged(location);
				}
			};
			listeners.put(listener, forward);
		}
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
		locationManager.requestLocationUpdates(provider, request.interval,
				request.smallestDisplacement, forward, looper);
	}

	public synchronized void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener forward = listeners.remove(listener);
		if (forward != null) {
			locationManager.removeUpdates(forward);
		}
	}
}
