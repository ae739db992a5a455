/*
 * Opens ListWorkshopActivity and MainActivity through TestSupport.exportedActivity intents and
 * drives PrincipalActivity's drawer, reading each started screen from Robolectric's queue. setUp
 * starts the stub server, logs in and turns both location providers on. It keeps the shadow
 * LocationManager in a field so each test can plant last-known positions. The workshop tests use
 * the stub server's request log to tell whether the garage list was fetched. The hub and drawer
 * tests compare short class names, which are relative to the app package.
 */
package com.bralelix.obd.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 29 nearby workshops and job 30 the developer hub, both opened by their exported component
 * as from outside the app; and the drawer items that start jobs 20, 21 and 25.
 */
@RunWith(ObdTestRunner.class)
public class WorkshopsAndHubJobTest {

	/**
	 * Shadow of the application's location service. Positions set here are what the activity reads
	 * as last known.
	 */
	private ShadowLocationManager location;

	@Before
	public void setUp() {
		TestSupport.startServer();
		TestSupport.logIn("ana@mail.example", "secreto1");
		location = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Job 29: the garages within 5 km of the most accurate known fix, with their distance. */
	@Test
	public void workshopsNearThePosition() throws Exception {
		// Two positions on different providers, with the network one made rough at 900 m. The
		// expected distances show which of the two the screen measured from.
		Location rough = ParkedCarJobTest.fix(40.30, -3.60);
		rough.setProvider(LocationManager.NETWORK_PROVIDER);
		rough.setAccuracy(900);
		location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, rough);
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, ParkedCarJobTest.fix(40.44, -3.69));
		ListWorkshopActivity activity = Robolectric.buildActivity(ListWorkshopActivity.class,
				TestSupport.exportedActivity(".activities.ListWorkshopActivity")).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.lv_workshop_list);
		// The adapter is set only once the garages answer arrives, so waitFor polls for it.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		// Each row is name, address and distance in km with a comma decimal. The rows are not in
		// distance order, so the order the screen keeps is checked too.
		assertEquals(Arrays.asList("Taller Castellana|Paseo de la Castellana 120, Madrid|0,7",
				"Talleres Retiro Motor|Calle de O'Donnell 30, Madrid|2,3",
				"Autorreparaciones Chamberí|Calle de Santa Engracia 85, Madrid|0,9",
				"Taller Puerta de Toledo|Ronda de Toledo 10, Madrid|4,1"), SettingsJobsTest.rows(list));
		assertTrue(StubServer.requests().contains("GET /api/garages"));
	}

	/** With no known position nothing is asked; the message's button leaves the screen. */
	@Test
	public void noPositionNoWorkshops() {
		ListWorkshopActivity activity = Robolectric.buildActivity(ListWorkshopActivity.class,
				TestSupport.exportedActivity(".activities.ListWorkshopActivity")).setup().get();
		// With no last-known position on either provider, the info popup shows the no-location
		// message.
		assertEquals(activity.getString(R.string.error_not_location_workshop), ParkedCarJobTest.popup(activity, "Info Popup"));
		((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Info Popup")).getDialog()
				.findViewById(R.id.btn_popup_info_aceptar).performClick();
		// Accepting the popup finishes the screen, and the request log shows the garages were
		// never asked for.
		assertTrue(activity.isFinishing());
		assertFalse(StubServer.requests().contains("GET /api/garages"));
	}

	/** Job 30: each button of the hub opens its screen, the crash and fault screens with sample data. */
	@Test
	public void hubButtonsOpenTheScreens() {
		MainActivity hub = Robolectric.buildActivity(MainActivity.class,
				TestSupport.exportedActivity(".activities.MainActivity")).setup().get();
		int[] buttons = {R.id.btn_aparcado, R.id.btn_login, R.id.btn_accidente, R.id.btn_errorobd, R.id.btn_principal,
				R.id.btn_bluetooth, R.id.btn_route_lists};
		List<Intent> opened = new ArrayList<Intent>();
		List<String> screens = new ArrayList<String>();
		// Each click is read back at once, so every button must start exactly one activity. A
		// button that starts none gives a null and fails on getComponent.
		for (int button : buttons) {
			hub.findViewById(button).performClick();
			opened.add(shadowOf(hub).getNextStartedActivity());
			screens.add(opened.get(opened.size() - 1).getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(".activities.DondeAparcadoActivity", ".activities.LoginRegisterActivity",
				".activities.AvisoAccidenteActivity", ".activities.AvisoObdErrorActivity", ".activities.PrincipalActivity",
				".activities.BluetoothTest", ".activities.ListRoutesActivity"), screens);
		// The crash screen gets sample coordinates, compared with a zero delta as exact doubles.
		assertEquals(40.3898406, opened.get(2).getDoubleExtra("latitude", 0), 0);
		assertEquals(-3.6950017, opened.get(2).getDoubleExtra("longitude", 0), 0);
		// The fault screen gets a string-list extra of sample codes.
		assertEquals(Arrays.asList("P0075", "U0001", "U313"), opened.get(3).getStringArrayListExtra("fault"));
	}

	/** The dashboard's drawer: items 1, 3, 5 and 6 open the parked car, the settings, achievements and notifications. */
	@Test
	public void drawerOpensTheScreens() {
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		ListView drawer = (ListView) principal.findViewById(R.id.left_drawer);
		List<String> screens = new ArrayList<String>();
		for (int item : new int[] {1, 3, 5, 6}) {
			// Clicks the item by position, then idles the looper so the started activity is queued
			// before it is read.
			shadowOf(drawer).performItemClick(item);
			ShadowLooper.idleMainLooper();
			screens.add(shadowOf(principal).getNextStartedActivity().getComponent().getShortClassName());
		}
		assertEquals(Arrays.asList(".activities.DondeAparcadoActivity", ".activities.MisDatosActivity",
				".activities.ListAchievementsActivity", ".activities.ListNoficiationsActivity"), screens);
	}
}
