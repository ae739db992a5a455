/*
 * Stand-in for Google Maps' CameraUpdateFactory (Play services, old API), which is not served at the
 * version the app calls. Written for this project from its callers. The plain map view has no tiles
 * to fit, so bounds move the camera to their centre and keep the zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		return new CameraUpdate(bounds.getCenter(), null);
	}
}
