/*
 * Stand-in for Google Play services' location LocationListener (old API), which is not served at the
 * version the app calls. Written for this project from its callers.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
