/*
 * Stand-in for Google Analytics' Tracker (Play services, old API), which is not served at the version
 * the app calls. Written for this project from its callers: it keeps its configuration and sends
 * nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {

	private final int configResId;

	Tracker(int configResId) {
		this.configResId = configResId;
	}
}
