/*
 * Shows one recorded driving route on a map, with its summary figures, event markers and filter
 * buttons. The track comes either from the static cache in GlobalData or from an HttpRouteDetail
 * request whose result arrives in onHttpTaskDataComplete. That result is stored back in the cache.
 * The track type then picks a drawing method: type 1 draws a red line, type 3 draws numbered point
 * markers, and any other type draws an autodetected line and hides the score. The filter buttons
 * write on/off flags to the config database and redraw, and addMakers reads those flags to decide
 * which event markers to place. A separate chain (showAutoDetected, DownloadRoadJSONtask,
 * recorrerJSON, insertPolylinePoints, drawRoadPath, centerMap) fetches a directions response,
 * decodes it into listRoadPoints and draws it in blue; it depends on the fields myRoadURL,
 * startRoute and endRoute being set before the download starts.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.dialogs.DetailRouteObdData;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.ListPids;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteDetail;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.static_classes.LogOutUser;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own route request (HttpDataTaskListener) and for popups
 * (QuestionListener), so request results and popup clicks both come back to this activity.
 */
public class DetailRouteActivity extends ActionBarActivity implements HttpDataTaskListener, QuestionListener {
    private GoogleMap map;
    private ProgressDialog pd;
    /**
     * Taken from the "routeId" intent extra, or -1 when that extra is missing; it is used in the
     * request path and passed on to the statistics screen.
     */
    private int routeId;
    /**
     * Holds the same list object as GlobalData.detailRoutePoints. Every draw method reads its
     * first and last entries, which is why each one checks for a non-empty list first.
     */
    private ArrayList<LatLng> route;
    private ArrayList<EventRoute> events;
    /**
     * Set from the track type. The filter click handlers use it to pick the redraw method: 1 calls
     * drawMap, 3 calls drawMapNotAccurated, and any other value calls drawAutoDetectedMap.
     */
    private int routeType;

    // Permite averiguar la ruta estimada (autodetected). El resto de rutas se conocen por gps
    private String myRoadURL;
    /**
     * Filled by recorrerJSON and insertPolylinePoints, and emptied at the start of each parse so
     * that a second response does not add to the first.
     */
    private ArrayList<LatLng> listRoadPoints = new ArrayList<LatLng>();
    /**
     * Together with endRoute, set by showAutoDetected and later read by centerMap. Both must be
     * assigned before the download task finishes, or the bounds builder gets null points.
     */
    private LatLng startRoute;
    private LatLng endRoute;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_route);

        // Obtain the shared Tracker instance.
        GlobalData application = (GlobalData) getApplication();
        application.getTracker(GlobalData.TrackerName.APP_TRACKER);



        Intent intent = getIntent();
        // When the extra is absent, the default -1 still goes into the request path, so the server
        // is asked for route -1.
        routeId = intent.getIntExtra("routeId", -1);

        Log.d("DetailRoute","Showing detail route with ID: "+routeId);

        initMap();
        initView();

        // A cached track skips the network request completely. Only the type, points and events
        // from GlobalData are used to rebuild the screen.
        if (GlobalData.detailRouteTrack == null) {
            getDetailRoute();
        } else {
            // Comprobamos que tipo de traza es
            routeType = GlobalData.detailRouteTrack.getType();
            // Type 1 goes through the same four steps as the network path: fill the summary, point
            // the fields at the cached lists, set up the filter buttons, and draw a centered
            // polyline.
            if (GlobalData.detailRouteTrack.getType() == 1) {
                initViewWithTrack(GlobalData.detailRouteTrack);
                route = GlobalData.detailRoutePoints;
                events = GlobalData.detailRouteEvents;
                addButtons(false);
                drawMap(true);
            }
            else if (GlobalData.detailRouteTrack.getType() == 3) {
                // Type 3 draws numbered markers instead of a line. The filter buttons and the
                // graphics button are set up the same way as for type 1.
                initViewWithTrack(GlobalData.detailRouteTrack);
                route = GlobalData.detailRoutePoints;
                events = GlobalData.detailRouteEvents;
                addButtons(false);
                drawMapNotAccurated(true);
            } else {
                // Estimamos la ruta
                initViewWithTrack(GlobalData.detailRouteTrack);
                route = GlobalData.detailRoutePoints;
                events = GlobalData.detailRouteEvents;
                drawAutoDetectedMap();
                addButtons(true);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Matched by reportActivityStop in onStop, so each visible period of this screen is
        // reported as one start/stop pair.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Only sets fonts and attaches click listeners. The text values are filled in later by
     * initViewWithTrack, once a track is available.
     */
    private void initView() {
        // Set font style to labels
        Typeface kirvyLight = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");

        TextView tv = (TextView) findViewById(R.id.principal_historico_velmedia);
        tv.setTypeface(kirvyLight);

        tv = (TextView) findViewById(R.id.principal_historico_distancia);
        tv.setTypeface(kirvyLight);

        tv = (TextView) findViewById(R.id.principal_historico_consumo);
        tv.setTypeface(kirvyLight);

        tv = (TextView) findViewById(R.id.principal_historico_aceleraciones);
        tv.setTypeface(kirvyLight);

        tv = (TextView) findViewById(R.id.principal_historico_deceleraciones);
        tv.setTypeface(kirvyLight);

        tv = (TextView) findViewById(R.id.principal_historico_excesos);
        tv.setTypeface(kirvyLight);

        addButtonListeners();
    }

    /**
     * All four filter buttons follow the same pattern: flip the view tag and icon, store 1 or 0
     * under the filter's config key, then redraw with the method that matches routeType.
     */
    private void addButtonListeners() {
        ImageButton b = (ImageButton) findViewById(R.id.filter_exceso);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only the exact tag "no_active" switches the filter on. Any other tag, "active"
                // included, switches it off. For example, a button tagged "active" becomes
                // "no_active" and stores 0 under "filterexceso".
                String cond = (String) v.getTag();
                ImageButton ib = (ImageButton) v;

                if(cond.equals("no_active")) {
                    ib.setImageResource(R.drawable.ic_exceso);
                    ib.setTag("active");

                    GlobalData.databaseStorage.updateConfigParameter("filterexceso", 1);
                }
                else {
                    ib.setImageResource(R.drawable.ic_exceso_un);
                    ib.setTag("no_active");

                    GlobalData.databaseStorage.updateConfigParameter("filterexceso", 0);
                }

                // Types 1 and 3 redraw with centerMap false, so the camera stays where the user
                // moved it. The autodetected redraw always re-centers.
                if (routeType == 1) {
                    drawMap(false);
                }
                else if (routeType == 3) {
                    drawMapNotAccurated(false);
                }
                else {
                    drawAutoDetectedMap();
                }
            }
        });

        b = (ImageButton) findViewById(R.id.filter_accelerations);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String cond = (String) v.getTag();
                ImageButton ib = (ImageButton) v;

                if(cond.equals("no_active")) {
                    ib.setImageResource(R.drawable.ic_accelerations);
                    ib.setTag("active");
                    GlobalData.databaseStorage.updateConfigParameter("filteracc", 1);
                }
                else {
                    ib.setImageResource(R.drawable.ic_accelerations_un);
                    ib.setTag("no_active");
                    GlobalData.databaseStorage.updateConfigParameter("filteracc", 0);
                }

                if (routeType == 1) {
                    drawMap(false);
                }
                else if (routeType == 3) {
                    drawMapNotAccurated(false);
                }
                else {
                    drawAutoDetectedMap();
                }
            }
        });

        b = (ImageButton) findViewById(R.id.filter_deccelerations);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String cond = (String) v.getTag();
                ImageButton ib = (ImageButton) v;

                if(cond.equals("no_active")) {
                    ib.setImageResource(R.drawable.ic_deccelerations);
                    ib.setTag("active");

                    GlobalData.databaseStorage.updateConfigParameter("filterbrk", 1);
                }
                else {
                    ib.setImageResource(R.drawable.ic_deccelerations_un);
                    ib.setTag("no_active");

                    GlobalData.databaseStorage.updateConfigParameter("filterbrk", 0);
                }

                if (routeType == 1) {
                    drawMap(false);
                }
                else if (routeType == 3) {
                    drawMapNotAccurated(false);
                } else {
                    drawAutoDetectedMap();
                }
           }
        });

        b = (ImageButton) findViewById(R.id.filter_statistic);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String cond = (String) v.getTag();
                ImageButton ib = (ImageButton) v;

                if(cond.equals("no_active")) {
                    ib.setImageResource(R.drawable.ic_statistic);
                    ib.setTag("active");

                    GlobalData.databaseStorage.updateConfigParameter("filtersta", 1);
                }
                else {
                    ib.setImageResource(R.drawable.ic_statistic_un);
                    ib.setTag("no_active");

                    GlobalData.databaseStorage.updateConfigParameter("filtersta", 0);
                }

                if (routeType == 1) {
                    drawMap(false);
                }
                else if (routeType == 3) {
                    drawMapNotAccurated(false);
                } else {
                    drawAutoDetectedMap();
                }
            }
        });

        LinearLayout ll = (LinearLayout) findViewById(R.id.btn_graphics);
        ll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The statistics screen gets the same routeId. The value 0 is written to the
                // "filterwindowmap" config key just before that screen starts.
                Intent intent = new Intent(DetailRouteActivity.this, DetailRouteStatisticsActivity.class);
                intent.putExtra("routeId", routeId);

                GlobalData.databaseStorage.updateConfigParameter("filterwindowmap", 0);

                startActivity(intent);
            }
        });
    }

    private void initMap() {
        // The map is taken synchronously from the fragment in the layout, so it is available
        // before initView and the data loading run.
        map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.mapGoogleDetailRoute)).getMap();

        map.getUiSettings().setZoomControlsEnabled(false);
        // Si el usuario ha hecho click en un punto de información, mostramos popup
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // Every marker placed in this activity is titled either "OBDDATA" or "NO_OBDDATA".
                // Only "data_obd" events get "OBDDATA", so only those markers open the data popup.
                if (marker.getTitle().equals("OBDDATA")) {
                    ArrayList<PID> dataAdapter = new ArrayList<PID>();
                    // Counts the ListPids entries checked before a match. When the third entry
                    // matches, i is 2.
                    int i = 0;
                    for (ListPids listPids : GlobalData.detailRoutePids) {
                        Log.e("test", "Comparando " + listPids.getLat() + ", " + listPids.getLng() + " con " + marker.getPosition().latitude + ", " + marker.getPosition().longitude);
                        // Compares exact double values, so a marker matches only a ListPids entry
                        // with exactly the same latitude and longitude as the event it was drawn
                        // from.
                        if (listPids.getLat() == marker.getPosition().latitude && listPids.getLng() == marker.getPosition().longitude) {
                            for (PID pid : listPids.getHashPids().values()) {
                                dataAdapter.add(pid);
                            }
                            break;
                        }
                        i++;
                    }

                    // When nothing matches, the popup gets an empty list, and i equals the number
                    // of entries (5 when there are five).
                    DetailRouteObdData frg = new DetailRouteObdData();
                    frg.setListObdData(dataAdapter);
                    frg.setMins(i);

                    // Show the Alert Dialog fragment
                    frg.show(getSupportFragmentManager(), "Info Popup");
                    // Both paths return true, which tells the map the click was handled. The
                    // default behaviour of opening an info window and moving the camera to the
                    // marker therefore never runs.
                    return true;
                }
                return true;
            }
        });
    }

    private void getDetailRoute() {
        List<NameValuePair> url = new LinkedList<NameValuePair>();
        // The route id becomes the last path segment of the endpoint; routeId 42 ends the path in
        // "/42". The address travels as a parameter named "url" in the first list given to the
        // task.
        url.add(new BasicNameValuePair("url", "https://obd-service.example/api/obd_routes/" + routeId));

        String shaToken = CTCSecurity.generateToken();
        // Without a token, nothing is sent and no progress dialog appears, so the map and summary
        // stay empty.
        if (shaToken == null) {
            Log.d("app", "Error al crear el token de seguridad");
        } else {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", shaToken));
            params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));

            // The dialog is created only here, and both callbacks dismiss it. It stays up until
            // the request reports success or an error.
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.loader_route));
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Passing this activity as the listener sends the result to onHttpTaskDataComplete or
            // onHttpTaskDataError.
            HttpRouteDetail httpRouteDetail = new HttpRouteDetail(this, "get");
            httpRouteDetail.setContext(this);

            httpRouteDetail.execute(url, params);
        }
    }

    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {
        // Tasks of any other class are ignored. In that case the progress dialog is not dismissed
        // here.
        if (task instanceof HttpRouteDetail) {
            pd.dismiss();

            // The track decides the branch. Each branch fills the summary, keeps the lists both in
            // GlobalData and in the fields, and draws.
            Track track = ((HttpRouteDetail)task).getTrack();
            // Keeping the track in GlobalData, together with its points and events (and PIDs for
            // types 1 and 3), lets onCreate redraw without a new request when this screen is
            // created again.
            GlobalData.detailRouteTrack = track;
            // Unlike the cache path in onCreate, this path also saves the PID list. The marker
            // click handler searches that list when an "OBDDATA" marker is tapped.
            if (track.getType() == 1) {
                routeType = 1;
                initViewWithTrack(track);
                GlobalData.detailRoutePoints = ((HttpRouteDetail)task).getRoute();
                GlobalData.detailRouteEvents = ((HttpRouteDetail)task).getEvents();
                GlobalData.detailRoutePids = ((HttpRouteDetail) task).getListPids();
                route = GlobalData.detailRoutePoints;
                events = GlobalData.detailRouteEvents;
                addButtons(false);
                drawMap(true);
            }
            else if (track.getType() == 3) {
                routeType = 3;
                initViewWithTrack(track);
                GlobalData.detailRoutePoints = ((HttpRouteDetail)task).getRoute();
                GlobalData.detailRouteEvents = ((HttpRouteDetail)task).getEvents();
                GlobalData.detailRoutePids = ((HttpRouteDetail)task).getListPids();
                route = GlobalData.detailRoutePoints;
                events = GlobalData.detailRouteEvents;
                addButtons(false);
                drawMapNotAccurated(true);
            }
            else {
                // Estimamos la ruta
                route = ((HttpRouteDetail) task).getRoute();
                events = ((HttpRouteDetail) task).getEvents();
                GlobalData.detailRoutePoints = route;
                GlobalData.detailRouteEvents = events;
                initViewWithTrack(track);
                drawAutoDetectedMap();
                addButtons(true);
            }
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        pd.dismiss();

        if (message != null) {
            // The credential error is recognised by its exact English or Spanish server text. On a
            // match, the user's services are removed and the login screen is opened before the
            // popup is attempted.
            if (message.equals("The email or the password are not correct") || message.equals("El email o la contraseña introducida no son correctos")) {
                LogOutUser.removeServices(this);
                LogOutUser.goToLoginActivity(this);
            }
        }

        // showErrorPopup checks isFinishing first, so no popup is shown if the logout above has
        // already started closing this activity.
        showErrorPopup(getString(R.string.error_connectoin_internet));
    }

    private void drawMap(boolean centerMap) {
        if (route.size() != 0) {
            // Clean Old Data
            map.clear();

            // Draw polyline
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(Color.RED);
            polylineOptions.width(8);
            polylineOptions.addAll(route);
            map.addPolyline(polylineOptions);

            // Draw initial and final marker
            final boolean cM = centerMap;
            // The camera frame is built from the first and last points only, with 80 px of padding
            // on each side.
            final LatLngBounds mapBounds = new LatLngBounds.Builder().include(route.get(0)).include(route.get(route.size() - 1)).build();
            // false makes addMakers add the A/B start and end markers as well as the event
            // markers.
            addMakers(false);

            // Centering waits for the map to finish loading, because newLatLngBounds needs the map
            // to have a size. Each redraw replaces the previous callback, and when cM is false the
            // callback does nothing.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if (cM) {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 80));
                    }
                }
            });
        }
    }

    /**
     * Same flow as drawMap, but no line is drawn: each inner point gets a numbered bubble marker.
     */
    private void drawMapNotAccurated(boolean centerMap) {
        if (route.size() != 0) {
            // Clean Old Data
            map.clear();

            MarkerOptions cocheMaker = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.coche_para_mapa));

            for (int i=0; i < route.size(); i++) {
                // El primer y el ultimo punto no llevan marcador numerado
                if (i != 0 && i != route.size()-1) {
                    // A route of five points gets markers labelled 1, 2 and 3. Points 0 and 4 are
                    // left for the start/end markers added by addMakers.
                    IconGenerator ig = new IconGenerator(this);
                    ig.setStyle(IconGenerator.STYLE_RED);
                    // Turning the bubble by 180 degrees and its content by -180 keeps the number
                    // upright with the tail pointing up. The anchor (0.5, 0) then places the top
                    // centre of the icon on the point.
                    ig.setRotation(180);
                    ig.setContentRotation(-180);

                    Bitmap icon = ig.makeIcon(""+i);

                    // Añadimos marker
                    map.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icon)).position(route.get(i)).title("NO_OBDDATA").anchor(0.5f, 0.0f));
                }
            }

            // Draw initial and final marker
            final boolean cM = centerMap;
            final LatLngBounds mapBounds = new LatLngBounds.Builder().include(route.get(0)).include(route.get(route.size() - 1)).build();
            addMakers(false);

            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    if (cM) {
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 80));
                    }
                }
            });
        }
    }

    /**
     * Draws the line in the autodetected colour and adds its own start/end icons. It passes true
     * to addMakers so the regular A/B markers are not added a second time.
     */
    private void drawAutoDetectedMap() {
        if (route.size() != 0) {
            // Clean Old Data
            map.clear();

            // Draw polyline
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.color(getResources().getColor(R.color.autodetected_color));
            polylineOptions.width(8);
            polylineOptions.addAll(route);

            map.addPolyline(polylineOptions);

            // Draw start and end markers
            MarkerOptions markerStart = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_punto_a_auto));
            MarkerOptions markerEnd = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_punto_b_auto));

            map.addMarker(markerStart.position(new LatLng(route.get(0).latitude, route.get(0).longitude)).title("NO_OBDDATA"));
            map.addMarker(markerEnd.position(new LatLng(route.get(route.size() - 1).latitude, route.get(route.size() - 1).longitude)).title("NO_OBDDATA"));

            // Oculta el score para esta ruta
            ImageView iv = (ImageView) findViewById(R.id.detailroute_score);
            // INVISIBLE hides the score image but keeps its space, so the layout does not shift.
            iv.setVisibility(View.INVISIBLE);

            // Set the correct center. Include markers on that
            final LatLngBounds mapBounds = new LatLngBounds.Builder().include(route.get(0)).include(route.get(route.size() - 1)).build();
            addMakers(true);
            // As in drawMap, centering waits for the map to load (newLatLngBounds needs a laid-out
            // map); unlike drawMap, it does so on every redraw, filter clicks included.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 80));
                }
            });
        }
    }

    /**
     * Reads the four filter flags from the config database on every call, so a redraw reflects the
     * value just written by a filter click.
     */
    private void addMakers(boolean isAutodetected) {
        // All markers are placed inside this check. An empty event list therefore adds neither
        // event markers nor start/end markers.
        if (events.size() != 0) {
            // Create markers for events
            MarkerOptions makerSpd = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_velocidad));
            MarkerOptions makerAcc = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_acelera));
            MarkerOptions makerBrk = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_decelera));
            MarkerOptions makerSta = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_statistic));

            // Load preferences from DB
            boolean showExceso = GlobalData.databaseStorage.getBooleanConfigParameter("filterexceso");
            boolean showAcc = GlobalData.databaseStorage.getBooleanConfigParameter("filteracc");
            boolean showBrk = GlobalData.databaseStorage.getBooleanConfigParameter("filterbrk");
            boolean showSta = GlobalData.databaseStorage.getBooleanConfigParameter("filtersta");

            for (int i = 0; i < events.size(); i++) {
                EventRoute evt = events.get(i);
                LatLng ll = new LatLng(evt.getLat(), evt.getLng());
                // Event types other than "limit_speed", "acc", "break" and "data_obd" are skipped.
                // A matching type with its filter off is skipped too.
                if (evt.getType().equals("limit_speed") && showExceso) {
                    map.addMarker(makerSpd.position(ll).title("NO_OBDDATA"));
                }
                else if (evt.getType().equals("acc") && showAcc) {
                    map.addMarker(makerAcc.position(ll).title("NO_OBDDATA"));
                }
                else if (evt.getType().equals("break") && showBrk) {
                    map.addMarker(makerBrk.position(ll).title("NO_OBDDATA"));
                }
                else if (evt.getType().equals("data_obd") && showSta) {
                    map.addMarker(makerSta.position(ll).title("OBDDATA"));
                }
            }

            // Create markers for initial and final point if we don't have autodetected route
            if (!isAutodetected) {
                // Only reached for non-autodetected routes. drawAutoDetectedMap adds its own
                // start/end markers with different icons.
                MarkerOptions markerStart = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_punto_a));
                MarkerOptions markerEnd = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_mapa_punto_b));

                // Add markers
                map.addMarker(markerStart.position(new LatLng(route.get(0).latitude, route.get(0).longitude)).title("NO_OBDDATA"));
                map.addMarker(markerEnd.position(new LatLng(route.get(route.size() - 1).latitude, route.get(route.size() - 1).longitude)).title("NO_OBDDATA"));
            }
        }
    }

    private void initViewWithTrack(Track track) {

        TextView tv = (TextView) findViewById(R.id.principal_historico_velmedia);
        // Adding the number to "" turns it into text. Passing a bare int to setText would make
        // Android treat it as a string resource id.
        tv.setText("" + track.getSpeedServer());


        tv = (TextView) findViewById(R.id.principal_historico_distancia);
        tv.setText(track.getKmServer());

        tv = (TextView) findViewById(R.id.principal_historico_consumo);
        tv.setText("" + track.getFuel());

        tv = (TextView) findViewById(R.id.principal_historico_aceleraciones);
        tv.setText("" + track.getNumAccelerations());
        ImageView iv = (ImageView) findViewById(R.id.detailroute_acc_img);
        // A count above zero shows red text and the warning icon; zero shows grey text and the
        // "ok" icon. For example, 2 accelerations appear in red.
        if (track.getNumAccelerations() > 0) {
            tv.setTextColor(getResources().getColor(R.color.color_rojo));
            iv.setImageResource(R.drawable.ic_accelerations);
        }
        else {
            tv.setTextColor(getResources().getColor(R.color.color_gris));
            iv.setImageResource(R.drawable.ic_accelerations_ok);
        }

        tv = (TextView) findViewById(R.id.principal_historico_deceleraciones);
        tv.setText("" + track.getNumBreaks());
        iv = (ImageView) findViewById(R.id.detailroute_break_img);
        if (track.getNumBreaks() > 0) {
            tv.setTextColor(getResources().getColor(R.color.color_rojo));
            iv.setImageResource(R.drawable.ic_deccelerations);
        }
        else {
            tv.setTextColor(getResources().getColor(R.color.color_gris));
            iv.setImageResource(R.drawable.ic_deccelerations_ok);
        }

        tv = (TextView) findViewById(R.id.principal_historico_excesos);
        tv.setText("" + track.getNumSpeedalarms());
        iv = (ImageView) findViewById(R.id.detailroute_speed_img);
        if (track.getNumSpeedalarms() > 0) {
            tv.setTextColor(getResources().getColor(R.color.color_rojo));
            iv.setImageResource(R.drawable.ic_exceso);
        }
        else {
            tv.setTextColor(getResources().getColor(R.color.color_gris));
            iv.setImageResource(R.drawable.ic_exceso_ok);
        }

        iv = (ImageView) findViewById(R.id.detailroute_score);
        // A score of 2 shows the good icon, 3 through 6 show the medium icon, and 7 or more show
        // the bad icon.
        if (track.getScore() < 3){
            iv.setImageResource(R.drawable.ic_levelsmall_good);
        }
        else if (track.getScore() >= 3 && track.getScore() <= 6) {
            iv.setImageResource(R.drawable.ic_levelsmall_medium);
        }else{
            iv.setImageResource(R.drawable.ic_levelsmall_bad);
        }
    }

    private void showErrorPopup(String msg) {
        // Showing a dialog fragment on a closing activity is skipped, for example after the logout
        // navigation in onHttpTaskDataError.
        if (!isFinishing()) {
            InfoPopupFragment errorPopup = new InfoPopupFragment();
            errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
            errorPopup.setPopupText(msg);
            // The activity itself is passed as the popup listener, so a popup click reaches
            // questionClickAcept or questionClickCancel.
            errorPopup.setListener(this);

            // Show the Alert Dialog fragment
            errorPopup.show(getSupportFragmentManager(), "Error Popup Detail route");
        }
    }


    /**
     * Sets the start/end fields and the request address before starting the download. The task
     * reads myRoadURL, and centerMap reads startRoute and endRoute after parsing.
     */
    private void showAutoDetected(Track track) {

        startRoute = new LatLng(track.getStartLatitude(), track.getStartLongitude());
        endRoute = new LatLng(track.getEndLatitude(), track.getEndLongitude());

        myRoadURL = construirURL(startRoute,endRoute);
        DownloadRoadJSONtask JSONDownloader = new DownloadRoadJSONtask();
        JSONDownloader.execute();
    }


    /**
     * Coordinates are written with Double.toString. A start of (40.4, -3.7) becomes
     * "origin=40.4,-3.7", and the destination is written the same way, followed by fixed trailing
     * parameters.
     */
    private String construirURL(LatLng initPosition, LatLng endPosition) {
        StringBuffer urlString = new StringBuffer();
        urlString.append("http://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double.toString(initPosition.latitude));
        urlString.append(","); urlString.append(Double.toString(initPosition.longitude));
        urlString.append("&destination=");// to
        urlString.append(Double.toString(endPosition.latitude));
        urlString.append(",");
        urlString.append(Double.toString(endPosition.longitude));
        urlString.append("&,OK&sensor=true");
        return urlString.toString();
    }


    /**
     * Runs on the UI thread from onPostExecute, so it can draw and show popups directly.
     * JSONExceptions from any step are caught here and turned into an error popup.
     */
    private void recorrerJSON(String contenidoJSON) throws JSONException {
        JSONObject jsonObject;
        JSONArray routeArray;

        listRoadPoints.clear();

        try {
            jsonObject = new JSONObject(contenidoJSON);
            routeArray = jsonObject.getJSONArray("routes");
            // Only the first route and its first leg are used. A response with an empty "routes"
            // or "legs" array throws a JSONException and leads to the popup.
            JSONObject mainRoutes = routeArray.getJSONObject(0);
            JSONArray legs = mainRoutes.getJSONArray("legs");
            JSONObject leg = legs.getJSONObject(0);

            JSONArray stepsArray = leg.getJSONArray("steps");



            for (int i = 0; i < stepsArray.length(); i++) {
                JSONObject singleStep = stepsArray.getJSONObject(i);
                JSONObject start_location = singleStep.getJSONObject("start_location");
                JSONObject polyline = singleStep.getJSONObject("polyline");
                JSONObject end_location = singleStep.getJSONObject("end_location");

                // Each later step starts where the previous one ended, so only the first step adds
                // its start location. Every step then adds its decoded polyline and its end
                // location.
                if (i == 0)
                    // el punto inicial
                    listRoadPoints.add(new LatLng(Double.parseDouble(start_location.getString("lat")), Double.parseDouble(start_location.getString("lng"))));
                insertPolylinePoints(polyline);
                listRoadPoints.add(new LatLng(Double.parseDouble(end_location.getString("lat")), Double.parseDouble(end_location.getString("lng"))));
            }
            // The line is drawn only after every step has been parsed. An exception partway
            // through means nothing is drawn, even though some points were already collected.
            drawRoadPath();


        } catch (JSONException e) {
            showErrorPopup("No se pudo generar la ruta a partir de los datos obtenidos.");
        }
    }


    /**
     * Decodes the encoded polyline format used by the directions service and appends the points to
     * listRoadPoints in order. A missing "points" key shows the error popup.
     */
    private void insertPolylinePoints(JSONObject polyline) {

        try {
            String encodedString = polyline.getString("points");
            int index = 0;
            int len = encodedString.length();
            // Running totals in units of 1e-5 degrees, reset for each encoded string. Each decoded
            // value is a difference from the previous point.
            int lat = 0, lng = 0;

            while (index < len) {
                int b, shift = 0, result = 0;
                do {
                    // Each character minus 63 gives 5 data bits plus a continuation flag (0x20),
                    // and chunks fill from the lowest bits upward. The character 'A' (65) gives 2,
                    // which has no continuation flag, so the value is 2.
                    b = encodedString.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);

                // The lowest bit holds the sign. 2 is even, so the delta is 2 >> 1 = 1. '@' gives
                // 1, which is odd, so the delta is ~0 = -1.
                int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                lat += dlat;
                shift = 0;
                result = 0;

                do {
                    b = encodedString.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);

                int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
                lng += dlng;

                // Dividing by 1E5 turns the totals into degrees; a total of 1 becomes 0.00001.
                LatLng point = new LatLng((((double) lat / 1E5)), (((double) lng / 1E5)));
                listRoadPoints.add(point);
            }
        } catch (JSONException e) {
            showErrorPopup("No se pudo generar la ruta a partir de los datos obtenidos.");
        }
    }


    private void drawRoadPath() {

        PolylineOptions roadPathOptions = new PolylineOptions();
        map.addPolyline(roadPathOptions.addAll(listRoadPoints).color(Color.BLUE).width(10));
        centerMap();

    }


    public void centerMap() {

        // Frames the start and end points set in showAutoDetected with 80 px padding. The camera
        // moves right away instead of waiting for the map to load.
        final LatLngBounds mapBounds = new LatLngBounds.Builder().include(startRoute).include(endRoute).build();
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 80));
    }

    @Override
    public void questionClickAcept(QuestionFragment qf) {
        // Any accept click finishes the screen, including a click on the error popups shown by
        // this activity.
        finish();
    }

    /**
     * Cancel leaves the screen open with nothing changed.
     */
    @Override
    public void questionClickCancel(QuestionFragment qf) { }

    /**
     * Brings the button images and tags in line with the stored filters. The click handlers depend
     * on these tags to know the current state.
     */
    private void addButtons(boolean isAutodetected) {
        // The graphics button is shown only for routes that are not autodetected.
        if (!isAutodetected) {
            LinearLayout ll = (LinearLayout) findViewById(R.id.btn_graphics);
            ll.setVisibility(LinearLayout.VISIBLE);
        }

        // Config value for prefereces
        boolean showExceso = GlobalData.databaseStorage.getBooleanConfigParameter("filterexceso");
        boolean showAcc = GlobalData.databaseStorage.getBooleanConfigParameter("filteracc");
        boolean showBrk = GlobalData.databaseStorage.getBooleanConfigParameter("filterbrk");
        boolean showSta = GlobalData.databaseStorage.getBooleanConfigParameter("filtersta");

        // Images and tags follow the stored filter; the click handlers decide by the view tag.
        ImageButton ib = (ImageButton) findViewById(R.id.filter_exceso);
        if(showExceso) {
            ib.setImageResource(R.drawable.ic_exceso);
        }
        else {
            ib.setImageResource(R.drawable.ic_exceso_un);
        }
        ib.setTag(showExceso ? "active" : "no_active");
        ib.setVisibility(View.VISIBLE);

        ib = (ImageButton) findViewById(R.id.filter_accelerations);
        if(showAcc) {
            ib.setImageResource(R.drawable.ic_accelerations);
        }
        else {
            ib.setImageResource(R.drawable.ic_acceleration_un);
        }
        ib.setTag(showAcc ? "active" : "no_active");
        ib.setVisibility(View.VISIBLE);

        ib = (ImageButton) findViewById(R.id.filter_deccelerations);
        if(showBrk) {
            ib.setImageResource(R.drawable.ic_deccelerations);
        }
        else {
            ib.setImageResource(R.drawable.ic_deccelerations_un);
        }
        ib.setTag(showBrk ? "active" : "no_active");
        ib.setVisibility(View.VISIBLE);

        // For autodetected routes, the statistic filter's image and tag are not set here.
        if (!isAutodetected) {
            ib = (ImageButton) findViewById(R.id.filter_statistic);
            if (showSta) {
                ib.setImageResource(R.drawable.ic_statistic);
            }
            else {
                ib.setImageResource(R.drawable.ic_statistic_un);
            }
            ib.setTag(showSta ? "active" : "no_active");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is handled and ignored, so no options menu opens. All other keys
        // get the default handling.
        return (keyCode == KeyEvent.KEYCODE_MENU) ? true : super.onKeyDown(keyCode, event);
    }


    /**
     * Fetches the directions response on a background thread and hands the body to recorrerJSON on
     * the UI thread. The String arguments are not read; the address comes from myRoadURL.
     */
    private class DownloadRoadJSONtask extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {

            String contenidoJSON = null;

            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(myRoadURL);
            try {
                HttpResponse httpResponse = httpClient.execute(httpGet);
                HttpEntity httpEntity = httpResponse.getEntity();
                InputStream inputStream = httpEntity.getContent();

                // The body is read as UTF-8, one line at a time, and the lines are rejoined with
                // "\n".
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                StringBuilder SBbuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    SBbuilder.append(line + "\n");
                }
                contenidoJSON = SBbuilder.toString();


            } catch (Exception e) {
                // Popups must be shown on the UI thread, and doInBackground runs off it, so the
                // error popup is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showErrorPopup("No se pudo obtener la ruta a tu coche.\n Comprueba que dispones de conexión a internet");
                    }
                });
            } finally {
                // The connection manager is shut down whether or not the request succeeded, which
                // releases the connection.
                httpClient.getConnectionManager().shutdown();
            }

            // Null means the download failed. The error popup has already been queued in that
            // case.
            return contenidoJSON;
        } // fin del metodo doInBackground


        @Override
        protected void onPostExecute(String contenidoJSON) {
            try {
                // Any exception from parsing, including one caused by a null body, is caught and
                // dropped here.
                recorrerJSON(contenidoJSON);
            } catch (Exception e) {
            }
        }

    }

}
