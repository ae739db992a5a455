/*
 * One long test drives PrincipalActivity through its start-up checks and a live trip, using pause
 * and resume so the activity re-reads state changed in between. It first finds GPS off, then
 * Bluetooth off, each reported by a tagged dialog, and then shows the connection icon once an OBD
 * name is configured. Trip values written to the local database become visible only after the
 * start-route broadcast, and a broadcast carrying a speed camera fills the map and the banner. The
 * last step clicks a drawer item and reads the market link it starts.
 */
package com.bralelix.obd.activities;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.models.RoutePointRealTime;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 7: the dashboard (PrincipalActivity) with its start-up dialogs and alarms, the Bluetooth
 * state, the OBD trip's route, counters and speed-camera banner, and the drawer's companion app.
 */
@RunWith(ObdTestRunner.class)
public class DashboardTest {

	@Test
	public void dashboardAsksForGpsAndBluetoothThenShowsTheTripAndItsSpeedCamera() throws Exception {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		ActivityController<PrincipalActivity> controller = Robolectric.buildActivity(PrincipalActivity.class).setup();
		PrincipalActivity principal = controller.get();
		assertNotNull(principal.getSupportFragmentManager().findFragmentByTag("Enable GPS Main"));
		// Three alarms are already scheduled after the first setup, before GPS or Bluetooth are
		// available.
		assertEquals(3, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		TestSupport.locationOn();
		// pause and resume make the activity check again. With location now on, the next missing
		// piece, Bluetooth, gets its own dialog.
		controller.pause().resume();
		assertNotNull(principal.getSupportFragmentManager().findFragmentByTag("Bluetooth Fragment Main Thing"));

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Both an enabled adapter and a configured OBD device name are in place before the resume
		// that shows the connection icon.
		GlobalData.databaseStorage.updateConfigParameter("obdname", "OBDII");
		controller.pause().resume();
		assertEquals(View.VISIBLE, principal.findViewById(R.id.principal_ic_bt_connection).getVisibility());

		// an OBD trip under way (as GeneralOBDService and GPSTracker keep it)
		GlobalData.databaseStorage.updateConfigParameter("isbluetoothreceiving", 1);
		GlobalData.databaseStorage.updateCTValue("routetype", 1);
		GlobalData.databaseStorage.updateCTValue("stringkm", "12.5");
		GlobalData.databaseStorage.updateCTValue("speedfixed", 80);
		GlobalData.databaseStorage.updateCTValue("nspeedalarm", 2);
		// Points are stored under the route id currently held in config, so the map's polyline is
		// built from these three. Latitude steps 0.001 per point: 40.440, 40.441, 40.442.
		int points = GlobalData.databaseStorage.getConfigParameter("idroutepoints");
		for (int k = 0; k < 3; k++) {
			RoutePointRealTime point = new RoutePointRealTime();
			point.setPointRoute(new LatLng(40.44 + k * 0.001, -3.6883));
			GlobalData.databaseStorage.insertRoutePoint(points, point);
		}
		LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
		// The values written above only show once this broadcast is delivered, and idleMainLooper
		// delivers it synchronously.
		local.sendBroadcast(new Intent("ctc_bluetoothservice_broadcast").putExtra("type_broadcast", "ctc_startroute_broadcast"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, principal.findViewById(R.id.principal_ic_bt_connection_on).getVisibility());
		assertEquals("12.5", text(principal, R.id.principal_total_km_up));
		assertEquals("80", text(principal, R.id.principal_speed_value_top));
		assertEquals("2", text(principal, R.id.principal_exceso_vel_value));

		Radar camera = new Radar();
		camera.setId(1);
		camera.setType("Fijo");
		camera.setSpeed(70);
		camera.setLat(40.4531);
		camera.setLng(-3.6883);
		// The banner rounds 352.6 to 353, as the text assertion below expects.
		camera.setDistance(352.6);
		ArrayList<Radar> radars = new ArrayList<Radar>();
		radars.add(camera);
		local.sendBroadcast(new Intent("GPSTracker-intent").putExtra("listRadars", radars).putExtra("nearestRadar", camera));
		ShadowLooper.idleMainLooper();
		GoogleMap map = ((SupportMapFragment) principal.getSupportFragmentManager()
				.findFragmentById(R.id.mapGoogle_principal)).getMap();
		// The polyline is built from the three stored points. Markers are only counted, not
		// identified.
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		assertEquals(2, map.getMarkers().size());
		assertEquals(View.VISIBLE, principal.findViewById(R.id.principal_aviso_radar).getVisibility());
		assertEquals("RADAR 353 m", text(principal, R.id.radar_msg_text));

		ListView drawer = (ListView) principal.findViewById(R.id.left_drawer);
		// Drawer position 4 is the item expected to start the market link, so reordering the
		// drawer changes this index.
		shadowOf(drawer).performItemClick(4);
		assertEquals("market://details?id=com.bralelix.app",
				shadowOf(principal).getNextStartedActivity().getDataString());
	}

	/**
	 * Reads a view's text. It throws ClassCastException if the id does not belong to a TextView.
	 */
	private static String text(PrincipalActivity principal, int id) {
		return ((TextView) principal.findViewById(id)).getText().toString();
	}
}
