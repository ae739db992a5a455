/*
 * Stand-in for Google Maps' CameraPosition (Play services, old API), which is not served at the
 * version the app calls. Written for this project: what GoogleMap.getCameraPosition answers.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom) {
		this.target = target;
		this.zoom = zoom;
	}
}
