/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (old API), which is not served at the
 * version the app calls. Written for this project from its callers: the stand-ins are always there,
 * so the check answers SUCCESS; the error dialog shows nothing.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Always false; Play services says true for missing or outdated services.
	 */
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new Dialog(activity) {
			@Override
			public void show() {
			}
		};
	}
}
