/*
 * Stand-in for Google Maps' Marker (Play services, old API), which is not served at the version the
 * app calls. Written for this project from its callers: a marker keeps the options it was added with
 * (the screens reuse one MarkerOptions for several markers).
 */
package com.google.android.gms.maps.model;

public final class Marker {

	private final LatLng position;
	private final String title;
	private final String snippet;
	private final BitmapDescriptor icon;

	public Marker(MarkerOptions options) {
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
