/*
 * Checks NormalTrackerService in two ways. In the first, the dashboard's manual-route menu item
 * starts the trip and a second click on it stops the trip. In the second, the tracker is run
 * directly and ended by turning on the showautodetected setting. Both feed nine fixes 500 m apart,
 * backdate the trip's start so its average speed falls within limits, destroy the service and wait
 * for the background upload.
 */
package com.bralelix.obd.services;

import android.location.LocationManager;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.PrincipalActivity;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 8: a manual trip started and stopped from the dashboard's menu, recorded by
 * NormalTrackerService from GPS fixes and uploaded when it ends.
 */
@RunWith(ObdTestRunner.class)
public class ManualTripTest {

	@Test
	public void menuStartRecordsTheTripAndMenuStopUploadsIt() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		shadowOf(principal).clickMenuItem(R.id.action_settings_manual_route);
		// The service that the menu click asked to start, now created and started by TestSupport.
		ServiceController<NormalTrackerService> tracker = TestSupport.startedService(NormalTrackerService.class);

		// nine fixes 500 m apart, one every 30 s, northwards
		for (int k = 0; k < 9; k++) {
			// 0.0045° of latitude is about 500 m; eight gaps between nine fixes give 4.0 km.
			TestSupport.fix(LocationManager.GPS_PROVIDER, 40.40 + k * 0.0045, -3.70, 30);
		}
		assertEquals(9, GlobalData.databaseStorage.getAutoRouteById("auto_1").size());
		assertEquals("4.0", ((TextView) principal.findViewById(R.id.principal_total_km_up)).getText().toString());

		// Backdating by 5 minutes gives 4 km in 5 min, 48 km/h, which is inside the asserted 47.9
		// to 55 range for avg_speed.
		TestSupport.tripStartedMinutesAgo(tracker.get(), 5);
		shadowOf(principal).clickMenuItem(R.id.action_settings_manual_route);
		// Runs the stop that the second click posted.
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
		// Destroying the service completes the stop; the upload then runs in the background, so
		// the test waits for the points to go.
		tracker.destroy();
		TestSupport.waitFor(() -> GlobalData.databaseStorage.getAutoRouteById("auto_1").isEmpty());

		Map<String, Object> route = StubServer.routes().get(0);
		// A manual trip is sent with obd_link "0".
		assertEquals("0", route.get("obd_link"));
		assertEquals("4.0", route.get("total_kilometers"));
		double avgSpeed = Double.parseDouble((String) route.get("avg_speed"));
		assertTrue("avg_speed " + avgSpeed, avgSpeed >= 47.9 && avgSpeed < 55);
		assertEquals(9, ((List<?>) route.get("obd_notifications")).size());
		// The track row is gone after the upload, and the trip counter has moved on to 2.
		assertEquals(null, GlobalData.databaseStorage.getTrack("0_1").getStringTrackId());
		assertEquals(2, GlobalData.databaseStorage.getConfigParameter("idautodetected"));
	}

	@Test
	public void tickingTheShowSettingDuringATripStopsTheTrackerAndUploadsTheTrip() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		// Set to 0 first so the tracker keeps recording; setting it to 1 later is what ends the
		// trip.
		GlobalData.databaseStorage.updateConfigParameter("showautodetected", 0);
		ServiceController<NormalTrackerService> tracker =
				Robolectric.buildService(NormalTrackerService.class).create().startCommand(0, 1);
		for (int k = 0; k < 9; k++) {
			TestSupport.fix(LocationManager.GPS_PROVIDER, 40.40 + k * 0.0045, -3.70, 30);
		}
		TestSupport.tripStartedMinutesAgo(tracker.get(), 5);

		// what MisDatos stores when the user ticks it; the next fix ends the trip
		GlobalData.databaseStorage.updateConfigParameter("showautodetected", 1);
		// A tenth fix; the tracker sees the setting change only when a fix arrives.
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4405, -3.70, 30);
		assertTrue(shadowOf(tracker.get()).isStoppedBySelf());
		tracker.destroy();
		TestSupport.waitFor(() -> StubServer.routes().size() == 1);
	}
}
