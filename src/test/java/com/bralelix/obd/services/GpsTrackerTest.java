/*
 * Runs GPSTracker on its own after startOnAnObdTripAt80 has set up the state that an OBD trip
 * leaves, then sends fixes through TestSupport.fix. It checks three outputs: the local
 * "GPSTracker-intent" broadcast carrying the nearest radar, the notification sound chosen by the
 * camera's distance, and the points stored for the trip and posted to its server route. The setup
 * must run before the receiver is registered and the fixes are sent; sound builds the resource URI
 * that the notifications carry.
 */
package com.bralelix.obd.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: GPSTracker as GeneralOBDService runs it during an OBD trip: each fix is stored as a
 * point of the trip and posted to its server route; speed cameras ahead (radars from
 * assets/radars) are warned of with their sound.
 */
@RunWith(ObdTestRunner.class)
public class GpsTrackerTest {

	@Test
	public void fixesAreStoredPostedAndWarnOfTheSpeedCameraAhead() throws Exception {
		startOnAnObdTripAt80();
		// One update per fix, so index k is the broadcast for fix k.
		final List<Intent> updates = new ArrayList<Intent>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter("GPSTracker-intent"));
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// northwards up the Castellana, towards its fixed camera (40.4531, -3.6883)
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4400, -3.6883, 3);
		// The first fix is 0.0131° of latitude short of the camera, about 1457 m, and its update
		// carries no radar.
		assertNull(updates.get(0).getParcelableExtra("nearestRadar"));
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4446, -3.6883, 20);
		// getParcelableExtra infers the Radar type from the assignment.
		Radar camera = updates.get(1).getParcelableExtra("nearestRadar");
		assertEquals("M-30 Paseo de la Castellana", camera.getName());
		// Worked distance: 40.4531 - 40.4446 = 0.0085°, about 945 m at roughly 111.2 km per
		// degree, checked within 5 m.
		assertEquals(945, camera.getDistance(), 5);
		// At 945 m the 900 m sound is used.
		assertEquals(sound(R.raw.fix_radar_900), shadowOf(notifications).getNotification(0).sound.toString());
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4486, -3.6883, 20);
		// 0.0045° short, about 500 m, so the sound changes to the 500 m one.
		assertEquals(sound(R.raw.fix_radar_500), shadowOf(notifications).getNotification(0).sound.toString());

		// idroutepoints holds the id under which the trip's points are stored; one row per fix.
		int points = GlobalData.databaseStorage.getConfigParameter("idroutepoints");
		assertEquals(3, GlobalData.databaseStorage.getRouteById(points).size());
		// Points are posted in the background, so the test waits until none are left unsent.
		TestSupport.waitFor(() -> GlobalData.databaseStorage.getRouteByIdAndNotSent(points).isEmpty());
		List<Map<String, Object>> posted = (List<Map<String, Object>>) StubServer.routes().get(0).get("obd_notifications");
		assertEquals(3, posted.size());
		// Values reach the server as text; "1" marks a GPS point, and the last one is the third
		// fix.
		assertEquals("40.4486", posted.get(2).get("latitude"));
		assertEquals("1", posted.get(2).get("obd_notification_type_id"));
	}

	@Test
	public void atSpeedACameraUnder1300MetresAheadIsWarnedOf() throws Exception {
		startOnAnObdTripAt80();
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4400, -3.6883, 3);
		// 1112 m short of the Castellana camera
		TestSupport.fix(LocationManager.GPS_PROVIDER, 40.4431, -3.6883, 20);
		Notification warning = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// 1112 m falls under the 1000 m sound.
		assertEquals(sound(R.raw.fix_radar_1000), warning.sound.toString());
		// the platform refuses a notification without one
		assertNotNull(warning.getSmallIcon());
		// its points reach the server before the next test empties it and numbers routes from 1 again
		int points = GlobalData.databaseStorage.getConfigParameter("idroutepoints");
		TestSupport.waitFor(() -> GlobalData.databaseStorage.getRouteByIdAndNotSent(points).isEmpty());
	}

	/**
	 * As GeneralOBDService leaves things before it starts GPSTracker: the trip registered on the
	 * server, an accurate OBD route, the car at 80 km/h.
	 */
	private static void startOnAnObdTripAt80() {
		TestSupport.startServer();
		String apiKey = (String) TestSupport.logIn("ana@mail.example", "secreto1").get("api_key");
		TestSupport.locationOn();
		// The trip is registered on the server first, and its id is stored as configrouteidserver
		// so that the tracker posts to that route.
		Map<String, Object> route = StubServer.addRoute(apiKey, Collections.singletonMap("obd_link", "1"));
		GlobalData.databaseStorage.updateConfigParameter("configrouteidserver", route.get("id").toString());
		GlobalData.databaseStorage.updateCTValue("routetype", 1);
		GlobalData.databaseStorage.updateCTValue("speedfixed", 80);
		// Started without an intent and left running; each test builds its own instance.
		Robolectric.buildService(GPSTracker.class).create().startCommand(0, 1);
	}

	private static String sound(int raw) {
		// The raw resource id is appended to the package's resource URI, the form in which the
		// notification's sound is compared.
		return "android.resource://com.bralelix.obd/" + raw;
	}
}
