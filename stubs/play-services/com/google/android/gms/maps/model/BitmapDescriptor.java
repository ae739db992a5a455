/*
 * Stand-in for Google Maps' BitmapDescriptor (Play services, old API), which is not served at the
 * version the app calls. Written for this project from its callers: a marker image, as a drawable
 * resource id or a bitmap.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final int resourceId;
	final Bitmap bitmap;

	BitmapDescriptor(int resourceId, Bitmap bitmap) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
	}
}
