/*
 * Runs the whole OBD trip in real time under Robolectric. A check broadcast starts discovery of
 * the simulated adapter registered with StandInBluetooth. runUntilQuiet then pumps the main
 * looper, sends GPS fixes and calls runServices until GeneralOBDService has stopped itself and the
 * server gets no new requests. runServices plays the system's part by creating, starting and
 * destroying each service the app asks for, and both methods share the services map and the
 * started list. The tests then check the local database, the local broadcasts and notifications,
 * and what StubServer recorded; the last test checks how HttpRegisterRouteRealTime reports error
 * answers.
 */
package com.bralelix.obd.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.DTC;
import com.bralelix.obd.models.EventInfo;
import com.bralelix.obd.models.ListEventInfo;
import com.bralelix.obd.requests.HttpRegisterRouteRealTime;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.stubs.elm327.Elm327;
import com.bralelix.obd.stubs.elm327.SimulatedCar;
import com.bralelix.obd.stubs.elm327.StandInBluetooth;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Jobs 10 and 11 in one real-time run: the check alarm finds the ELM327 stand-in by discovery,
 * GeneralOBDService records the simulated car's trip (the route is registered on the server 60 s
 * after it starts) and completes it on the server once the engine stops.
 */
@RunWith(ObdTestRunner.class)
public class GeneralOBDServiceTest {

	private static final String ADDRESS = "00:1D:A5:68:98:8B";

	/**
	 * The single Robolectric application: it takes the broadcasts and queues the service starts
	 * and stops that runServices reads back.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/** The services the app started, run as the system would. */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Class names of every start request in order, with repeats kept; its size is also the startId
	 * passed to each startCommand, so ids go up by one with each start.
	 */
	private final List<String> started = new ArrayList<>();

	@Test
	public void alarmFindsAdapterAndTripIsRecordedAndUploaded() throws Exception {
		// The server runs before the login, and the trip's registration and upload are read back
		// from it after the run.
		TestSupport.startServer();
		TestSupport.logIn("conductor@mail.example", "secreto1");
		// Kept so that the app's storage can be queried once the run has finished.
		DatabaseStorage db = GlobalData.databaseStorage;
		// idles, speeds up to 170 km/h, brakes hard to 110, slows down to a stop, engine off at 76 s
		StandInBluetooth.register("OBDII", ADDRESS, new Elm327(new SimulatedCar(
				0, 0, 6, 0, 18, 170, 40, 170, 43, 110, 62, 110, 74, 0, 76, 0)));
		// Each entry is "type_broadcast type". When the type extra is absent, the concatenation
		// writes the text "null", as in the asserted "ctc_startroute_broadcast null".
		final List<String> broadcasts = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getStringExtra("type_broadcast") + " " + intent.getStringExtra("type"));
			}
		}, new IntentFilter("ctc_bluetoothservice_broadcast"));

		// A global broadcast, not a local one: the check action that begins discovery of the
		// adapter.
		app.sendBroadcast(new Intent("ctc_obd_checkobdavailable"));

		// The simulated engine stops at 76 s and the route is registered 60 s into the trip, so
		// the run needs real wall-clock time; 150 s leaves room for the upload afterwards.
		GeneralOBDService service = runUntilQuiet(150000);

		// adapter found and stored, its service started; route started and alerts raised
		assertEquals(ADDRESS, db.getStringConfigParameter("macaddress"));
		assertEquals("OBDII", db.getStringConfigParameter("obdname"));
		assertNotNull(service);
		// The service must have stopped itself; the test never stops it.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(1409, shadowOf(service).getLastForegroundNotificationId());
		// GPSTracker must have been asked to start during the trip, whether or not it was still
		// running at the end.
		assertTrue(started.contains(GPSTracker.class.getName()));
		assertTrue(broadcasts.toString(), broadcasts.contains("ctc_startroute_broadcast null"));
		assertTrue(broadcasts.toString(), broadcasts.contains("ctc_alert_broadcast speed"));
		// its sound comes in a notification with the small icon the platform requires
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0).getSmallIcon());
		// trouble codes and VIN read; route ended, uploaded and its local data cleared
		Set<String> codes = new HashSet<>();
		// A set, so codes read more than once count once.
		for (DTC dtc : db.getListDTCData()) {
			codes.add(dtc.getCode());
		}
		// Both the stored and the pending codes of the simulated car must be present; the set is
		// printed if they are not.
		assertTrue(codes.toString(), codes.containsAll(SimulatedCar.STORED_CODES) && codes.containsAll(SimulatedCar.PENDING_CODES));
		assertEquals(SimulatedCar.VIN, db.getStringConfigParameter("lastvin"));
		// After the trip ends, the receiving flag is back to 0 and the route counter, pending
		// tracks and stored PIDs are as left by one completed trip.
		assertEquals(0, db.getConfigParameter("isbluetoothreceiving"));
		assertEquals(2, db.getConfigParameter("idroutegeneralobd"));
		assertTrue(db.getPendingTrackList().isEmpty());
		assertTrue(db.getPIDs(80000001).isEmpty());
		List<String> events = new ArrayList<>();
		// Events are grouped by day and flattened here before the checks.
		for (ListEventInfo day : db.getFullDataEventinfo()) {
			for (EventInfo event : day.getListEvents()) {
				events.add(event.getEvent());
			}
		}
		assertTrue(events.toString(), events.contains(app.getString(R.string.event_connected))
				&& events.contains(app.getString(R.string.event_finish))
				&& events.contains(app.getString(R.string.event_successful)));

		// on the server: the route registered while driving, then completed with its data
		assertEquals(StubServer.requests().toString(), 1, StubServer.routes().size());
		// Exactly one route was asserted just above, so index 0 is the trip.
		Map<String, Object> route = StubServer.routes().get(0);
		assertFalse((Boolean) route.get("deleted"));
		// The server keeps total_kilometers as text. At least 1 km is required, the same threshold
		// below which the other test's trip is dropped.
		assertTrue(route.toString(), Float.parseFloat((String) route.get("total_kilometers")) >= 1);
		assertEquals(SimulatedCar.VIN, route.get("vin"));
		assertEquals(Elm327.VERSION, route.get("obd_device_reference"));
		// Speeding is counted once, even though the car stays above the limit for a long stretch.
		assertEquals("1", route.get("num_speeding"));
		// The server's route map holds Object values, so the list needs an unchecked cast.
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> sent = (List<Map<String, Object>>) route.get("obd_notifications");
		Set<String> kinds = new HashSet<>();
		int points = 0;
		for (Map<String, Object> n : sent) {
			// Each notification is named by the first key present: obd_str_code, then event_type,
			// then obd_hex_code. A type 2 entry with obd_str_code P0133 becomes "2:P0133".
			Object what = n.containsKey("obd_str_code") ? n.get("obd_str_code")
					: n.containsKey("event_type") ? n.get("event_type") : n.get("obd_hex_code");
			kinds.add(n.get("obd_notification_type_id") + ":" + what);
			// Type "1" entries are the route's GPS points.
			points += "1".equals(n.get("obd_notification_type_id")) ? 1 : 0;
		}
		assertTrue(sent.toString(), points > 1);
		// Type 2 holds trouble codes, type 3 holds PID hex codes and type 4 holds driving events.
		for (String kind : new String[] {"2:P0133", "2:P0420", "2:P0171", "3:0x210C", "3:0x210D", "3:0x2105",
				"4:limit_speed", "4:acc", "4:break"}) {
			assertTrue(kind + " in " + kinds, kinds.contains(kind));
		}
	}

	/** A trip under 1 km is dropped: its data deleted, nothing sent to the server. */
	@Test
	public void tripUnderOneKmIsDeleted() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("conductor@mail.example", "secreto1");
		// 30 km/h for 10 s, engine off at 16 s
		StandInBluetooth.register("OBDII", ADDRESS, new Elm327(new SimulatedCar(0, 0, 2, 30, 12, 30, 14, 0, 16, 0)));
		app.sendBroadcast(new Intent("ctc_obd_checkobdavailable"));

		// A 16 s trip needs less time, so 60 s is the limit.
		GeneralOBDService service = runUntilQuiet(60000);

		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(GlobalData.databaseStorage.getPIDs(80000001).isEmpty());
		boolean dropped = false;
		for (ListEventInfo day : GlobalData.databaseStorage.getFullDataEventinfo()) {
			for (EventInfo event : day.getListEvents()) {
				// |= keeps the flag set once any event matches.
				dropped |= event.getEvent().equals(app.getString(R.string.event_1km));
			}
		}
		assertTrue(dropped);
		// A dropped trip must never reach the server.
		assertTrue(StubServer.requests().toString(), StubServer.routes().isEmpty());
	}

	/** The route registration's answer reaches the service once: an error, or its id. */
	@Test
	public void routeRegistrationAnswerIsReportedOnce() throws Exception {
		TestSupport.startServer();
		// A single error with no payload is expected; a second report would lengthen the joined
		// string.
		assertEquals("[error null]", registration("post", "https://routes-api.example/api/none"));
		// a 200 without the route carries no id: an error, not a registration
		assertEquals("[error null]", registration("get", "https://routes-api.example/api/terms_versions/last"));
	}

	private static String registration(String method, String url) throws Exception {
		// TestSupport.heard gets a factory that builds the request around the listener it
		// supplies, so the method under test is the only thing that varies.
		return TestSupport.heard(listener -> new HttpRegisterRouteRealTime(listener, method), url);
	}

	/**
	 * Runs the app until its OBD service has stopped itself and the server hears no more, with a
	 * GPS fix every 2 s, 55 m further north each time; gives the service.
	 */
	private GeneralOBDService runUntilQuiet(long maxMillis) throws Exception {
		// Fixes go in through this manager's shadow, as the GPS provider would deliver them.
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		GeneralOBDService service = null;
		// The deadline uses wall-clock time because the app works on background threads and not
		// only on the looper's clock.
		long end = System.currentTimeMillis() + maxMillis;
		// The loop ends at the deadline or after 30 quiet ticks in a row, about 6 s at 100 ms of
		// looper time plus 100 ms of sleep per tick.
		for (int tick = 0, quiet = 0, heard = 0; System.currentTimeMillis() < end && quiet < 30; tick++) {
			// Moves the main looper's clock 100 ms forward and runs the tasks that fall due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			runServices();
			// When the service is destroyed its controller is removed, so the variable keeps the
			// last instance seen.
			if (services.containsKey(GeneralOBDService.class.getName())) {
				service = (GeneralOBDService) services.get(GeneralOBDService.class.getName()).get();
			}
			// A tick counts as quiet only if the service has stopped itself and no request has
			// arrived since the last tick; any new request sets the count back to 0.
			quiet = service != null && shadowOf(service).isStoppedBySelf() && StubServer.requests().size() == heard
					? quiet + 1 : 0;
			heard = StubServer.requests().size();
			// A fix every 20 ticks, about 2 s. Latitude grows 0.0005/20 per tick, so 0.0005°
			// between fixes, about 55 m; tick 40 gives 40.4178.
			if (tick % 20 == 0) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(40.4168 + tick * 0.0005 / 20);
				fix.setLongitude(-3.7038);
				fix.setAccuracy(10);
				// A current time and elapsed time make the fix count as fresh.
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(locations).simulateLocation(fix);
			}
			// A real sleep gives the app's background threads time to run.
			Thread.sleep(100);
		}
		return service;
	}

	/** Creates each service the app starts (or starts it again), and destroys those it stops. */
	private void runServices() throws Exception {
		Intent intent;
		// Drains every queued start. A controller is created only the first time a class is
		// started; later starts reuse it.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			started.add(name);
			ServiceController<? extends Service> controller = services.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
				services.put(name, controller);
			}
			// Each start is delivered with its own intent and the next startId.
			controller.withIntent(intent).startCommand(0, started.size());
		}
		// Removing the controller means a later start creates a fresh instance. A stop for a
		// service that was never created finds no controller and is skipped.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
	}
}
