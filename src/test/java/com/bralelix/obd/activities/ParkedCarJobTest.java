/*
 * Tests the parked-car screen DondeAparcadoActivity against a shadowed GPS provider and the
 * directions endpoint of StubServer. setUp enables the GPS provider and sets both stored car
 * coordinates to 0.0, which the screen treats as no saved car. Fixes are made by fix and fed
 * through the location shadow. popup reads the message of a tagged dialog, and directionsRequests
 * counts route lookups in the server's request log, so a test can tell when a new walking route
 * was asked for.
 */
package com.bralelix.obd.activities;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.stubs.server.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(ObdTestRunner.class)
public class ParkedCarJobTest {

	/**
	 * Shadow of the application's location manager; tests feed positions through
	 * setLastKnownLocation and simulateLocation.
	 */
	private ShadowLocationManager gps;

	@Before
	public void setUp() {
		TestSupport.startServer();
		gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// Both coordinates start at 0.0, the value parkedCarRules shows the screen reading as no
		// saved car.
		GlobalData.databaseStorage.updateConfigParameter("parkedcarlat", 0.0);
		GlobalData.databaseStorage.updateConfigParameter("parkedcarlng", 0.0);
	}

	/**
	 * Builds a GPS fix with 10 m accuracy, stamped with both the wall clock and the
	 * elapsed-realtime clock, so it looks like a fresh, accurate reading.
	 */
	static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	/** The text of the popup shown under this tag, or null when none shows. */
	static String popup(FragmentActivity activity, String tag) {
		// A DialogFragment shown with show() is only added when its transaction runs on the main
		// looper, so the looper is idled before the lookup.
		ShadowLooper.idleMainLooper();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		return dialog == null ? null
				: ((TextView) dialog.getDialog().findViewById(R.id.popup_error_msg_txt)).getText().toString();
	}

	/**
	 * Map hosted in R.id.mapGoogle; tests read its markers and polylines directly.
	 */
	private static GoogleMap map(DondeAparcadoActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mapGoogle)).getMap();
	}

	/**
	 * One GET on the directions path is logged per route asked for; other requests are not
	 * counted.
	 */
	private static int directionsRequests() {
		return Collections.frequency(StubServer.requests(), "GET /maps/api/directions/json");
	}

	/** Job 20: the car's position is saved from the last fix; 400 m away, the walking route to it is drawn. */
	@Test
	public void savesTheCarAndWalksBackToIt() throws Exception {
		// The last known fix is set before setup so the save button has a position to store.
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.4168, -3.7038));
		DondeAparcadoActivity activity = Robolectric.buildActivity(DondeAparcadoActivity.class).setup().get();
		// The save reads the last known fix; the stored latitude and the marker titled Tu coche
		// both confirm it.
		activity.findViewById(R.id.btn_get_park_location).performClick();
		assertEquals(40.4168, GlobalData.databaseStorage.getDoubleConfigParameter("parkedcarlat"), 1e-9);
		final GoogleMap map = map(activity);
		assertEquals("Tu coche", map.getMarkers().get(0).getTitle());

		// A fix about 400 m from the car starts a walking route lookup; waitFor lets the
		// asynchronous directions answer arrive and be drawn.
		gps.simulateLocation(fix(40.4200, -3.7000));
		TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
		List<LatLng> path = map.getPolylines().get(0).getPoints();
		assertEquals(new LatLng(40.42, -3.7), path.get(0));
		// The route runs from the user's current fix to the car.
		assertEquals(new LatLng(40.4168, -3.7038), path.get(path.size() - 1));
		assertEquals(1, directionsRequests());
	}

	/** No saved car: a message and no route; no fix: nothing saved; a move of 20 m or more: a new route on the next fix. */
	@Test
	public void parkedCarRules() throws Exception {
		DondeAparcadoActivity activity = Robolectric.buildActivity(DondeAparcadoActivity.class).setup().get();
		// With both coordinates at 0.0, the no-car info popup shows as soon as the screen opens.
		assertEquals(activity.getString(R.string.popup_info_no_car_location), popup(activity, "Info Popup donde aparcado"));
		activity.findViewById(R.id.btn_get_park_location).performClick();
		// This test set no last known fix, so saving fails with the no-location error and the
		// latitude stays 0.0.
		assertEquals(activity.getString(R.string.no_loc_avaiable), popup(activity, "Error Popup Donde aparcado"));
		assertEquals(0.0, GlobalData.databaseStorage.getDoubleConfigParameter("parkedcarlat"), 0);

		GlobalData.databaseStorage.updateConfigParameter("parkedcarlat", 40.4168);
		GlobalData.databaseStorage.updateConfigParameter("parkedcarlng", -3.7038);
		// A new activity reads the stored car, so no info popup appears this time.
		activity = Robolectric.buildActivity(DondeAparcadoActivity.class).setup().get();
		assertNull(popup(activity, "Info Popup donde aparcado"));
		final GoogleMap map = map(activity);
		// Latitude steps of 0.0001° are about 11 m. The third fix is about 33 m from the first,
		// past the 20 m in the doc comment, and requestsAfter expects the second directions
		// request only after the fourth fix.
		double[][] walk = {{40.4200, -3.7000}, {40.4201, -3.7000}, {40.4203, -3.7000}, {40.4204, -3.7000}};
		int[] requestsAfter = {1, 1, 1, 2};
		for (int i = 0; i < walk.length; i++) {
			final int expected = requestsAfter[i];
			// Main-looper time moves two seconds before each fix, so consecutive fixes are spaced
			// apart.
			ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
			gps.simulateLocation(fix(walk[i][0], walk[i][1]));
			// Each step also needs exactly one polyline, so a new route must replace the drawn
			// one, not sit beside it.
			TestSupport.waitFor(() -> directionsRequests() == expected && map.getPolylines().size() == 1);
		}
		// the old route stays drawn until the new answer replaces it
		TestSupport.waitFor(() -> new LatLng(40.4204, -3.7).equals(map.getPolylines().get(0).getPoints().get(0)));
	}
}
