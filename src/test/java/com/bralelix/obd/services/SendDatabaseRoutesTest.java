/*
 * keepTripOffline writes a finished manual trip straight into DatabaseStorage: a track, eight
 * points and an upload row. The first test launches SplashActivity and checks that the
 * SendDatabaseRoutes it starts posts the trip, removes its rows and stops. The second runs the
 * service directly and checks that it stops itself with nothing queued, and that after a failed
 * upload it also stops and leaves the upload row in place.
 */
package com.bralelix.obd.services;

import android.location.Location;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.activities.SplashActivity;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: at start the splash screen has SendDatabaseRoutes resend the trips kept offline in the
 * upload table; each sent trip's rows are removed and the service stops.
 */
@RunWith(ObdTestRunner.class)
public class SendDatabaseRoutesTest {

	@Test
	public void splashResendsTheTripsKeptOffline() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		DatabaseStorage db = keepTripOffline();

		Robolectric.buildActivity(SplashActivity.class).setup();
		// The service that the splash screen asked to start.
		ServiceController<SendDatabaseRoutes> sender = TestSupport.startedService(SendDatabaseRoutes.class);
		// Sending runs in the background; the upload table empties once the trip is sent.
		TestSupport.waitFor(() -> db.getUploads().isEmpty());

		Map<String, Object> route = StubServer.routes().get(0);
		assertEquals("0", route.get("obd_link"));
		assertEquals("201612011000", route.get("begin_date"));
		// All eight stored points are sent.
		assertEquals(8, ((List<?>) route.get("obd_notifications")).size());
		assertTrue(db.getAutoRouteById("auto_3").isEmpty());
		assertEquals(null, db.getTrack("0_3").getStringTrackId());
		assertTrue(shadowOf(sender.get()).isStoppedBySelf());
	}

	@Test
	public void theServiceStopsWithNothingToSendAndAfterAFailedUpload() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		// With no upload rows, the service stops during startCommand.
		SendDatabaseRoutes idle = Robolectric.buildService(SendDatabaseRoutes.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(idle).isStoppedBySelf());

		DatabaseStorage db = keepTripOffline();
		// While the server is out of service, the upload fails and its row is kept for a later
		// attempt.
		StubServer.outOfService(true);
		SendDatabaseRoutes sender = Robolectric.buildService(SendDatabaseRoutes.class).create().startCommand(0, 1).get();
		TestSupport.waitFor(() -> shadowOf(sender).isStoppedBySelf());
		assertEquals(1, db.getUploads().size());
	}

	/** A manual trip NormalTrackerService kept while offline. */
	private static DatabaseStorage keepTripOffline() {
		DatabaseStorage db = GlobalData.databaseStorage;
		// One Location is reused: each point is stored with the latitude of that moment, and start
		// and end both get the last one, 40.435.
		Location location = new Location("gps");
		location.setLongitude(-3.70);
		// Track "0_3" goes with points "auto_3", the pairing that the assertions check after
		// sending.
		db.insertTrack("0_3");
		for (int k = 0; k < 8; k++) {
			// Eight points 0.005° apart, about 556 m; seven gaps give about 3.9 km.
			location.setLatitude(40.40 + k * 0.005);
			db.insertAutoRoutePoint("auto_3", location);
		}
		db.updateAutoDetectedTrackAtStart("0_3", location, "201612011000", "auto_3", 0);
		db.updateAutoDetectedTrackAtEnd("0_3", location, "201612011012");
		// The upload row refers to track "0_3".
		db.insertUpload(-1, 0, "null", "null", "0_3");
		return db;
	}
}
