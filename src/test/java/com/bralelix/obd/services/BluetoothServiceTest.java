/*
 * Runs the adapter-check receiver with an IDD- adapter stored, builds the service it starts, and
 * records every local broadcast that service sends, in order. The registered adapter holds two
 * trips and two faults. The test waits for the fault broadcast, then checks the broadcast
 * sequence, the config counters and what was stored per trip. It then fires the pending-tracks
 * receiver and waits until both trips and the faults outside any trip are uploaded. Destroying the
 * service at the end must clear the receiving flag.
 */
package com.bralelix.obd.services;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.receivers.CheckObdAvailable;
import com.bralelix.obd.receivers.PendingTrackReceiver;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.stubs.drivepro.DrivePro;
import com.bralelix.obd.stubs.elm327.StandInBluetooth;
import com.bralelix.obd.stubs.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 32: a DrivePro S adapter found by the alarm's check, its stored trips loaded behind the
 * saving popup and handed on to the pending upload, its faults shown and stored.
 */
@RunWith(ObdTestRunner.class)
public class BluetoothServiceTest {

	private static final String ADDRESS = "00:1D:A5:00:21:2B";

	/**
	 * Filled by the receiver registered in the test, in delivery order. JUnit builds a new
	 * instance per test, so the list starts empty.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Test
	public void loadsTheAdapterTripsAndFaults() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("drivepro@mail.example", "secreto");
		Application app = RuntimeEnvironment.getApplication();
		final DatabaseStorage db = GlobalData.databaseStorage;
		DrivePro adapter = new DrivePro();
		adapter.addTrip(trip("201703011200", "201703011230", "12.5", "P0171"));
		adapter.addTrip(trip("201703021800", "201703021845", "30.2", null));
		adapter.addFault("P0301");
		adapter.addFault("P0420");
		StandInBluetooth.register("IDD-212B", ADDRESS, adapter);
		// The stored name starts with IDD-, the case in which the check starts BluetoothService,
		// as asserted below.
		db.updateConfigParameter("obdname", "IDD-212B");
		db.updateConfigParameter("macaddress", ADDRESS);
		db.updateConfigParameter("isroutehighaccuracy", 1);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, new IntentFilter("ctc_bluetoothservice_broadcast"));

		// The alarm's check starts the service at once for an IDD- adapter.
		new CheckObdAvailable().onReceive(app, new Intent("ctc_obd_checkobdavailable"));
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BluetoothService.class.getName(), started.getComponent().getClassName());
		// The service is built from the exact intent the check started, so that intent's extras
		// reach onStartCommand.
		ServiceController<BluetoothService> service =
				Robolectric.buildService(BluetoothService.class, started).create().startCommand(0, 1);

		// The fault broadcast is the last one expected, so waiting for it means the whole load has
		// finished.
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return types().contains("ctc_obderror_broadcast");
			}
		});
		// Two ctc_newloadroute broadcasts, one per trip, arrive between the saving popup and the
		// end of saving.
		assertEquals(Arrays.asList("ctc_bt_broadcast", "ctc_startroute_broadcast", "ctc_showsavingroutespopup",
				"ctc_newloadroute", "ctc_newloadroute", "ctc_savingdata_broadcast", "ctc_obderror_broadcast"), types());
		// Index 6 is the fault broadcast, and its list keeps the order in which the faults were
		// added.
		assertEquals(Arrays.asList("P0301", "P0420"), broadcasts.get(6).getStringArrayListExtra("fault"));
		assertFalse(GlobalData.isBluetoothConnecting);
		assertEquals(2, db.getConfigParameter("loadedroute"));
		assertEquals(3, db.getConfigParameter("datanum"));
		assertFalse(db.getBooleanConfigParameter("issavingdata"));
		assertTrue(db.getBooleanConfigParameter("isbluetoothreceiving"));

		ArrayList<Track> pending = db.getPendingTrackList();
		assertEquals(2, pending.size());
		Track first = pending.get(0);
		assertEquals("201703011200", first.getStartDate());
		assertEquals("12.5", first.getKmServer());
		// 48 is the trip JSON's avg_speed. Start date and kilometres are kept as strings.
		assertEquals(48, first.getAvgSpeedCalculated());
		assertEquals(DrivePro.VERSION, first.getObdId());
		assertEquals(1, first.getType());
		PID rpm = db.getPIDs(first.getId()).get(0);
		// PID 0C from the trip is stored with 0x21 in front, giving 0x210C, and its value is kept
		// unchanged.
		assertEquals("0x210C", rpm.getType());
		assertEquals("2100", rpm.getValue());
		// The first trip keeps its own code; the second trip had none.
		assertEquals(Arrays.asList("P0171"), db.getDTCs(first.getId()));
		assertEquals(2, db.getListDTCData().size());
		// Faults read from the adapter rather than from a trip are stored under id -2, and two DTC
		// data rows exist in all.
		assertEquals(Arrays.asList("P0301", "P0420"), db.getDTCs(-2));

		// The pending upload sends the trips with their codes and PIDs, and the faults alone.
		new PendingTrackReceiver().onReceive(app, new Intent("ctc_obd_pendingtracks"));
		TestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Done once both trips have left the pending list and the faults under id -2 are
				// sent.
				return db.getPendingTrackList().isEmpty() && db.getDTCs(-2).isEmpty();
			}
		});
		assertEquals(2, StubServer.routes().size());
		Map<String, Object> route = StubServer.routes().get(0);
		// The upload order of the two trips is not fixed, so the first trip is found by its begin
		// date.
		if (!"201703011200".equals(route.get("begin_date"))) {
			route = StubServer.routes().get(1);
		}
		assertEquals("12.5", route.get("total_kilometers"));
		assertEquals(DrivePro.VERSION, route.get("obd_device_reference"));
		// Two notifications, matching this trip's one PID and one code.
		assertEquals(2, ((List<?>) route.get("obd_notifications")).size());
		// The two faults outside any trip are sent as notifications of their own.
		assertEquals(2, StubServer.notifications().size());

		service.destroy();
		assertFalse(db.getBooleanConfigParameter("isbluetoothreceiving"));
	}

	private static JSONObject trip(String begin, String end, String km, String dtc) throws Exception {
		// Builds one trip record with fixed places and counters and one RPM reading. Its dtcs
		// array holds the given code, or is empty when dtc is null.
		JSONObject rpm = new JSONObject().put("pid", "0C").put("value", "2100")
				.put("latitude", 40.4168).put("longitude", -3.7038);
		return new JSONObject().put("begin_date", begin).put("end_date", end)
				.put("origin_latitude", 40.4168).put("origin_longitude", -3.7038)
				.put("destination_latitude", 40.4530).put("destination_longitude", -3.6883)
				.put("total_kilometers", km).put("fuel_consumption", 0.9).put("avg_speed", 48)
				.put("num_speeding", 1).put("num_sudden_acceleration", 0).put("num_halt", 2)
				.put("vin", "VF1BB05CF12345678").put("pids", new JSONArray().put(rpm))
				.put("dtcs", dtc == null ? new JSONArray() : new JSONArray().put(dtc));
	}

	private List<String> types() {
		// Reads type_broadcast from each recorded intent; an intent without that extra adds null.
		List<String> types = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			types.add(intent.getStringExtra("type_broadcast"));
		}
		return types;
	}
}
