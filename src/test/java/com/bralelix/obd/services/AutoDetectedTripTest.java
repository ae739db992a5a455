/*
 * Feeds location fixes to the trip trackers and reads what they store, warn about and upload. The
 * first test starts the tracker through the location alarm, moves the phone from rest to start a
 * trip and follows it by GPS past a traffic-light camera. It then simulates shutdown so the
 * partial trip is sent. The second records a trip from network fixes alone with GPS off. The third
 * starts the client tracker with a running flag left by a killed run. At roughly 111 m per 0.001
 * degree of latitude, the fixes give the kilometre figures asserted.
 */
package com.bralelix.obd.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 9: the location alarm starts NewAutoDetectedTrackerService, which detects a trip when the
 * phone moves away from where it rested, records it and uploads it with obd_link 6.
 */
@RunWith(ObdTestRunner.class)
public class AutoDetectedTripTest {

	@Test
	public void locationAlarmDetectsATripAndUploadsIt() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ctc_obd_getlocation"));
		ShadowLooper.idleMainLooper();
		ServiceController<NewAutoDetectedTrackerService> tracker =
				TestSupport.startedService(NewAutoDetectedTrackerService.class);

		// at rest, then 220 m away: a trip starts there, and GPS follows it north to 222 m short of
		// the traffic-light camera (40.4380, -3.6930), which is warned of
		TestSupport.fix(LocationManager.NETWORK_PROVIDER, 40.4025, -3.6930, 30);
		// 0.0020 degrees north of the first fix, about 222 m. The trip that starts is stored as
		// track 0_2, with its points under auto_2.
		TestSupport.fix(LocationManager.NETWORK_PROVIDER, 40.4045, -3.6930, 30);
		assertEquals(1, GlobalData.databaseStorage.getConfigParameter("autorouterunning"));
		assertEquals(6, GlobalData.databaseStorage.getTrack("0_2").getType());
		for (int k = 1; k <= 7; k++) {
			// Seven steps of 0.0045 degrees, about 500 m each, end at 40.4360: 0.002 degrees, or
			// about 222 m, south of the camera.
			TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4045 + k * 0.0045, -3.6930, 30);
		}
		Notification warning = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// The warning's sound is the sem_radar_200 raw resource, addressed through the app's
		// android.resource URI.
		assertEquals("android.resource://com.bralelix.obd/" + R.raw.sem_radar_200, String.valueOf(warning.sound));
		assertNotNull(warning.getSmallIcon()); // the platform refuses a notification without one
		// Nine points: the two network fixes and the seven GPS fixes.
		assertEquals(9, GlobalData.databaseStorage.getAutoRouteById("auto_2").size());

		// the phone shuts down 5 minutes into the trip: the trip so far is uploaded
		TestSupport.tripStartedMinutesAgo(tracker.get(), 5);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		tracker.destroy();
		TestSupport.waitFor(() -> GlobalData.databaseStorage.getPendingTrackList().isEmpty());

		Map<String, Object> route = StubServer.routes().get(0);
		assertEquals("6", route.get("obd_link"));
		// 3.7 matches the 0.0335 degrees from the first network fix at 40.4025 to the last GPS fix
		// at 40.4360.
		assertEquals("3.7", route.get("total_kilometers"));
		int avgSpeed = Integer.parseInt((String) route.get("avg_speed"));
		assertTrue("avg_speed " + avgSpeed, avgSpeed >= 44 && avgSpeed < 55);
		List<Map<String, Object>> notifications = (List<Map<String, Object>>) route.get("obd_notifications");
		// Index 8 is the last of the nine points, sent with notification type 1 at the final
		// latitude.
		assertEquals("1", notifications.get(8).get("obd_notification_type_id"));
		assertEquals("40.436", notifications.get(8).get("latitude"));
		assertTrue(GlobalData.databaseStorage.getAutoRouteById("auto_2").isEmpty());
	}

	@Test
	public void withGpsOffATripIsRecordedFromNetworkFixes() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		ServiceController<NewAutoDetectedTrackerService> tracker =
				Robolectric.buildService(NewAutoDetectedTrackerService.class).create().startCommand(0, 1);
		for (int k = 0; k < 9; k++) {
			// Nine fixes 0.0045 degrees apart span 0.036 degrees, about 4.0 km, the distance
			// asserted after upload.
			networkFixWithGpsOff(40.40 + k * 0.0045, -3.70);
		}
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// No GPS updates were requested while that provider was off.
		assertTrue(shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
		assertEquals(9, GlobalData.databaseStorage.getAutoRouteById("auto_2").size());

		TestSupport.tripStartedMinutesAgo(tracker.get(), 5);
		tracker.destroy();
		TestSupport.waitFor(() -> GlobalData.databaseStorage.getPendingTrackList().isEmpty());
		assertEquals("4.0", StubServer.routes().get(0).get("total_kilometers"));
	}

	@Test
	public void aClientTrackerLeftFlaggedByAKilledRunStillDetectsAndSendsTheRouteStart() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		// a run killed without onDestroy left its flag stored
		LocalStorage.setBoolean("is_autodetected_thread_running", true);
		ServiceController<AutoTrackerClientService> client =
				Robolectric.buildService(AutoTrackerClientService.class).create().startCommand(0, 1);
		// Two fixes 0.01 degrees apart, about 1.1 km. The route sent starts at the second fix,
		// 40.41.
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.40, -3.70, 30);
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.41, -3.70, 30);
		client.destroy();

		// Only the route start is awaited; it must still be sent even though the service is
		// destroyed right after the fixes.
		TestSupport.waitFor(() -> !StubServer.routes().isEmpty());
		Map<String, Object> route = StubServer.routes().get(0);
		assertEquals("40.41", route.get("origin_latitude"));
		assertNotNull(route.get("begin_date"));
	}

	/** A network fix 30 s after the last, with the GPS provider switched off. */
	private static void networkFixWithGpsOff(double lat, double lng) {
		// Advances the looper clock 30 seconds first, so consecutive fixes carry times 30 s apart.
		ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Sets both wall time and elapsed time, so a check on either clock sees the fix as
		// current.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = TestSupport.locationOn();
		// GPS is switched off before the fix is delivered, leaving network as the only source.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).simulateLocation(location);
		ShadowLooper.idleMainLooper();
	}
}
