/*
 * Stand-in for Google Maps' GoogleMap (Play services, old API), which is not served at the version
 * the app calls. Written for this project from its callers. It keeps the markers, polylines, camera,
 * flags and listeners the screens set. The my-location layer hands on to Android's LocationManager:
 * while enabled, gps and network fixes go to the OnMyLocationChangeListener. The map counts as
 * loaded at once (there is nothing to draw), so a load callback runs once, on the next main-loop turn.
 * getMarkers, getPolylines and performMarkerClick are this stand-in's own, for tests to see the
 * map and tap a marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	private static final String[] MY_LOCATION_PROVIDERS =
			{ LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final LocationManager locationManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private final List<LocationListener> myLocationListeners = new ArrayList<LocationListener>();
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;
	private OnMyLocationChangeListener onMyLocationChangeListener;
	private OnMapClickListener onMapClickListener;

	GoogleMap(Context context) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Options without a position are accepted here, whereas the real map throws
	 * IllegalArgumentException.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options, polylines);
		polylines.add(polyline);
		return polyline;
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = new CameraPosition(update.target,
				update.zoom != null ? update.zoom : cameraPosition.zoom);
	}

	/**
	 * Jumps at once, where the real map animates the camera over time.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled) {
			return;
		}
		myLocationEnabled = enabled;
		if (enabled) {
			for (String provider : MY_LOCATION_PROVIDERS) {
				LocationListener listener = new LocationListener() {
					@Override
					public void onLocationChanged(Location location) {
						if (onMyLocationChangeListener != null) {
							onMyLocationChangeListener.onMyLocationChange(location);
						}
					}
				};
				myLocationListeners.add(listener);
				locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
			}
		} else {
			for (LocationListener listener : myLocationListeners) {
				locationManager.removeUpdates(listener);
			}
			myLocationListeners.clear();
		}
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		handler.post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback loaded = onMapLoadedCallback;
				onMapLoadedCallback = null;
				if (loaded != null) {
					loaded.onMapLoaded();
				}
			}
		});
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		onMyLocationChangeListener = listener;
	}

	/**
	 * Only stored: nothing here ever calls it, while the real map calls it when the map is tapped.
	 */
	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	/**
	 * With no listener, or one answering false, nothing more happens; the real map then centres on
	 * the marker and opens its info window.
	 */
	public boolean performMarkerClick(Marker marker) {
		return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
	}
}
