/*
 * Each case builds a trip with trip(), which starts a tracker service, sends fixes a fixed step of
 * latitude apart, backdates the trip's start and destroys the service as the system would.
 * assertDropped then checks that no track, points or upload row remain. Manual trips from
 * NormalTrackerService are tested against each limit in turn and then with no active network.
 * Detected trips from NewAutoDetectedTrackerService are tested to pass at a speed a manual trip
 * may not have. The @Before method starts the server and logs in for every test.
 */
package com.bralelix.obd.services;

import android.app.Service;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a finished trip must be to be uploaded: at least 3 km, more than 6 points and an average
 * speed below 180 km/h and from 25 km/h (manual trips) or 15 km/h (detected trips); a manual trip
 * that ends offline is kept for SendDatabaseRoutes.
 */
@RunWith(ObdTestRunner.class)
public class TripUploadRulesTest {

	/**
	 * Set in logIn before each test.
	 */
	private DatabaseStorage db;

	@Before
	public void logIn() {
		db = GlobalData.databaseStorage;
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
	}

	@Test
	public void manualTripsOutsideTheLimitsAreDroppedAndOfflineOnesKept() throws Exception {
		// Distance is (fixes - 1) × step × about 111 km per degree, and speed is that distance
		// over the minutes. For example, 8 × 0.0045° is about 4.0 km, which gives 20 km/h over 12
		// min and 240 km/h over 1 min.
		assertDropped(trip(NormalTrackerService.class, 6, 0.0072, 5));  // 4 km, 6 points
		assertDropped(trip(NormalTrackerService.class, 7, 0.0036, 5));  // 2.4 km
		assertDropped(trip(NormalTrackerService.class, 9, 0.0045, 12)); // 4 km at 20 km/h
		assertDropped(trip(NormalTrackerService.class, 9, 0.0045, 1));  // 4 km at 240 km/h

		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network counts as offline.
		shadowOf(network).setActiveNetworkInfo(null);
		String offline = trip(NormalTrackerService.class, 9, 0.0045, 5);
		// The offline trip is kept as an upload row under its own id, with all nine points.
		assertEquals(offline, db.getUploads().get(0).getStringRouteId());
		assertEquals(9, db.getAutoRouteById(db.getTrack(offline).getRoutePointsStringId()).size());
		// Nothing at all was sent to the server.
		assertEquals(0, StubServer.requests().size());
	}

	@Test
	public void detectedTripsNeedLessSpeedButAsManyPoints() throws Exception {
		// The first trip fails on points; the second passes at 20 km/h, a speed below the manual
		// limit.
		trip(NewAutoDetectedTrackerService.class, 6, 0.0072, 5);  // 4 km, 6 points
		trip(NewAutoDetectedTrackerService.class, 9, 0.0045, 12); // 4 km at 20 km/h
		// Waits until the background upload has taken every pending track.
		TestSupport.waitFor(() -> db.getPendingTrackList().isEmpty());
		List<Map<String, Object>> routes = StubServer.routes();
		assertEquals(1, routes.size());
		// avg_speed is parsed as an int here, and about 20 km/h is expected.
		int avgSpeed = Integer.parseInt((String) routes.get(0).get("avg_speed"));
		assertTrue("avg_speed " + avgSpeed, avgSpeed >= 19 && avgSpeed < 25);
	}

	/**
	 * A trip of fixes one step of latitude apart (the detector starts on two network fixes),
	 * ended by the system after the given minutes; returns the trip's id.
	 */
	private String trip(Class<? extends Service> tracker, int fixes, double step, int minutes) throws Exception {
		ServiceController<? extends Service> service = Robolectric.buildService(tracker).create().startCommand(0, 1);
		// Runs the service's queued start-up work before the fixes arrive.
		ShadowLooper.idleMainLooper();
		for (int k = 0; k < fixes; k++) {
			// The first two fixes of a detected trip come from the network provider, as the
			// detector needs to start.
			boolean detecting = tracker == NewAutoDetectedTrackerService.class && k < 2;
			TestSupport.fix(detecting ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER,
					40.40 + k * step, -3.70, 30);
		}
		// The id is read after the fixes, when the counter holds the current trip.
		String id = "0_" + db.getConfigParameter("idautodetected");
		// Backdating sets the trip's duration, and so its average speed, before destroy ends the
		// trip.
		TestSupport.tripStartedMinutesAgo(service.get(), minutes);
		service.destroy();
		return id;
	}

	private void assertDropped(String trip) {
		assertNull(db.getTrack(trip).getStringTrackId());
		// The points id is "auto_" plus what follows "0_" in the trip id.
		assertEquals(0, db.getAutoRouteById("auto_" + trip.substring(2)).size());
		assertEquals(0, db.getUploads().size());
	}
}
