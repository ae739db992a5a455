package com.bralelix.obd.activities;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.dialogs.EnableGPSDialogFragment;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the saved parked-car position on the map and, once the user's own location is known, draws
 * a walking route from the user to the car. The route is downloaded again only after the user has
 * moved at least METERS_TO_UPDATE metres from where it was last requested.
 */
public class DondeAparcadoActivity extends FragmentActivity implements
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapClickListener {
	
	private GoogleMap map;
	private boolean shouldDialogAppear = true;
	/**
	 * Distance in metres, compared against Location.distanceTo, that counts as a real move and
	 * leads to a new route request.
	 */
	private final int METERS_TO_UPDATE = 20;
	private Boolean isGPSActivatedInCellular = false;
	private LatLng myPosition = null;
	private LatLng myCarPosition = null;
	/**
	 * Position from which the current route was requested. It is null until the first location
	 * fix, and it is reset to null when location providers are off, so the next fix is treated as
	 * the first one.
	 */
	private LatLng myInitialPosition = null;
	private ArrayList<LatLng> listRoadPoints = new ArrayList<LatLng>();
	private Polyline ruta;
	/**
	 * Set right before DownloadRoadJSONtask runs; the task reads this field, not its execute
	 * parameters.
	 */
	private String myRoadURL;
	// Indica si hay una ruta seleccionada actualmente en el mapa
	private Boolean isShowingRuta = false;
	// Indica si la posicion actual del usuario ha cambiado ostensiblemente tras el ultimo cálculo de ruta a pie
	private Boolean hasPositionChanged = false;

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_donde_aparcado);

		((GlobalData) getApplication()).getTracker(
				GlobalData.TrackerName.APP_TRACKER);

		initView();
		initMap();

	}
	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to Analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	@Override
	public void onResume() {
		// Runs before shouldDialogAppear is set, but the GPS dialog it may open does not depend on
		// that flag.
		activeMyPosition();
		// Info and error popups are shown only while this is true: from onCreate, where the first
		// initMap call may raise one, up to onPause, and again after each onResume.
		shouldDialogAppear = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		shouldDialogAppear = false;
		super.onPause();
	}
	
	private void initView() {
		ImageView iv = (ImageView) findViewById(R.id.btn_get_park_location);

		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				// GPS is preferred over the network provider. With neither enabled, nothing is
				// saved and an info popup is shown instead.
				if (locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)
						|| locationManager
								.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					if (locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						getLocationWithGPS();
					} else {
						getLocationWithNetwork();
					}
				} else {
					showInfoPopup(getString(R.string.no_gps_saving_park_location_manual));
				}
			}
		});
	}
	
	/**
	 * Saves the last cached GPS fix as the parked-car position; no new fix is requested. With no
	 * cached GPS fix it falls back to the network provider.
	 */
	private void getLocationWithGPS() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location mLastLocation = locationManager
				.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLastLocation == null) {
			if (locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				getLocationWithNetwork();
			} else {
				// Si no hay proveedores disponibles.
				showErrorPopup(getString(R.string.no_loc_avaiable));
			}
		} else {
			// initMap reads these two config values back and, after the map is cleared, redraws
			// the car marker from them.
			GlobalData.databaseStorage.updateConfigParameter("parkedcarlat",
					mLastLocation.getLatitude());
			GlobalData.databaseStorage.updateConfigParameter("parkedcarlng",
					mLastLocation.getLongitude());
			map.clear();
			initMap();
		}
	}
	
	/**
	 * Same as getLocationWithGPS, but uses the network provider's last cached fix and has no
	 * further fallback.
	 */
	private void getLocationWithNetwork() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location mLastLocation = locationManager
				.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (mLastLocation == null) {// Si no hay proveedores disponibles.
			showErrorPopup(getString(R.string.no_loc_avaiable));
		} else {
			GlobalData.databaseStorage.updateConfigParameter("parkedcarlat",
					mLastLocation.getLatitude());
			GlobalData.databaseStorage.updateConfigParameter("parkedcarlng",
					mLastLocation.getLongitude());
			map.clear();
			initMap();
		}
	}
	
	/**
	 * Reads the saved car position and, if there is one, places the car marker, zooms to it and
	 * registers the location and click listeners. Called again after a new position is saved,
	 * following map.clear().
	 */
	private void initMap() {

		map = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.mapGoogle)).getMap();
		myCarPosition = new LatLng(
				GlobalData.databaseStorage
						.getDoubleConfigParameter("parkedcarlat"),
				GlobalData.databaseStorage
						.getDoubleConfigParameter("parkedcarlng"));
		// 0,0 is treated as "no parked position saved". In that case no listeners are set, so no
		// route can be requested.
		if (myCarPosition.latitude == 0.0 && myCarPosition.longitude == 0.0) {
			// Se muestra un popup indicando que no se geolocalizó el coche.
			showInfoPopup(getResources().getString(
					R.string.popup_info_no_car_location));
		} else {
			// El coche se ha posicionado correctamente en el mapa.
			boolean isCarPositionLoaded = true;
			
		
			if(isCarPositionLoaded){
				// Se coloca el marcador del coche en el mapa
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(myCarPosition, 13));
				MarkerOptions markerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.coche_para_mapa));
				map.addMarker(markerOptions.position(myCarPosition).snippet("Aquí es donde has aparcado.").title("Tu coche")
							);
				map.setOnMyLocationChangeListener(this);
				map.setOnMapClickListener(this);
			}
			
				
			// Needed for onMyLocationChange to fire; calculateRoad also checks this flag before
			// doing anything.
			map.setMyLocationEnabled(true);

			// Se desactivan algunas opciones no necesarias para esta vista.
			map.getUiSettings().setTiltGesturesEnabled(false);
			map.getUiSettings().setRotateGesturesEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(true);
		}
	}
	
	
	/**
	 * Comprueba si el GPS está activado o no. Si no está activado, muestra un
	 * popup invitando al usuario a activarlo y se borra la ruta dibujada en
	 * el mapa.
	 */
	public void activeMyPosition() {
		// With both providers off, the drawn route and both stored positions are dropped so that
		// the next fix starts a fresh route, and the user is asked to enable location.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Se comprueba si el GPS, servicios de ubicación o ambos están
		// activados en el dispositivo.
		if (!locationManager
				.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !locationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			// Si no hay conexión activa con el GPS, se indica que NO se tiene
			// constancia de que la posición del usuario se ha podido
			// actualizar.
			deleteRoute();
			isGPSActivatedInCellular = false;
			myPosition = null;
			myInitialPosition = null;
			EnableGPSDialogFragment enableGPSDialogFragment = new EnableGPSDialogFragment();
			enableGPSDialogFragment.show(getSupportFragmentManager(),
					"Enable GPS Dialog");
		} else {
			// Si la ubicación está activada, GPS = true.
			isGPSActivatedInCellular = true;
		}
	}
	
	/**
	 * Se encuadra el mapa para que se observen los marcadores correspondientes
	 * al coche y al usuario.
	 */
	public void centerMap() {
		// Does nothing until the first location fix. Bounds are built from both points and padded
		// by 80 pixels.
		if (myPosition != null) {
			LatLngBounds mapBounds = new LatLngBounds.Builder().include(
					myCarPosition).include(myPosition).build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds,
					80));
		}
	}
	/**
	 * Permite dibujar la ruta a pie desde la posición del GPS y el aparcamiento
	 * 
	 * @param carPosition
	 */
	private void calculateRoad(LatLng carPosition) {
		// Three outcomes: ask for location if the layer is off; only reframe the map if a route is
		// shown and the user has not moved far; otherwise download a new route once a first fix
		// exists. With no fix yet nothing happens, and the first fix calls this again.
		if (!map.isMyLocationEnabled()) {
			// Se debe tener la ubicación activada para poder usar esta función.
			activeMyPosition();
		} else if (isShowingRuta == true && hasPositionChanged == false) {
			// Si hay una ruta calculada en pantalla y la posición del usuario
			// no ha cambiado sustancialmente, centramos el mapa sin volver a
			// pedir el json para la ruta.
			centerMap();
		} else if (myInitialPosition != null) {
			// Si no hay una ruta calculada todavía en pantalla o la posición
			// actual del usuario ha cambiado ostensiblemente, se descarga el
			// JSON con los puntos de la ruta.
			myRoadURL = construirURL(myPosition, carPosition);
			// An AsyncTask instance runs only once, so a new task is created for every download.
			DownloadRoadJSONtask JSONDownloader = new DownloadRoadJSONtask();
			JSONDownloader.execute();
		}
		// Si no se cumple ninguna de las condiciones anteriores, eso quiere
		// decir que aún no nos hemos posicionado en el mapa.
	}
	/**
	 * Contruye la URL necesaria para que la aplicación descargue el JSON que
	 * contiene la ruta.
	 * 
	 * @param origin
	 * @param destination
	 * @return la URL de la consulta de la ruta a pie
	 */
	private String construirURL(LatLng origin, LatLng destination) {
		// Double.toString always uses a dot as decimal separator, whatever the locale. Example:
		// origin 40.4,-3.7 gives "origin=40.4,-3.7".
		StringBuffer urlString = new StringBuffer();
		urlString.append("http://maps.googleapis.com/maps/api/directions/json?origin=");
		urlString.append(Double.toString(origin.latitude));
		urlString.append(",");
		urlString.append(Double.toString(origin.longitude));
		urlString.append("&destination=");
		urlString.append(Double.toString(destination.latitude));
		urlString.append(",");
		urlString.append(Double.toString(destination.longitude));
		urlString.append("&,OK&sensor=true&mode=walking");
		return urlString.toString();
	}
	/**
	 * Recorre la información del JSON que se le pasa como parámetro y obtiene
	 * los puntos de la ruta. Estos puntos se guardan en una ArrayList.
	 * 
	 * @param contenidoJSON
	 * @throws JSONException
	 */
	private void recorrerJSON(String contenidoJSON) throws JSONException {
		// Cleared first so points from a previous route are never mixed with the new one, even if
		// parsing fails partway.
		listRoadPoints.clear();
		JSONObject jsonObject;
		try {
			// ---------------- INFORMACION GENERAL DE LA RUTA
			jsonObject = new JSONObject(contenidoJSON);
			// Crear un nuevo array JSON con todos los resultados de la
			// consulta.
			JSONArray jsonArray = jsonObject.getJSONArray("routes")
					.getJSONObject(0).getJSONArray("legs").getJSONObject(0)
					.getJSONArray("steps");

			// Only the first route and its first leg are used. The start of the first step is
			// added once. Each step then adds its decoded polyline points followed by its end
			// location, which keeps the points in walking order.
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject ruta = jsonArray.getJSONObject(i);
				JSONObject startLocation = ruta.getJSONObject("start_location");
				JSONObject polyline = ruta.getJSONObject("polyline");
				JSONObject endLocation = ruta.getJSONObject("end_location");

				if (i == 0){ // el primer punto de la direccion
					listRoadPoints.add(new LatLng(Double
							.parseDouble(startLocation.getString("lat")),
							Double.parseDouble(startLocation.getString("lng"))));
				}
				// aqui insertar todos los puntos de la linea
				insertPolylinePoints(polyline);
				listRoadPoints.add(new LatLng(Double.parseDouble(endLocation
						.getString("lat")), Double.parseDouble(endLocation
						.getString("lng"))));
			}
			// Reached only when the whole JSON was parsed; on a JSONException the previous
			// polyline stays on the map.
			drawRoadPath();

		} catch (JSONException jsone) {
			showErrorPopup("No se pudo generar la ruta a partir de los datos obtenidos.");
		}
	}

	// Decodifica la polilínea codificada del paso y añade sus puntos a la ruta.
	private void insertPolylinePoints(JSONObject polyline){
		try{
			String encodedString=polyline.getString("points");
			int index = 0, len = encodedString.length();
			double lat = 0, lng = 0;
			// Each point is stored as two variable-length numbers, latitude then longitude. Each
			// number is the difference from the previous point in units of 1e-5 degrees.
			while (index < len) {
				int b, shift = 0, result = 0;
				// Every character minus 63 holds 5 data bits, and bit 0x20 set means another chunk
				// follows. Chunks are joined least significant first.
				do {
					b = encodedString.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				// The lowest bit carries the sign, and odd values are negative. Example: result 4
				// gives +2; result 3 gives ~1 = -2.
				double dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				// Deltas accumulate, so each point depends on all earlier ones in the same string;
				// the sums start at zero for every step.
				lat += dlat;
				shift = 0;
				result = 0;
				do {
					b = encodedString.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				double dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				lng += dlng;
	
				// Example: a running total of 4040000 becomes 40.4 degrees.
				listRoadPoints.add(
						new LatLng(lat / 1E5, lng / 1E5));
			}
		}catch (JSONException jsone) {
			showErrorPopup("No se pudo generar la ruta a partir de los datos obtenidos.");
		}
	}
	private void drawRoadPath() {
		PolylineOptions routePathOptions = new PolylineOptions();
		// Only one route polyline is kept on the map at a time.
		if (ruta != null) {
			// Si hay una ruta anterior se borra
			ruta.remove();
		}
		ruta = map.addPolyline(routePathOptions.addAll(listRoadPoints)
				.color(Color.rgb(228, 35, 19)).width(10));
		// The camera is reframed only for the first route drawn. Later redraws after the user
		// moves keep the current camera until deleteRoute resets the flag.
		if (isShowingRuta == false) {
			// Si no se estaba mostrando ninguna ruta antes y no es una
			// recolocación de la
			// ruta, encuadramos el mapa de forma que salgan los puntos.
			// El movimiento brusco de la ruta se produce porque anteriormente
			// habíamos enfocado el mapa al coche.
			centerMap();
		}
		isShowingRuta = true;
	}
	/**
	 * Permite borrar la ruta obtenida del mapa, inicializa algunas variables
	 * del is showing ruta
	 */
	private void deleteRoute() {
		// Does nothing when no route has been drawn.
		if (ruta != null) {
			isShowingRuta = false;
			listRoadPoints.clear();
			ruta.remove();
		}
	}
	/**
	 * Calcula si la posición del usuario ha cambiado de forma ostensible y, si
	 * es así, cambia hasPositionChanged a true.
	 */
	private void calculateIfPositionHasChanged() {
		// Called only after both myPosition and myInitialPosition are set. The flag is only set
		// here, never cleared; onMyLocationChange clears it after requesting the new route.
		Location myPositionLocation = new Location("");
		myPositionLocation.setLatitude(myPosition.latitude);
		myPositionLocation.setLongitude(myPosition.longitude);
		Location myInitialPositionLocation = new Location("");
		myInitialPositionLocation.setLatitude(myInitialPosition.latitude);
		myInitialPositionLocation.setLongitude(myInitialPosition.longitude);
		float distanceBetweenPositions = myPositionLocation
				.distanceTo(myInitialPositionLocation);
		// Example: a move of 25 m sets the flag, and the route is requested on the following
		// location update, not this one.
		if (distanceBetweenPositions >= METERS_TO_UPDATE) {
			// Se considera que la posición ha cambiado si la posición actual
			// dista
			// más de x metros de la posición inicial.
			hasPositionChanged = true;
		}
	}
	/**
	 * Al pulsar en el mapa se calcula la ruta o se centra el mapa en ella.
	 */

	@Override
	public void onMapClick(LatLng point) {
		// The tapped point is ignored; a tap always routes to the car.
		calculateRoad(myCarPosition);

	}

	@Override
	public void onMyLocationChange(Location location) {
		// Cuando cambia la posición del usuario en el mapa se llama a esta
		// función.
		// Se actualiza la posición del usuario, que se guarda en myPosition.
		myPosition = new LatLng(location.getLatitude(), location.getLongitude());
		// myInitialPosition must be set before calling calculateRoad, which downloads only when it
		// is non-null.
		if (myInitialPosition == null) {
			// Será verdad cuando se obtiene la ubicación por primera vez.
			myInitialPosition = myPosition;
			calculateRoad(myCarPosition);
			hasPositionChanged = false;
		} else {
			if (hasPositionChanged == false) {
				// Si la posición del usuario no ha cambiado anteriormente de
				// forma ostensible calculamos si es suficiente el desplazamiento.
				calculateIfPositionHasChanged();
			} else {
				// Si la posición del usuario ha cambiado ostensiblemente
				// se vuelve a generar la ruta de nuevo.
				myInitialPosition = myPosition;
				// hasPositionChanged is still true during this call, so calculateRoad skips the
				// reframe-only branch and downloads. The flag is cleared only afterwards.
				calculateRoad(myCarPosition);
				// Volvemos a indicar que todavía no ha cambiado.
				hasPositionChanged = false;
			}
		}
	}
	
	
	/**
	 * Muestra un popup con el texto que se le pase como parametro. En este caso tipo informacion
	 */
	private void showInfoPopup(String msg) {
		if (shouldDialogAppear) {
			InfoPopupFragment infoPopup = new InfoPopupFragment();
			infoPopup.setType(InfoPopupFragment.INFOPOPUP);// tipo informacion
			infoPopup.setPopupText(msg);
			infoPopup.show(getSupportFragmentManager(), "Info Popup donde aparcado");
		}
	}
	/**
	 * Muestra un popup con el texto que se le pase como parametro tipo error
	 */
	private void showErrorPopup(String msg) {
		if (shouldDialogAppear) {
			InfoPopupFragment errorPopup = new InfoPopupFragment();
			errorPopup.setType(InfoPopupFragment.ERRORPOPUP);//error
			errorPopup.setPopupText(msg);
			errorPopup.show(getSupportFragmentManager(), "Error Popup Donde aparcado");
		}
	}
	/**
	 * Modifica el boton menu para que no se active
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Se connecta a internet, si hay conexion, con la url: "http://maps.googleapis.com/maps/api/directions/json?"
	 * Descarga el resultado JSON en forma de cadena. Este JSON lleva todos los datos de la ruta
	 * A traves del metodo onPostExecute se va recorriendo la cadena y obteniendo la informacion importante de la misma
	 */
	private class DownloadRoadJSONtask extends AsyncTask<String, Integer, String> {
		/**
		 * Runs off the main thread. Returns the full response body with a newline after each line,
		 * or null if the request or read fails.
		 */
		@Override
		protected String doInBackground(String... params) {
			String contenidoJSON = null;
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(myRoadURL);
			try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
				HttpEntity httpEntity = httpResponse.getEntity();
				InputStream inputStream = httpEntity.getContent();
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(inputStream, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = bufferedReader.readLine()) != null) {
					sb.append(line + "\n");
				}
				contenidoJSON = sb.toString();
			} catch (Exception e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showErrorPopup("No se pudo obtener la ruta a tu coche.\n Comprueba que dispones de conexión a internet");
					}
				});
			} finally {
				httpClient.getConnectionManager().shutdown();
			}
			return contenidoJSON;
		}

		@Override
		protected void onPostExecute(String result){
			try {
				// Exceptions from parsing, including those from a null result, are swallowed here,
				// so no route is drawn.
				recorrerJSON(result);
			} catch (Exception e) {
				// error durante la obtención del JSON
			}
		}
	}
}
