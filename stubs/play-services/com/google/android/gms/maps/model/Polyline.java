/*
 * Stand-in for Google Maps' Polyline (Play services, old API), which is not served at the version the
 * app calls. Written for this project from its callers: a line kept in its map's list until removed.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final List<Polyline> mapPolylines;
	private final List<LatLng> points;
	private final int color;
	private final float width;

	public Polyline(PolylineOptions options, List<Polyline> mapPolylines) {
		this.mapPolylines = mapPolylines;
		this.points = new ArrayList<LatLng>(options.points);
		this.color = options.color;
		this.width = options.width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void remove() {
		mapPolylines.remove(this);
	}
}
