/*
 * Static helpers used while recording a route: one stamps the current moment in UTC, the other
 * pulls the map positions out of recorded points.
 */
package com.bralelix.obd.helpers;

import com.bralelix.obd.models.RoutePointRealTime;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers for the points and notifications recorded while a route is running.
 */
public class RealTimeRoutesMethods {

	/**
	 * The moment of a point, PID, DTC or event, sent as mobile_created_at: ISO 8601 in UTC with
	 * milliseconds, the form of the backend's own created_at (e.g. 2024-05-01T10:00:00.000Z).
	 */
	public static String getFormatDateForRealTime() {
		// A new formatter on each call, because SimpleDateFormat is not thread-safe; Locale.US
		// keeps ASCII digits.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The 'Z' in the pattern is literal text, so it is only true because the zone is set to
		// UTC here; without this line local time would be labelled UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	/**
	 * The positions of the points, in order; points without a position are left out. Never null.
	 */
	public static ArrayList<LatLng> getCoordinatesFromRoutePoints(ArrayList<RoutePointRealTime> points) {
		ArrayList<LatLng> coordinates = new ArrayList<LatLng>();
		// A null list gives an empty result; null points are skipped the same way as points
		// without a position.
		if (points != null) {
			for (RoutePointRealTime point : points) {
				if (point != null && point.getPointRoute() != null) {
					coordinates.add(point.getPointRoute());
				}
			}
		}
		return coordinates;
	}
}
