/*
 * Stand-in for Google Play services' GooglePlayServicesClient (old API), which is not served at the
 * version the app calls. Written for this project from its callers: the two callback interfaces that
 * LocationClient reports to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
