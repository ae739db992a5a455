/*
 * Stand-in for Google Maps' CameraUpdate (Play services, old API), which is not served at the version
 * the app calls. Written for this project from its callers: a new target, with a zoom or, for bounds,
 * the current zoom kept.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

	final LatLng target;
	final Float zoom;

	CameraUpdate(LatLng target, Float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
