/*
 * Seeds the three kinds of leftover work the pending-tracks broadcast handles, then waits until
 * the receiver has drained them all and inspects the routes the test server holds. Seeding order
 * matters: server routes are created as the OBD route, then the short route, then the auto trip's
 * new route, and are read back by that index. The other tests call each request class against
 * paths the server does not answer. They check that the listener hears a single error and that the
 * receiver survives such answers.
 */
package com.bralelix.obd.receivers;

import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpDeleteRoute;
import com.bralelix.obd.requests.HttpNotRegister;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpUpdatePointRealTime;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.stubs.server.StubServer;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 26: the pending-tracks alarm sends what earlier uploads left behind: a trip whose upload
 * failed, the summary of an OBD trip registered on the server with its points, and a deletion.
 */
@RunWith(ObdTestRunner.class)
public class PendingTrackReceiverTest {

	@Test
	public void pendingAlarmSendsTripsPointsAndDeletions() throws Exception {
		TestSupport.startServer();
		String apiKey = (String) TestSupport.logIn("ana@mail.example", "secreto1").get("api_key");
		DatabaseStorage db = GlobalData.databaseStorage;

		// an auto-detected trip kept pending by NewAutoDetectedTrackerService (its upload failed)
		db.insertTrack("0_5");
		// The track id 0_5 and the route-point id auto_5 differ. Type 6 reappears on the server as
		// obd_link 6.
		db.updateAutoDetectedTrackAtStart("0_5", location(40.40), "201612011000", "auto_5", 6);
		// Three points 0.01 degrees of latitude apart become the trip's three notifications on
		// upload.
		for (int k = 0; k < 3; k++) {
			db.insertAutoRoutePoint("auto_5", location(40.40 + k * 0.01));
		}
		db.updateAutoDetectedTrackAtEnd("0_5", location(40.42), "201612011030");
		Track auto = db.getTrack("0_5");
		// Kilometres and average speed are set on the loaded track, so the pending copy carries
		// them into the upload.
		auto.setKmServer("2.2");
		auto.setAvgSpeed(41);
		db.insertPendingTrack(auto);

		// an OBD trip registered on the server: a point GPSTracker stored before the id came, the
		// id given to it as GeneralOBDService does, and its summary left pending
		String obdRoute = StubServer.addRoute(apiKey, Collections.singletonMap("obd_link", "1")).get("id").toString();
		// Reads the current route-point id from config, so the point lands under the id checked
		// later.
		int points = db.getConfigParameter("idroutepoints");
		RoutePointRealTime point = new RoutePointRealTime();
		point.setPointRoute(new LatLng(40.45, -3.69));
		db.insertRoutePoint(points, point);
		// Ties local id 80000001 to the server route, so the point stored before the id existed is
		// sent to that route.
		db.updateAllNotificationsWithIdServer(80000001, obdRoute);
		Track obd = new Track();
		obd.setId(80000001);
		obd.setType(1);
		obd.setRouteIdServer(obdRoute);
		obd.setKmServer("5.3");
		db.insertPendingTrack(obd);

		// a short trip to delete on the server
		String shortRoute = StubServer.addRoute(apiKey, Collections.singletonMap("obd_link", "1")).get("id").toString();
		ContentValues deletion = new ContentValues();
		deletion.put("api_key", apiKey);
		deletion.put("server_id_route", shortRoute);
		db.insertRouteToDelete(deletion);

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("ctc_obd_pendingtracks"));
		// All three queues must empty. The point check proves points are removed once sent rather
		// than kept.
		TestSupport.waitFor(() -> db.getPendingTrackList().isEmpty() && db.getRouteById(points).isEmpty()
				&& db.getRoutesToDelete().isEmpty());

		List<Map<String, Object>> routes = StubServer.routes();
		// Index 0 is the OBD route created first; the receiver added the summary and point to it
		// rather than making a new route.
		Map<String, Object> registered = routes.get(0);
		assertEquals("5.3", registered.get("total_kilometers"));
		List<Map<String, Object>> sent = (List<Map<String, Object>>) registered.get("obd_notifications");
		assertEquals("40.45", sent.get(0).get("latitude"));
		// Index 1 is the short route, now flagged deleted. Index 2 is the only route the receiver
		// itself created.
		assertEquals(true, routes.get(1).get("deleted"));
		Map<String, Object> uploaded = routes.get(2);
		assertEquals("6", uploaded.get("obd_link"));
		assertEquals("41", uploaded.get("avg_speed"));
		assertEquals(3, ((List<?>) uploaded.get("obd_notifications")).size());
		// The auto trip's local points are dropped once it is uploaded.
		assertTrue(db.getAutoRouteById("auto_5").isEmpty());
	}

	@Test
	public void eachAnswerReachesTheListenerOnce() throws Exception {
		TestSupport.startServer();
		String error = "[error null]";
		// heard gives back as text what the listener received. A single error entry means the
		// error reached it once and nothing followed.
		assertEquals(error, TestSupport.heard(listener -> new HttpRouteRegister(listener, "post"), MISSING));
		assertEquals(error, TestSupport.heard(listener -> new HttpUpdatePointRealTime(listener, "post"), MISSING));
		assertEquals(error, TestSupport.heard(listener -> new HttpNotRegister(listener, "post"), MISSING));
		assertEquals(error, TestSupport.heard(listener -> new HttpDeleteRoute(listener, "delete"), MISSING));
		// a 200 without the route is an error, not a success
		assertEquals(error, TestSupport.heard(listener -> new HttpRouteRegister(listener, "get"), TERMS));
	}

	@Test
	public void errorAnswersToItsRequestsLeaveTheReceiverRunning() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		// No assertion here: the test passes if neither answer throws after the receiver has
		// started.
		PendingTrackReceiver receiver = new PendingTrackReceiver();
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("ctc_obd_pendingtracks"));
		TestSupport.send(new HttpDeleteRoute(receiver, "delete"), MISSING); // no message
		TestSupport.send(new HttpUpdatePointRealTime(receiver, "put"), "https://obd-api.example/api/obd_routes/99"); // 422
	}

	private static final String MISSING = "https://obd-api.example/api/none";
	private static final String TERMS = "https://obd-api.example/api/terms_versions/last";

	/**
	 * Every location shares one longitude, so the spacing between points is along latitude only.
	 */
	private static Location location(double lat) {
		Location location = new Location("gps");
		location.setLatitude(lat);
		location.setLongitude(-3.70);
		return location;
	}
}
