/*
 * Stand-in for Google Play services' ConnectionResult (old API), which is not served at the version
 * the app calls. Written for this project from its callers: only the result code it compares with.
 */
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
