/*
 * Exercises the route history list, the route detail map and the PID chart screens against routes
 * added to StubServer through addRoute. addRoute flattens a route summary and "key=value&..."
 * notification strings into the form fields, keyed by index. Helpers build a screen from an intent
 * carrying routeId and wait for the asynchronous answer to fill a list or draw a polyline. They
 * also turn markers, charts and popups into sorted strings, so assertions ignore drawing order.
 * GlobalData.detailRouteTrack is shared state; tests set it to null before opening another route,
 * and listRequests counts fetched pages.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.ObdTestRunner;
import com.bralelix.obd.R;
import com.bralelix.obd.TestSupport;
import com.bralelix.obd.models.Graphic;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteDetail;
import com.bralelix.obd.requests.HttpRouteLists;
import com.bralelix.obd.stubs.server.StubServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 17-19: the route history (paged), a route's map with its event filters and OBD data, and
 * its PID charts, on routes kept by the server stand-in as the app uploads them.
 */
@RunWith(ObdTestRunner.class)
public class RouteScreensTest {

	/**
	 * A is the route's origin and C its destination in the summary; B is the middle point where
	 * the OBD data event and the first three PID readings sit.
	 */
	private static final String A = "&latitude=40.41&longitude=-3.7";
	private static final String B = "&latitude=40.42&longitude=-3.69";
	private static final String C = "&latitude=40.43&longitude=-3.68";
	/** Route points, a trouble code, events and PID readings (three at B, three at C). */
	private static final String[] TRIP = {"obd_notification_type_id=1" + A, "obd_notification_type_id=1" + B,
			"obd_notification_type_id=1" + C, "obd_notification_type_id=2&obd_str_code=P0075",
			"obd_notification_type_id=4&event_type=acc" + A, "obd_notification_type_id=4&event_type=data_obd" + B,
			pid("210C", "850", B), pid("210D", "40", B), pid("2132", "10", B),
			pid("210C", "900", C), pid("210D", "50", C), pid("2132", "12", C)};

	/**
	 * Api key of the logged-in account; addRoute files routes under it so the list and detail
	 * requests find them.
	 */
	private String apiKey;

	/**
	 * Builds a type 3 notification; for example, pid("210D", "40", B) gives
	 * obd_notification_type_id=3&obd_hex_code=0x210D&value=40&latitude=40.42&longitude=-3.69.
	 */
	private static String pid(String hex, String value, String at) {
		return "obd_notification_type_id=3&obd_hex_code=0x" + hex + "&value=" + value + at;
	}

	@Before
	public void setUp() {
		TestSupport.startServer();
		apiKey = (String) TestSupport.logIn("ana@correo.es", "secreto1").get("api_key");
		// as ListRoutesActivity leaves it before opening a route
		GlobalData.detailRouteTrack = null;
	}

	/** A route as the app posts it: its summary, then obd_notifications[i][key] from "key=value&..." each. */
	private int addRoute(String obdLink, String beginDate, String... notifications) {
		// Key and value pairs read two at a time. begin_date is reused as end_date, and values
		// such as 12.3 km and 2 sudden accelerations are what the detail screen is checked
		// against.
		String[] summary = {"origin_latitude", "40.41", "origin_longitude", "-3.7", "destination_latitude", "40.43",
				"destination_longitude", "-3.68", "begin_date", beginDate, "end_date", beginDate, "obd_link", obdLink,
				"fuel_consumption", "1.25", "total_kilometers", "12.3", "num_speeding", "1",
				"num_sudden_acceleration", "2", "num_halt", "0", "avg_speed", "45", "score", "4",
				"begin_address", "Calle Mayor 1, Madrid", "end_address", "Gran Vía 2, Madrid"};
		// LinkedHashMap keeps the insertion order of the fields; a repeated key would overwrite
		// the earlier value.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (int i = 0; i < summary.length; i += 2) {
			fields.put(summary[i], summary[i + 1]);
		}
		for (int i = 0; i < notifications.length; i++) {
			for (String pair : notifications[i].split("&")) {
				// For notification 0, "obd_notification_type_id=1&latitude=40.41&longitude=-3.7"
				// gives obd_notifications[0][obd_notification_type_id]=1 and two more fields. A
				// pair with no '=' would throw ArrayIndexOutOfBoundsException.
				fields.put("obd_notifications[" + i + "][" + pair.split("=")[0] + "]", pair.split("=")[1]);
			}
		}
		// The id StubServer assigns is the routeId that open later passes to the screens.
		return (Integer) StubServer.addRoute(apiKey, fields).get("id");
	}

	/**
	 * Creates, starts and resumes the screen with routeId in its intent, the extra both detail
	 * screens read.
	 */
	private static <T extends Activity> T open(Class<T> screen, int routeId) {
		return Robolectric.buildActivity(screen, new Intent().putExtra("routeId", routeId)).setup().get();
	}

	private static ListView loadedList(ListRoutesActivity screen) throws Exception {
		final ListView list = (ListView) screen.findViewById(R.id.lv_route_list);
		// The adapter is only set once the first page has arrived, so its presence marks the list
		// as loaded.
		TestSupport.waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** Clicks the "more routes" footer (the list's last item); with a page to come, waits for it. */
	private static void clickFooter(final ListView list, boolean morePages) throws Exception {
		// The count is taken before the click so the wait can see the list grow; with no page to
		// come, the wait passes at once.
		final int count = list.getCount();
		// Scrolls the footer into view so the last visible child is the footer's row.
		list.setSelection(count - 1);
		ShadowLooper.idleMainLooper();
		list.performItemClick(list.getChildAt(list.getChildCount() - 1), count - 1, count - 1);
		TestSupport.waitFor(() -> !morePages || list.getCount() > count);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Each page fetched is one GET on /api/obd_routes in the request log.
	 */
	private static int listRequests() {
		return Collections.frequency(StubServer.requests(), "GET /api/obd_routes");
	}

	private static GoogleMap map(DetailRouteActivity screen) throws Exception {
		final GoogleMap map = ((SupportMapFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.mapGoogleDetailRoute)).getMap();
		// The polyline is drawn once the detail answer arrives, so the map is returned only after
		// the route is on it.
		TestSupport.waitFor(() -> !map.getPolylines().isEmpty());
		return map;
	}

	/**
	 * Each marker becomes "title lat,lng" and the list is sorted. Duplicates are kept, as the two
	 * markers at A later show.
	 */
	private static List<String> markers(GoogleMap map) {
		List<String> markers = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			markers.add(marker.getTitle() + " " + marker.getPosition().latitude + "," + marker.getPosition().longitude);
		}
		Collections.sort(markers);
		return markers;
	}

	/** The charts shown, "name [values]", sorted. */
	private static List<String> charts(final DetailRouteStatisticsActivity screen) throws Exception {
		// Waits for the chart adapter, then renders each Graphic as its name followed by its list
		// of values.
		TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.list_view_graphics)).getAdapter() != null);
		Adapter adapter = ((ListView) screen.findViewById(R.id.list_view_graphics)).getAdapter();
		List<String> charts = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Graphic chart = (Graphic) adapter.getItem(i);
			charts.add(chart.getName() + " " + chart.getListValues());
		}
		Collections.sort(charts);
		return charts;
	}

	/**
	 * Expects the popup to be showing already; a missing tag ends in a NullPointerException.
	 */
	private static String popupText(FragmentActivity screen, String tag) {
		DialogFragment popup = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) popup.getDialog().findViewById(R.id.popup_error_msg_txt)).getText().toString();
	}

	@Test
	public void historyFromTheDrawerIsPagedTenRoutesAtATime() throws Exception {
		// Twelve routes on successive days, with even days taking obd_link "1"; day 12 is the
		// newest, so route 12 is listed first.
		for (int day = 1; day <= 12; day++) {
			addRoute(day % 2 == 0 ? "1" : "6", String.format("202405%02d1030", day)); // OBD and auto-detected
		}
		PrincipalActivity principal = Robolectric.buildActivity(PrincipalActivity.class).setup().get();
		((ListView) principal.findViewById(R.id.left_drawer)).performItemClick(null, 0, 0);
		ListRoutesActivity screen = Robolectric.buildActivity(ListRoutesActivity.class,
				TestSupport.startedActivity(ListRoutesActivity.class)).setup().get();
		ListView list = loadedList(screen);
		assertEquals(11, list.getCount()); // ten routes, newest first, and the footer
		assertEquals(12, ((Track) list.getItemAtPosition(0)).getId());
		assertEquals("Calle Mayor 1, Madrid",
				((TextView) list.getChildAt(0).findViewById(R.id.principal_historico_address_a)).getText().toString());

		// The second page adds the two remaining routes: 10 + 2 + footer gives 13 rows, with route
		// 1 at position 11.
		clickFooter(list, true);
		assertEquals(13, list.getCount());
		assertEquals(1, ((Track) list.getItemAtPosition(11)).getId());
		// no page after the last: the footer goes away and nothing is asked
		clickFooter(list, false);
		// Only two list requests were made, so the second footer click asked for nothing.
		assertEquals(2, listRequests());
		// Row 12 is the footer, hidden once no page remains.
		assertEquals(View.GONE, list.getAdapter().getView(12, null, list).getVisibility());

		// Row 0 is route 12, an obd_link "1" route, which opens the map detail with its id.
		list.performItemClick(null, 0, 0);
		assertEquals(12, TestSupport.startedActivity(DetailRouteActivity.class).getIntExtra("routeId", -1));
	}

	@Test
	public void withoutAPremiumAdapterOnlyOneMorePageIsShown() throws Exception {
		// Twenty-one routes: two pages of ten plus the footer make the 21 rows checked below.
		for (int day = 1; day <= 21; day++) {
			addRoute("1", String.format("202405%02d1030", day));
		}
		// With lastobdocnnected at 0 the second page still loads, but the third is refused with a
		// popup and no request.
		GlobalData.databaseStorage.updateConfigParameter("lastobdocnnected", 0);
		ListRoutesActivity screen = Robolectric.buildActivity(ListRoutesActivity.class).setup().get();
		ListView list = loadedList(screen);
		clickFooter(list, true);
		assertEquals(21, list.getCount());
		clickFooter(list, false);
		assertEquals(2, listRequests());
		assertEquals("Para ver más rutas necesitas un dispositivo OBD Premium.",
				popupText(screen, "Error Popup List Routes"));
	}

	@Test
	public void listFiltersAutoDetectedRoutesOpensObdRoutesOnTheirChartsAndLogsOutARefusedUser() throws Exception {
		addRoute("6", "202405011030");
		int obd = addRoute("1", "202405021030");
		// With showautodetected at 0 the obd_link "6" route is left out of the list. With
		// filterwindowmap at 0, a clicked obd_link "1" route opens its charts instead of its map.
		GlobalData.databaseStorage.updateConfigParameter("showautodetected", 0);
		GlobalData.databaseStorage.updateConfigParameter("filterwindowmap", 0);
		ListView list = loadedList(Robolectric.buildActivity(ListRoutesActivity.class).setup().get());
		// One route plus the footer.
		assertEquals(2, list.getCount());
		list.performItemClick(null, 0, 0);
		assertEquals(obd, TestSupport.startedActivity(DetailRouteStatisticsActivity.class).getIntExtra("routeId", -1));

		// An api key StubServer does not know gets the next list request refused, which shows an
		// error, clears the logged flag and starts Login.
		GlobalData.databaseStorage.updateConfigParameter("api_key", "revocada");
		final ListRoutesActivity refused = Robolectric.buildActivity(ListRoutesActivity.class).setup().get();
		TestSupport.waitFor(() -> refused.getSupportFragmentManager().findFragmentByTag("Error Popup List Routes") != null);
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		TestSupport.startedActivity(LoginRegisterActivity.class);
	}

	@Test
	public void anErrorArrivingWhileTheListIsInTheBackgroundShowsNoPopup() throws Exception {
		GlobalData.databaseStorage.updateConfigParameter("api_key", "revocada");
		// the user leaves the screen before the answer comes back
		ActivityController<ListRoutesActivity> list = Robolectric.buildActivity(ListRoutesActivity.class)
				.create().start().resume().pause().saveInstanceState(new Bundle()).stop();
		// The cleared logged flag shows the refusal was handled even though the stopped screen
		// added no popup.
		TestSupport.waitFor(() -> !GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged"));
		assertNull(list.get().getSupportFragmentManager().findFragmentByTag("Error Popup List Routes"));
	}

	@Test
	public void detailDrawsTheRouteWithItsEventFiltersAndObdData() throws Exception {
		// TRIP posts three route points, a trouble code, an acceleration event at A, an OBD data
		// event at B and six PID readings.
		int route = addRoute("1", "202405011030", TRIP);
		DetailRouteActivity screen = open(DetailRouteActivity.class, route);
		GoogleMap map = map(screen);
		// Only the type 1 points make up the polyline, in the order they were posted.
		assertEquals(Arrays.asList(new LatLng(40.41, -3.7), new LatLng(40.42, -3.69), new LatLng(40.43, -3.68)),
				map.getPolylines().get(0).getPoints());
		assertEquals("12.3", ((TextView) screen.findViewById(R.id.principal_historico_distancia)).getText().toString());
		assertEquals("2", ((TextView) screen.findViewById(R.id.principal_historico_aceleraciones)).getText().toString());
		// every event filter starts off: only the start and end markers
		assertEquals(Arrays.asList("NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.43,-3.68"), markers(map));

		// Turning on the statistic and acceleration filters adds the acceleration marker at A and
		// the OBD data marker at B; the acceleration choice is stored as filteracc.
		screen.findViewById(R.id.filter_statistic).performClick();
		screen.findViewById(R.id.filter_accelerations).performClick();
		assertEquals(Arrays.asList("NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.43,-3.68",
				"OBDDATA 40.42,-3.69"), markers(map));
		assertTrue(GlobalData.databaseStorage.getBooleanConfigParameter("filteracc"));

		// Clicking the OBD data marker at B opens a popup listing the PID readings taken there.
		for (Marker marker : map.getMarkers()) {
			if (marker.getTitle().equals("OBDDATA")) {
				map.performMarkerClick(marker);
			}
		}
		ShadowLooper.idleMainLooper();
		DialogFragment data = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Info Popup");
		Adapter readings = ((ListView) data.getDialog().findViewById(R.id.list_view_obd_data_detail)).getAdapter();
		List<String> values = new ArrayList<String>();
		for (int i = 0; i < readings.getCount(); i++) {
			values.add(((PID) readings.getItem(i)).getType() + "=" + ((PID) readings.getItem(i)).getValue());
		}
		Collections.sort(values);
		// The hex codes come back in lower case, and only the three readings at B are listed, not
		// those at C.
		assertEquals(Arrays.asList("210c=850", "210d=40", "2132=10"), values);
	}

	@Test
	public void storedFiltersTurnOffInOneClickAutoDetectedRoutesHaveNoScoreAndUnknownOnesClose() throws Exception {
		int route = addRoute("1", "202405011030", TRIP);
		// With filteracc stored beforehand, the acceleration marker shows at once, making three
		// markers with the start and end. One click turns it off and clears the stored flag.
		GlobalData.databaseStorage.updateConfigParameter("filteracc", 1);
		DetailRouteActivity screen = open(DetailRouteActivity.class, route);
		GoogleMap map = map(screen);
		assertEquals(3, map.getMarkers().size());
		screen.findViewById(R.id.filter_accelerations).performClick();
		assertFalse(GlobalData.databaseStorage.getBooleanConfigParameter("filteracc"));
		assertEquals(Arrays.asList("NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.43,-3.68"), markers(map));

		// Reset as in setUp before another route is opened.
		GlobalData.detailRouteTrack = null;
		screen = open(DetailRouteActivity.class, addRoute("6", "202405021030", TRIP));
		// The obd_link "6" route still draws all three points but hides its score and the charts
		// button.
		assertEquals(3, map(screen).getPolylines().get(0).getPoints().size());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.detailroute_score).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.btn_graphics).getVisibility());

		GlobalData.detailRouteTrack = null;
		// Route 99 was never added, so the detail request fails; accepting its error popup
		// finishes the screen.
		final DetailRouteActivity unknown = open(DetailRouteActivity.class, 99);
		TestSupport.waitFor(() -> unknown.getSupportFragmentManager().findFragmentByTag("Error Popup Detail route") != null);
		DialogFragment error = (DialogFragment) unknown.getSupportFragmentManager()
				.findFragmentByTag("Error Popup Detail route");
		error.getDialog().findViewById(R.id.btn_popup_info_aceptar).performClick();
		assertTrue(unknown.isFinishing());
	}

	@Test
	public void aRecreatedAutoDetectedRouteIsDrawnAgainWithItsEventsAndFilters() throws Exception {
		GlobalData.databaseStorage.updateConfigParameter("filteracc", 1);
		ActivityController<DetailRouteActivity> detail = Robolectric.buildActivity(DetailRouteActivity.class,
				new Intent().putExtra("routeId", addRoute("6", "202405021030", TRIP))).setup();
		map(detail.get());
		// recreate destroys and rebuilds the activity; the new map must again show the route, the
		// acceleration marker from the stored filter and the filter button.
		detail.recreate();
		GoogleMap map = map(detail.get());
		assertEquals(3, map.getPolylines().get(0).getPoints().size());
		assertEquals(Arrays.asList("NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.41,-3.7", "NO_OBDDATA 40.43,-3.68"), markers(map));
		assertEquals(View.VISIBLE, detail.get().findViewById(R.id.filter_accelerations).getVisibility());
	}

	@Test
	public void statisticsShowAChartPerPidAndThePidsCanBeChosen() throws Exception {
		int route = addRoute("1", "202405011030", TRIP);
		DetailRouteActivity detail = open(DetailRouteActivity.class, route);
		map(detail);
		detail.findViewById(R.id.btn_graphics).performClick();
		// The charts screen is built from the intent the charts button started.
		DetailRouteStatisticsActivity screen = Robolectric.buildActivity(DetailRouteStatisticsActivity.class,
				TestSupport.startedActivity(DetailRouteStatisticsActivity.class)).setup().get();
		assertEquals("Calle Mayor 1, Madrid",
				((TextView) screen.findViewById(R.id.statistic_historico_address_a)).getText().toString());
		// 2132 is among the PIDs to show, but only a premium adapter charts more than the free three
		assertEquals(Arrays.asList("Revoluciones del motor [850.0, 900.0]", "Velocidad del vehículo [40.0, 50.0]"),
				charts(screen));

		screen.findViewById(R.id.detailroute_stats_more_statistics).performClick();
		ShadowLooper.idleMainLooper();
		DialogFragment choice = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Info Popup");
		ListView pids = (ListView) choice.getDialog().findViewById(R.id.lv_select_graphic);
		// The choice dialog lists all three PIDs of the route, including 2132, which has no chart
		// yet. The loop finds the row holding 210d instead of relying on its position.
		assertEquals(3, pids.getCount());
		int speed = 0;
		while (!"210d".equals(pids.getItemAtPosition(speed))) {
			speed++;
		}
		pids.performItemClick(pids.getChildAt(speed), speed, speed);
		// Unticking 210d and confirming stores it as not shown and leaves one chart.
		choice.getDialog().findViewById(R.id.btn_statistics_confirm_aceptar).performClick();
		assertFalse(GlobalData.databaseStorage.isPidShowing("210d"));
		assertEquals(Arrays.asList("Revoluciones del motor [850.0, 900.0]"), charts(screen));
	}

	@Test
	public void chartsGroupReadingsByPositionAndNeedTwoOfThem() throws Exception {
		// With lastobdocnnected at 1, the 2132 readings are charted as well.
		GlobalData.databaseStorage.updateConfigParameter("lastobdocnnected", 1);
		DetailRouteStatisticsActivity screen = open(DetailRouteStatisticsActivity.class,
				addRoute("1", "202405011030", TRIP));
		// Each chart holds one value per position; for 210C, that is 850 at B and 900 at C.
		assertEquals(Arrays.asList("Presión de vapor del sistema evaporativo [10.0, 12.0]",
				"Revoluciones del motor [850.0, 900.0]", "Velocidad del vehículo [40.0, 50.0]"), charts(screen));

		GlobalData.detailRouteTrack = null;
		// One reading each of 210C and 210D, both at B, gives one value per PID, and no chart is
		// made from that.
		screen = open(DetailRouteStatisticsActivity.class, addRoute("1", "202405021030", TRIP[0], TRIP[6], TRIP[7]));
		assertTrue(charts(screen).isEmpty());

		GlobalData.detailRouteTrack = null;
		// Points alone, with no PID readings, bring the not-enough-data error popup.
		final DetailRouteStatisticsActivity gpsOnly = open(DetailRouteStatisticsActivity.class,
				addRoute("1", "202405031030", TRIP[0], TRIP[1]));
		final String tag = "Error Popup Detail Route Stadistics";
		TestSupport.waitFor(() -> gpsOnly.getSupportFragmentManager().findFragmentByTag(tag) != null);
		assertEquals("Esta ruta no tiene datos suficientes para mostrar gráficas.", popupText(gpsOnly, tag));
	}

	/** A 200 without the routes or the route asked for is an error only: no list or detail follows. */
	@Test
	public void anAnswerWithoutTheRoutesIsAnErrorOnly() throws Exception {
		// Neither request gets routes or a route from this path's answer; heard must record only
		// an error with a null payload.
		String terms = "https://service.example/api/terms_versions/last";
		assertEquals("[error null]", TestSupport.heard(listener -> new HttpRouteLists(listener, "get"), terms));
		assertEquals("[error null]", TestSupport.heard(listener -> new HttpRouteDetail(listener, "get"), terms));
	}
}
