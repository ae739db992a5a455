/*
 * Tests the settings screen MisDatosActivity and the screens it opens for vehicle data, log files
 * and the event log, with a logged-in account on StubServer. setUp gives the account a plate
 * through the map logIn returns, and tests read the same map to see what a profile PUT changed,
 * along with LocalStorage and the database config. tap and type drive preferences through list
 * rows and dialog buttons, idling the main looper after each. texts and rows flatten rows to
 * strings, and profilePuts counts profile updates, so a test can tell whether anything was sent.
 */
package com.bralelix.obd.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.requests.HttpApiKey;
import com.bralelix.obd.services.NormalTrackerService;
import com.bralelix.obd.storage.DatabaseStorage;
import com.bralelix.obd.storage.LocalStorage;
import com.bralelix.obd.stubs.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 21 to 24: settings and profile, vehicle data, sending logs, the event log (MisDatosActivity and what it opens). */
@RunWith(ObdTestRunner.class)
public class SettingsJobsTest {

	/**
	 * Account record from logIn; the plate put in it in setUp comes back in profile answers, and
	 * profile updates change it.
	 */
	private Map<String, Object> customer;

	@Before
	public void setUp() {
		TestSupport.startServer();
		customer = TestSupport.logIn("ana@mail.example", "secreto1");
		customer.put("license_plate", "1234BCD");
	}

	/** Taps the row of the preference, as the user does. */
	static void tap(PreferenceActivity activity, String key) {
		// Finds the row whose adapter item is the same Preference object and clicks that row's
		// view; the test fails if the key has no row.
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == activity.findPreference(key)) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail("no row for " + key);
	}

	/** Taps the row of a text preference, types the text and accepts its dialog. */
	static void type(PreferenceActivity activity, String key, String text) {
		tap(activity, key);
		EditTextPreference pref = (EditTextPreference) activity.findPreference(key);
		// The dialog is open after tap, so the text goes into its EditText, and the positive
		// button commits it as pressing OK would.
		pref.getEditText().setText(text);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The texts of a row, joined with "|". */
	public static String texts(View view) {
		// Recurses depth-first through ViewGroups, collecting TextView texts. A view that is
		// neither gives an empty string, so an event row reads as "hh:mm|message".
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		List<String> parts = new ArrayList<String>();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			parts.add(texts(((ViewGroup) view).getChildAt(i)));
		}
		return String.join("|", parts);
	}

	public static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		// Builds each row from the adapter rather than reading the screen, so rows out of view are
		// included. For an ExpandableListView, the adapter covers group rows and the children of
		// expanded groups.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(texts(((ListAdapter) list.getAdapter()).getView(i, null, list)));
		}
		return rows;
	}

	private static long profilePuts() {
		// Counts PUTs on /api/customer_profile in the request log.
		return StubServer.requests().stream().filter(r -> r.equals("PUT /api/customer_profile")).count();
	}

	private static MisDatosActivity openSettings() throws Exception {
		MisDatosActivity activity = Robolectric.buildActivity(MisDatosActivity.class).setup().get();
		// mat is stored once the profile answer arrives, so its presence marks the screen as
		// ready.
		TestSupport.waitFor(() -> LocalStorage.getString("mat") != null);
		return activity;
	}

	/** Job 21: the plate comes from the profile on the server; a new one is sent back without spaces. */
	@Test
	public void plateIsReadAndChanged() throws Exception {
		MisDatosActivity activity = openSettings();
		assertEquals("1234BCD", activity.findPreference("mat").getSummary());
		// Typed with a space; the stored plate, the plate sent and the summary are all 5678CDF.
		type(activity, "mat", "5678 CDF");
		TestSupport.waitFor(() -> "5678CDF".equals(LocalStorage.getString("mat")));
		assertEquals("5678CDF", customer.get("license_plate"));
		assertEquals("5678CDF", activity.findPreference("mat").getSummary());
	}

	/** Before any profile answer there is no plate to read, and reading it does not fail. */
	@Test
	public void noPlateBeforeTheProfileAnswer() {
		// Nothing is sent, so a null listener is enough; with no answer yet, the plate read is
		// null and no exception is thrown.
		assertNull(new HttpApiKey(null, "customer_profile", "get").getMatFromResponse());
	}

	/** Job 21: with no plate stored and the server out of service, the rest of the screen is set up: logging out works. */
	@Test
	public void logoutWorksWhenThePlateCannotBeRead() throws Exception {
		StubServer.outOfService(true);
		MisDatosActivity activity = Robolectric.buildActivity(MisDatosActivity.class).setup().get();
		// Waits for the progress dialog of the failed profile request to close before tapping.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		tap(activity, "button_log_out_pref");
		assertTrue("the log-out button does nothing", activity.isFinishing());
		assertEquals(LoginRegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
	}

	/** Radar filters, route accuracy, fuel and its advanced values, auto-detection, removing the adapter, a refused plate. */
	@Test
	public void eachPreferenceStoresWhatItControls() throws Exception {
		DatabaseStorage db = GlobalData.databaseStorage;
		db.updateConfigParameter("obdname", "OBDII");
		ActivityController<MisDatosActivity> first = Robolectric.buildActivity(MisDatosActivity.class).setup();
		MisDatosActivity activity = first.get();
		TestSupport.waitFor(() -> LocalStorage.getString("mat") != null);
		// route_precision starts on. The first tap turns isroutehighaccuracy off; the second turns
		// it back on, and with no radar chosen this enables every radar except radar_movil.
		tap(activity, "route_precision");
		assertFalse(db.getBooleanConfigParameter("isroutehighaccuracy"));
		tap(activity, "route_precision");
		// accurate routes with no radar chosen turn on every radar but the mobile ones
		for (String radar : new String[] {"radar_fixed", "radar_blackpoint", "radar_semaforo", "radar_tramo", "radar_alcohol"}) {
			assertTrue(radar, db.getRadarFilter(radar));
		}
		assertFalse(db.getRadarFilter("radar_movil"));
		// The third tap turns accuracy off; choosing radar_movil then turns accuracy back on with
		// it.
		tap(activity, "route_precision");
		tap(activity, "radar_movil_pref");
		assertTrue(db.getRadarFilter("radar_movil"));
		assertTrue(db.getBooleanConfigParameter("isroutehighaccuracy"));
		// radar_fixed, switched on by the accuracy rule, goes off with one tap.
		tap(activity, "radar_fixed_pref");
		assertFalse(db.getRadarFilter("radar_fixed"));

		tap(activity, "fuel_type_preference");
		((AlertDialog) ((DialogPreference) activity.findPreference("fuel_type_preference")).getDialog())
				.getListView().performItemClick(null, 1, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(1, db.getConfigParameter("configfueltype"));

		// autodetected starts on; turning it back on also starts NormalTrackerService.
		tap(activity, "autodetected");
		assertFalse(db.getBooleanConfigParameter("showautodetected"));
		tap(activity, "autodetected");
		assertTrue(db.getBooleanConfigParameter("showautodetected"));
		assertEquals(NormalTrackerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

		// Removing the adapter clears obdname, set to OBDII at the start, and confirms with a
		// toast.
		tap(activity, "button_obd_remove");
		assertEquals("", db.getStringConfigParameter("obdname"));
		assertEquals(activity.getString(R.string.obd_des_successful), ShadowToast.getTextOfLatestToast());

		// With a different stored password, one PUT is made but the plate change is refused: the
		// stored plate and the profile plate stay 1234BCD.
		LocalStorage.setString("password", "otra");
		type(activity, "mat", "9999ZZZ");
		TestSupport.waitFor(() -> profilePuts() == 1 && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("1234BCD", LocalStorage.getString("mat"));
		assertEquals("1234BCD", customer.get("license_plate"));

		// advanced options: the screen opens again with them; fuel values go to the chosen fuel (diesel)
		tap(activity, "advanced_options");
		assertTrue(activity.isFinishing());
		first.pause().stop().destroy();
		activity = Robolectric.buildActivity(MisDatosActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(activity.getString(R.string.title_diesel_density), activity.findPreference("fuel_density").getTitle());
		// A comma decimal, 0,84, is stored as 0.84 in dieseldensity.
		type(activity, "fuel_density", "0,84");
		assertEquals(0.84, db.getDoubleConfigParameter("dieseldensity"), 1e-9);
		String ltft = db.getStringConfigParameter("dieselltft");
		// Text that is not a number leaves the stored dieselltft unchanged.
		type(activity, "ltft", "mucho");
		assertEquals(ltft, db.getStringConfigParameter("dieselltft"));
		type(activity, "autodetected_start_meters", "150");
		assertEquals("150", activity.findPreference("autodetected_start_meters").getSummary());
	}

	/** Job 22: makes and models from the server, the stored ones chosen; the new car and kilometres go to the profile. */
	@Test
	public void vehicleDataIsChanged() throws Exception {
		// Stored make and model with their ids, which the vehicle screen is checked to preselect
		// once the lists arrive from StubServer.
		LocalStorage.setString("ls_marca", "BMW");
		LocalStorage.setString("ls_marca_id", "2");
		LocalStorage.setString("ls_modelo", "Serie 3");
		LocalStorage.setString("ls_modelo_id", "22");
		ActivityController<MisDatosActivity> settings = Robolectric.buildActivity(MisDatosActivity.class).setup();
		// opening the settings reads the plate and sends nothing back
		TestSupport.waitFor(() -> LocalStorage.getString("mat") != null);
		tap(settings.get(), "text_marca");
		ChangeInfoVehicleActivity activity = Robolectric.buildActivity(ChangeInfoVehicleActivity.class,
				shadowOf(settings.get()).getNextStartedActivity()).setup().get();
		final Spinner makes = (Spinner) activity.findViewById(R.id.marcas_spinner);
		final Spinner models = (Spinner) activity.findViewById(R.id.modelos_spinner);
		// Models load after makes, so this wait covers both lists and the preselected model.
		TestSupport.waitFor(() -> models.getCount() > 0 && "Serie 3".equals(String.valueOf(models.getSelectedItem())));
		assertEquals("BMW", makes.getSelectedItem().toString());

		// Position 3 of the makes list is the make saved with id 4 and shown later as Ford. Its
		// models load again with Fiesta first, and position 1 is Focus, saved with id 42.
		makes.setSelection(3);
		// Spinner selection callbacks are posted, so the looper is advanced to run them.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		TestSupport.waitFor(() -> "Fiesta".equals(String.valueOf(models.getItemAtPosition(0))));
		models.setSelection(1);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		EditText kms = (EditText) activity.findViewById(R.id.km_vehicle_edittext);
		// A value with a dot is not saved; the single PUT counted below comes from the second
		// click with 25000.
		kms.setText("25.000");
		activity.findViewById(R.id.save_vehicle_info_btn).performClick();
		kms.setText("25000");
		activity.findViewById(R.id.save_vehicle_info_btn).performClick();
		TestSupport.waitFor(() -> "25000".equals(LocalStorage.getString("ls_kms")));
		assertEquals(1, profilePuts());
		assertEquals(Arrays.asList(4, 42, 25000), Arrays.asList(customer.get("car_make_id"), customer.get("car_model_id"),
				customer.get("current_kilometers")));
		// Pausing and resuming the settings screen refreshes the make and model summaries.
		settings.pause().resume();
		assertEquals("Ford", settings.get().findPreference("text_marca").getSummary());
		assertEquals("Focus", settings.get().findPreference("text_modelo").getSummary());
	}

	/** Job 22: with the server out of service no makes come and nothing is chosen; save then sends nothing. */
	@Test
	public void vehicleDataWithoutMakesFromTheServerIsNotSaved() throws Exception {
		StubServer.outOfService(true);
		ChangeInfoVehicleActivity activity = Robolectric.buildActivity(ChangeInfoVehicleActivity.class).setup().get();
		// Waits for the progress dialog of the failed makes request to close.
		TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, ((Spinner) activity.findViewById(R.id.marcas_spinner)).getCount());
		((EditText) activity.findViewById(R.id.km_vehicle_edittext)).setText("25000");
		activity.findViewById(R.id.save_vehicle_info_btn).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // nothing is sent
	}

	/** Job 23: the daily logs are listed newest first; the chosen one goes zipped to an e-mail. */
	@Test
	public void logsAreZippedForEmail() throws Exception {
		// An older text log and a leftover zip; the list screen shows today's log first, then this
		// one, and removes the zip.
		File old = new File(FileLog.getLogDir(), "obdlog_20240101.txt");
		old.getParentFile().mkdirs();
		new FileWriter(old).append("antiguo").close();
		File sent = new File(FileLog.getLogDir(), "obdlog_20231231.zip");
		sent.createNewFile();
		LocalStorage.setBoolean("are_advanced_options_showing", true);
		MisDatosActivity settings = openSettings();
		tap(settings, "send_logs");
		ListLogsActivity activity = Robolectric.buildActivity(ListLogsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		// Row titles use the day/month/year form of each log's date.
		String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		assertEquals(Arrays.asList("Log del " + today, "Log del 01/01/2024"), rows((ListView) activity.findViewById(R.id.listlog_lv)));
		assertFalse(sent.exists());

		// Picking today's row starts a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the
		// zip as EXTRA_STREAM.
		shadowOf((ListView) activity.findViewById(R.id.listlog_lv)).performItemClick(0);
		Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] {"support@company.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File zip = new File(((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		String name = "obdlog_" + new SimpleDateFormat("yyyyMMdd").format(new Date());
		assertEquals(name + ".zip", zip.getName());
		// The first entry is today's .txt log, holding a line the app wrote while the test ran.
		ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
		assertEquals(name + ".txt", in.getNextEntry().getName());
		assertTrue(new String(in.readAllBytes(), "UTF-8").contains("User checking VIN"));
		in.close();
	}

	/** Job 24: the events are grouped by day, newest first, with their time. */
	@Test
	public void eventsAreGroupedByDay() throws Exception {
		// Two events today; the group lists them newest first, each row as hh:mm|text.
		GlobalData.databaseStorage.insertEventInfo("Buscando OBDII");
		GlobalData.databaseStorage.insertEventInfo("Conectando con OBDII");
		LocalStorage.setBoolean("are_advanced_options_showing", true);
		MisDatosActivity settings = openSettings();
		tap(settings, "pref_event_info");
		ListEventsActivity activity = Robolectric.buildActivity(ListEventsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.expandable_list);
		// Expanding the first group adds its child rows to the flattened list that rows reads.
		list.expandGroup(0);
		List<String> rows = rows(list);
		assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), rows.get(0));
		assertTrue(rows.get(1), rows.get(1).matches("\\d\\d:\\d\\d\\|Conectando con OBDII"));
		assertTrue(rows.get(2), rows.get(2).matches("\\d\\d:\\d\\d\\|Buscando OBDII"));
		// One day header plus two events.
		assertEquals(3, rows.size());
	}

	/** The event log keeps the last ten days. */
	@Test
	public void eventLogKeepsTenDays() {
		// Eleven days inserted oldest first; only ten remain, with the newest at the head and the
		// first one dropped.
		for (int day = 1; day <= 11; day++) {
			GlobalData.databaseStorage.insertEventDay(String.format("2024/03/%02d", day));
		}
		List<String> days = new ArrayList<String>();
		for (com.bralelix.obd.models.ListEventInfo info : GlobalData.databaseStorage.getFullDataEventinfo()) {
			days.add(info.getDate());
		}
		assertEquals(10, days.size());
		assertEquals("2024/03/11", days.get(0));
		assertFalse(days.contains("2024/03/01"));
	}
}
