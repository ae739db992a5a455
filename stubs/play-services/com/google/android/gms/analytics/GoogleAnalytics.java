/*
 * Stand-in for Google Analytics (Play services, old API), which is not served at the version the app
 * calls. Written for this project from its callers: it keeps the activity starts and stops it is
 * told of and sends nothing.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final List<String> hits = new ArrayList<String>();

	/**
	 * The context is ignored and a bare singleton is made, whereas the library builds its instance
	 * from the application context.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(configResId);
	}

	public synchronized void reportActivityStart(Activity activity) {
		hits.add("start " + activity.getClass().getName());
	}

	public synchronized void reportActivityStop(Activity activity) {
		hits.add("stop " + activity.getClass().getName());
	}
}
