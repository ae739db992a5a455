/*
 * Stand-in for Google Maps' UiSettings (Play services, old API), which is not served at the version
 * the app calls. Written for this project from its callers: it keeps the flags it is given.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean tiltGesturesEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
