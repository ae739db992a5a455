/*
 * Detects car trips from location fixes, stores them in the local database as auto-detected routes
 * and uploads finished routes to a server. onCreate connects a fused LocationClient and schedules
 * EndRouteRunnable every 20 seconds. Each fix passes through onLocationChanged, which starts a
 * route once the user is far enough from a stored reference point, then adds points, speed, alarms
 * and radar warnings. The scheduled check finishes the route when the route delimiter has not
 * moved for minTimeToFinishRoute seconds; finishRoute then discards the route or uploads it, and
 * the HTTP callbacks delete the local copy and request location updates again. Config keys in
 * DatabaseStorage such as autorouterunning and idautodetected carry route state across service
 * restarts, and an OBD route flagged by isbluetoothreceiving stops this service both at creation
 * and at each scheduled check.
 */
package com.bralelix.obd.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralelix.obd.R;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.helpers.Utils;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.AutoEventRoute;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.models.RadarTimer;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements both the Play services LocationListener, used by the fused client, and
 * android.location.LocationListener, used for the GPS provider during shown routes. Both deliver
 * to the same onLocationChanged.
 */
public class NewAutoDetectedTrackerService extends Service implements
        HttpDataTaskListener, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
        android.location.LocationListener {

    /**
     * Keys of the alarm counters that the running-route broadcast "auto_route_rec" carries as
     * extras.
     */
    public static final String EXTRA_SPEED_ALARM = "speed_alarm_extra";
    public static final String EXTRA_ACC_ALARM = "acc_alarm_extra";
    public static final String EXTRA_DEC_ALARM = "dec_alarm_extra";
    public static final double[] WAYPOINTS_LAT = {40.382953, 40.387433, 40.390166};
    public static final double[] WAYPOINTS_LNG = {-3.695430, -3.696438, -3.695101};
    /**
     * Config keys kept in DatabaseStorage. autorouterunning is 1 while a route is open.
     * threadrunning is set to 1 at creation and to -1 in onDestroy. autorouteallowed records
     * whether the open route started in the shown type, so that an abruptly ended route can
     * restore hasBeenInitInShowedType.
     */
    private static final String KEY_CONFIG_AUTOROUTERUNNING = "autorouterunning";
    private static final String KEY_CONFIG_THREADRUNNING = "threadrunning";
    private static final String KEY_CONFIG_AUTOROUTEALLOWED = "autorouteallowed";
    /**
     * Numero minimo de puntos para que se lance la ruta y sea guardada
     */
    private static final int MIN_POINTS_TO_UPLOAD = 6;
    /**
     * La velocidad media que se debe cumplir si se quiere mandar la ruta
     */
    private static final int MIN_SPEED_TO_UPDATE_ROUTE = 15;
    /**
     * Los km recorridos por la ruta que se necesitan
     */
    private static final double MIN_KM_TO_UPLOAD = 3;
    /**
     * finishRoute discards a route whose average speed is 180 km/h or more.
     */
    private static final int MAX_SPEED_TO_UPLOAD = 180;
    /**
     * Distance in metres from the stored reference point at which a fix starts a route. It is used
     * when the preference "autodetected_start_meters" is missing or not a number.
     */
    private static final int MIN_DISTANCE_TO_START_DEFAULT = 120;
    /**
     * Below MIN_VEL_TO_NOTIFY_1KM_RADAR (70 km/h), radars are searched within 1000 and the near
     * warning starts under 400 m. At or above it, the values are 1300 and 600 m.
     */
    private static int MIN_DISTANCE_TO_FOR_CLOSER_RADAR = 400;
    private static int MIN_DISTANCE_CLOSER_RADAR_OVER_MINIMUM_SPEED = 600;
    private static int MIN_VEL_TO_NOTIFY_1KM_RADAR = 70;
    /**
     * La distancia minima y el tiempo minimo para que se actualice la ubicacion
     */
    private static final int MIN_DISTANCE_TO_UPDATE = 120;
    /**
     * During a shown route, GPS-provider updates are requested every 5000 ms with no minimum
     * distance, and fixes closer than 20 m to the reference point are ignored.
     */
    private static final int MIN_DISTANCE_TO_UPDATE_IN_SHOW_ROUTE = 20;
    private static final int MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE = 5000;
    /**
     * Esto significa que si en menos de 800 segundos no se recibe una
     * nueva localizacion se para el servicio, y no se captura si la
     * localizacion no es diferente (GPS frio, etc)
     */
    private static final int MIN_TIME_TO_UPDATE = 30000;
    /**
     * Seconds since the last delimiter update, read from preferences, after which onStartCommand
     * marks an open route as stopped.
     */
    private static final int MAX_TIME_IN_A_ROUTE_WITHOUT_UPDATE = 800;
    /**
     * Default of minTimeToFinishRoute, in seconds.
     */
    private static final int THRESHOLD_NO_SHOW_AUTODETECTED_FINISH = 240;
    /**
     * Intervalo con el que se comprueba si la ruta ha terminado
     */
    private static final int INTERVAL_END_ROUTE = 20000;
    /**
     * Period of EndRouteRunnable, in seconds, with a fixed delay between the end of one run and
     * the start of the next.
     */
    private static final int INTERVAL_END_ROUTE_SECS = 20;
    private static final int MAXIMUM_ALLOWED_ACCURACY = 100;
    /**
     * Conversion de metros a kms
     */
    public static final double METERSTOKM = 1000.0;
    private long lastKnownDate;
    /**
     * Read from threadrunning in onCreate and left at 0 when an OBD route stops creation early.
     * onDestroy does its teardown only when this is nonzero, so it never touches the scheduler or
     * the location updates when they were not set up.
     */
    int serviceState;
    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    private LocationManager locationManager;
    private boolean stopThread;
    private boolean wasCalledFromOnDestroy;
    private ScheduledFuture<?> future;
    private DatabaseStorage dbService;
    /**
     * Reused Location whose coordinates are overwritten from config on every fix. It holds the
     * previous accepted fix, or the reset start point.
     */
    private Location lastLocation;
    /**
     * Route delimiter: the fix that last moved at least minDistanceToUpdateRoute away from the
     * previous delimiter. Its time, lastUpdateShowedAutodetected, is what checkIfUpdate compares
     * with minTimeToFinishRoute.
     */
    private Location lastLocationShowedAutodetected;
    /**
     * Set when a route starts. updateTime and the average speed in finishRoute measure from it.
     */
    private Date dateStart;
    private int countTest = 0;
    private long lastUpdateMili;
    /**
     * Elapsed-realtime seconds of the last fix received, including dropped ones. It is 0 until the
     * first fix.
     */
    private double lastUpdateLocation;
    private int minTimeToFinishRoute;
    private int minDistanceToUpdateRoute;
    /**
     * Kilometres added up for the current route. It is reset to 0 when a route starts.
     */
    private double kms = 0;
    /**
     * While true, the next fix that passes the 2-second filter becomes the reference point and is
     * not measured. It is set at creation and after a route is finished or closed.
     */
    private boolean resetLastLocation;
    /**
     * False when a route starts with showautodetected on but the GPS provider disabled. Such a
     * route is then recorded in the non-shown type.
     */
    private boolean initAsRouteAllowed;
    private boolean hasBeenInitInShowedType = false;
    /**
     * Pool of three threads. EndRouteRunnable is the only task scheduled on it here.
     */
    private ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(3);
    private long lastUpdateShowedAutodetected;
    /**
     * While no route runs, this time throttles rewrites of the reference point to one every 500 s.
     */
    private long lastUpdateToChangeStartPoint;
    // Alarms
    private int numSpeedAlarm;
    private int numDecAlarm;
    private int numAccAlarm;
    /**
     * Events of the current route, kept in memory for the upload and also stored through
     * insertAutoEvent.
     */
    private ArrayList<AutoEventRoute> eventList;
    /**
     * Result of the last radar query after filtering. executeRadarLogic resets it to null on every
     * call.
     */
    private ArrayList<Radar> listRadar;
    private Radar nearestRadar;
    // radar alarm configuration
    private final int INTERVAL_FOR_RADAR_SOUND = 30000;
    private final int MIN_TIME_WARNING_SOUND = 120000;
    // hashmap to save radars
    private HashMap<Integer, Radar> hashMapRadars;
    /**
     * Per-radar times of the last far and near warnings. They decide whether a sound may repeat.
     */
    private HashMap<Integer, RadarTimer> radarTimerHash;
    // Speed and acc alarm
    private double lastSpeed;
    /**
     * Wall-clock time of the last speed alert, which allows at most one alert every 180 s.
     */
    private long timeSinceLastSpeedAlert;
    /**
     * Time of the previous checkIfSpeedAlarm call, used as the divisor for the acceleration.
     */
    private long timeLastDistance;
    private double lastUpdate;
    /**
     * Last fix that passed the 2-second filter. finishRoute stores it as the end of the track.
     */
    private Location location;
    private long timeSinceLastRadarSound;
    /**
     * Bearing in degrees from the previous accepted fix to the current one, sent with the radar
     * query.
     */
    private double azimuth = 0;

    @Override
    public void onCreate() {
        // The shutdown receiver only calls stopSelf, so an open route is finished by onDestroy
        // when the device powers off.
        super.onCreate();
        registerReceiver(mReceiverShutDown, new IntentFilter(Intent.ACTION_SHUTDOWN));

        registerReceiver(startRouteReceiver, new IntentFilter("ctcroute_start_tracking"));
        wasCalledFromOnDestroy = false;
        resetLastLocation = true;
        dbService = new DatabaseStorage(this);
        // While an OBD route is recording, this service does not run. serviceState stays 0 and no
        // scheduler or location client is created.
        if (dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
            writeBothLogs("Finish service on create since there is a OBD route running");
            stopSelf();
        } else {
            serviceState = dbService.getConfigParameter(KEY_CONFIG_THREADRUNNING);
            Log.e("app", "Service State =>  " + serviceState);
            // check if config allows autodetected route to run
            if (!dbService.getBooleanConfigParameter("showautodetected")) {
                stopSelf();
            }
            // check if automatic route is running and close it
            if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
                dbService.updateConfigParameter(
                        KEY_CONFIG_AUTOROUTERUNNING, 0);
                int adRouteId = dbService.getConfigParameter("idautodetected");
                String routeId = "0" + "_" + adRouteId;
                adRouteId += 1;
                dbService.updateConfigParameter("idautodetected", adRouteId);
                Track track = dbService.getTrack(routeId);
                dbService.deleteAutoRoutePoints(track.getRoutePointsStringId());
                dbService.deleteTrack(routeId);
                dbService.deleteAutoEvents(routeId);
                Intent intent2 = new Intent("auto_clear_main_window");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
                Intent intent = new Intent("auto_route_rec");
                dbService.updateConfigParameter("autovaluespd", "0");
                dbService.updateConfigParameter("autovaluekms", "0");
                dbService.updateConfigParameter("autovaluetime", "00:00");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
            // This instance's serviceState was read before this write. It holds whatever the
            // previous instance left, which is -1 after a normal onDestroy.
            dbService.updateConfigParameter(KEY_CONFIG_THREADRUNNING, 1);
            // Placeholder only. Its coordinates are loaded from config on each fix.
            lastLocation = new Location("");
            stopThread = false;
            locationManager = (LocationManager) this
                    .getSystemService(Context.LOCATION_SERVICE);
            // Create the LocationRequest object
            mLocationRequest = LocationRequest.create();
            // Use balanced power accuracy
            mLocationRequest
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            // Set the update interval to 30 seconds
            mLocationRequest.setInterval(MIN_TIME_TO_UPDATE);
            // The fused client reports a fix only after a move of at least 10 m.
            mLocationRequest.setSmallestDisplacement(10);
            mLocationClient = new LocationClient(this, this, this);
            // connect works asynchronously. Updates are requested in onConnected, once the client
            // is connected.
            mLocationClient.connect();
            lastUpdateLocation = 0L;
            hasBeenInitInShowedType = false;
            // The first check runs 20 s after creation and then 20 s after each run ends. The
            // future is kept so onDestroy can cancel it.
            future = ex.scheduleWithFixedDelay(new EndRouteRunnable(), INTERVAL_END_ROUTE_SECS,
                    INTERVAL_END_ROUTE_SECS, TimeUnit.SECONDS);
        }
    }

    // clase que sirve para volver a parsearse despues de un tiempo
    private class EndRouteRunnable implements Runnable {
        @Override
        public void run() {

            // stopThread is set in onDestroy so a run already queued does nothing. The run holds the
            // service's lock, as fixes and onDestroy on the main thread do, so a route is finished
            // or started by one of them at a time.
            synchronized (NewAutoDetectedTrackerService.this) {
                if (!stopThread) {
                    writeBothLogs("***************** Service is still alive *******************");
                    // comprobar si el bluetooth ha empezado
                    if (dbService.getBooleanConfigParameter("isbluetoothreceiving")){
                        // The OBD route takes precedence. The auto route is deleted and this
                        // service stops.
                        closeService();
                    }
                    else {
                        checkIfUpdate();
                    }
                }
            }
        }
    }

    /**
     * Initialize the parameters that the route has such as radar instances and counters
     */
    private void initParametersRoute(){
        // Called only when a route starts. Until then the hash maps and eventList are null, so
        // radar logic and event saving rely on a started route.
        hashMapRadars = new HashMap<Integer, Radar>();
        radarTimerHash = new HashMap<Integer, RadarTimer>();
        numSpeedAlarm = 0;
        numAccAlarm = 0;
        numDecAlarm = 0;
        eventList = new ArrayList<AutoEventRoute>();
    }

    /**
     * Finishes the open route when the last delimiter update is at least minTimeToFinishRoute
     * seconds old. For example, with the delimiter last moved at 1000 s and a limit of 240, the
     * first check at or after 1240 s finishes the route, up to 20 s late.
     */
    private void checkIfUpdate() {
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            // Both divisions are long divisions, so the times are compared in whole seconds.
            double timeNow = System.currentTimeMillis() / 1000;
            double result = timeNow - lastUpdateShowedAutodetected / 1000;
            writeBothLogs("Time to finish: " + result);
            if (result >= minTimeToFinishRoute) {
                writeBothLogs("Second finish in the checkIfUpdate");
                Log.e("NormalTracker", "Finish route");
                finishRoute();
            }
        }
    }

    private BroadcastReceiver startRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // dbService comes from onCreate, which always runs before onStartCommand.
        writeBothLogs("onStart");

        // An open route with no delimiter update for 800 s or more has its running flag cleared
        // and the main window is told to clear. Its track and points are left in the database.
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            long timeLastUpdate = Utils.getSharedPreferenceParamLong(this,
                    "last_update_on_autodetected");
            double timeNow = System.currentTimeMillis() / 1000;
            if (timeNow - (timeLastUpdate / 1000) >= MAX_TIME_IN_A_ROUTE_WITHOUT_UPDATE) {
                FileLog.writeFile("Stopped routed automatically in thread");
                Log.e("app", "Stopped route automatiicaly");
                dbService.updateConfigParameter(
                        KEY_CONFIG_AUTOROUTERUNNING, 0);
                Intent intentClear = new Intent(
                        "auto_clear_main_window");
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                        intentClear);
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless a new
        // start intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Closes the open route "0_<id>" with points "auto_<id>". It logs the end, computes the
     * average speed and either discards the route, asking for fused updates again, or uploads it.
     * The running flag is cleared first, so a later onDestroy or check does not finish the same
     * route twice.
     */
    private void finishRoute() {
        FileLog.writeFile("Finish route");
        // The automatic route finished correctly
        dbService.updateConfigParameter(
                KEY_CONFIG_AUTOROUTERUNNING, 0);
        resetLastLocation = true;
        // get the route active to delete it and write in database
        int adRouteId = dbService.getConfigParameter("idautodetected");
        String routeId = "0" + "_" + adRouteId;
        String autoRouteId = "auto_" + adRouteId;
        ArrayList<LatLng> latlngList = dbService.getAutoRouteById(autoRouteId);
        SimpleDateFormat formatDate = new SimpleDateFormat(
                "yyyyMMddHHmm");
        Date now = new Date();
        String date = formatDate.format(now);
        // The end location is the last fix that passed the 2-second filter, stamped with the
        // current time as yyyyMMddHHmm.
        dbService.updateAutoDetectedTrackAtEnd(routeId, location, date);
        // get the track to delete it
        Track track = dbService.getTrack(routeId);
        //Quick calculation of average speed
        long timeStart = dateStart.getTime();
        // The time runs from the start to the last delimiter update, not to now, so the idle wait
        // before finishing is not counted. For example, 20 km over 30 minutes gives 0.5 hours and
        // 40 km/h, even if the route closes 240 s later.
        long timeResult = lastUpdateShowedAutodetected - timeStart;
        float timeSeconds = timeResult / 1000f;
        writeBothLogs("####");
        writeBothLogs("time start of the route => " + timeStart);
        writeBothLogs("time last update of the route => " + lastUpdateShowedAutodetected);
        writeBothLogs("time in seconds => " + timeSeconds);
        timeSeconds = timeSeconds / 60f;
        writeBothLogs("time in minutes => " + timeSeconds);
        timeSeconds = timeSeconds / 60f;
        writeBothLogs("time in hours => " + timeSeconds);
        writeBothLogs("kms total in the route => " + kms);
        double avgSpeed = kms / (double) timeSeconds;
        writeBothLogs("Speed => " + avgSpeed);
        // Updates are removed before deciding. Only the fused client is requested again, here, in
        // the HTTP callbacks or after a failed token; the GPS-provider updates added at route start
        // stay removed.
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (mLocationClient != null)
            mLocationClient.removeLocationUpdates(this);
        Intent intent = new Intent("auto_clear_main_window");
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                intent);
        // The route is kept only with an average from 15 to under 180 km/h, at least 3 km and more
        // than 6 stored points. A route of 2.9 km, or one with exactly 6 points, is discarded.
        if (avgSpeed < MIN_SPEED_TO_UPDATE_ROUTE || kms < MIN_KM_TO_UPLOAD
                || latlngList.size() <= MIN_POINTS_TO_UPLOAD || avgSpeed >=
                MAX_SPEED_TO_UPLOAD) {
            writeBothLogs("Parameters were not ok. NOT sending the route");
            // isn't valid, don't send the route
            if (!wasCalledFromOnDestroy) {
                // Get back location
                Handler mainHandler = new Handler(this.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mLocationClient
                                .requestLocationUpdates(
                                        mLocationRequest,
                                        NewAutoDetectedTrackerService.this);
                        writeBothLogs("Client location started successfully");
                    }
                };
                mainHandler.post(myRunnable);
            }
        } else {
            writeBothLogs("Parameters were correct, sending the route");
            // Send the route to server
            track.setAvgSpeed((int) avgSpeed);
            sendAutoDetectedRouteToServer(track);
        }
    }

    private void sendAutoDetectedRouteToServer(Track track) {

        List<NameValuePair> url = new LinkedList<NameValuePair>();
        // The endpoint travels as a "url" pair in its own list, separate from the form parameters.
        url.add(new BasicNameValuePair("url", "https://routes.example/api/obd_routes"));
        // The cipher is generated on first use. With a null token nothing is sent: the track is
        // stored as pending and location updates start again, as after a failed upload.
        if (!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }
        String token = CTCSecurity.generateToken();
        if (token == null) {
            Log.e("app", "Error al crear el token de seguridad");
            // One decimal, with a comma replaced by a dot for locales that format decimals with a
            // comma. For example, 12.345 becomes "12.3" and never "12,3".
            track.setKmServer(String.format("%.1f", kms).replaceAll(",", "."));
            // Type 6 is also the route type stored when the route starts.
            track.setType(6);
            dbService.insertPendingTrack(track);
            if (!wasCalledFromOnDestroy) {
                new Handler(getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mLocationClient.requestLocationUpdates(mLocationRequest,
                                NewAutoDetectedTrackerService.this);
                    }
                });
            }
            return;
        }
        track.setKmServer(String.format("%.1f", kms).replaceAll(",", "."));
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("sec", token));
        params.add(new BasicNameValuePair("api_key", dbService
                .getStringConfigParameter("api_key")));
        params.add(new BasicNameValuePair("origin_latitude", ""
                + track.getStartLatitude()));
        params.add(new BasicNameValuePair("origin_longitude", ""
                + track.getStartLongitude()));
        params.add(new BasicNameValuePair("destination_latitude", ""
                + track.getEndLatitude()));
        params.add(new BasicNameValuePair("destination_longitude", ""
                + track.getEndLongitude()));
        params.add(new BasicNameValuePair("begin_date", track
                .getStartDate()));
        params.add(new BasicNameValuePair("end_date", track
                .getEndDate()));
        params.add(new BasicNameValuePair("total_kilometers", track
                .getKmServer()));

        params.add(new BasicNameValuePair("avg_speed", "" + track.getAvgSpeed()));

        /** ALARMS**/
        params.add(new BasicNameValuePair("num_speeding", "" + numSpeedAlarm));
        params.add(new BasicNameValuePair("num_sudden_acceleration", "" + numAccAlarm));
        params.add(new BasicNameValuePair("num_halt", "" + numDecAlarm));

        // Parameters of the routes points
        ArrayList<LatLng> pointList = dbService.getAutoRouteById(track
                .getRoutePointsStringId());
        // i is declared outside the loop so that the alarm events continue the numbering after the
        // points. With 10 points, the first event is obd_notifications[10].
        int i = 0;
        for (i = 0; i < pointList.size(); i++) {
            params.add(new BasicNameValuePair("obd_notifications[" + i
                    + "][obd_notification_type_id]", "1"));
            params.add(new BasicNameValuePair("obd_notifications[" + i
                    + "][latitude]",
                    "" + pointList.get(i).latitude));
            params.add(new BasicNameValuePair("obd_notifications[" + i
                    + "][longitude]",
                    "" + pointList.get(i).longitude));
        }

        // Para las alarmas
        if (eventList != null) {
            for (int j = 0; j < eventList.size(); j++) {
                params.add(new BasicNameValuePair("obd_notifications[" + i
                        + "][obd_notification_type_id]", "4"));
                params.add(new BasicNameValuePair("obd_notifications[" + i
                        + "][event_type]",
                        "" + eventList.get(j).getType()));
                params.add(new BasicNameValuePair("obd_notifications[" + i
                        + "][latitude]",
                        "" + eventList.get(j).getLat()));
                params.add(new BasicNameValuePair("obd_notifications[" + i
                        + "][longitude]",
                        "" + eventList.get(j).getLng()));
                i++;
            }
        }

        params.add(new BasicNameValuePair("obd_link", "" + 6));

        // Addresses are geocoded only for routes started in the shown type. Each end gets up to
        // three attempts and takes the first address line, and stays null when every attempt
        // fails. Geocoder calls block the calling thread.
        if (hasBeenInitInShowedType) {
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            List<Address> addressesStart = null;
            for (int k = 0; k < 3; k++) {
                try {
                    addressesStart = geocoder.getFromLocation(
                            track.getStartLatitude()
                            , track.getStartLongitude(), 1);
                } catch (IOException e) {
                }
                // Get the address name
                if (addressesStart != null && addressesStart.size() > 0) {
                    track.setStartAddress(
                            addressesStart.get(0).getAddressLine(0));
                    break;
                } else {
                    track.setStartAddress(null);
                }
            }
            // Get address name final point of the track
            List<Address> addressesEnd = null;
            for (int k = 0; k < 3; k++) {
                try {
                    addressesEnd = geocoder.getFromLocation(
                            track.getEndLatitude(),
                            track.getEndLongitude(), 1);
                } catch (Exception e) {
                }
                if (addressesEnd != null && addressesEnd.size() > 0) {
                    track.setEndAddress(
                            addressesEnd.get(0).getAddressLine(
                                    0));
                    break;
                } else {

                    track.setEndAddress(null);
                }
            }
        }
        // For a non-shown route, the addresses are whatever the track already holds.
        params.add(new BasicNameValuePair("begin_address", track
                .getStartAddress()));
        params.add(new BasicNameValuePair("end_address", track
                .getEndAddress()));

        // The service is passed to the task. Its onHttpTaskDataComplete and onHttpTaskDataError
        // callbacks pick up the outcome.
        HttpRouteRegister routeRegister = new HttpRouteRegister(this,
                "post");
        // The completion callback reads this id back to find and delete the track.
        routeRegister.setStringRouteId(track.getStringTrackId());
        writeBothLogs("Route pointttttt ID " + track.getRoutePointsStringId());
        track.setType(6);
        // The track is stored as pending before the request runs, so a failed upload still leaves
        // it in the database.
        dbService.insertPendingTrack(track);
        routeRegister.execute(url, params);
    }

    /**
     * Discards the open route without uploading it, then stops the service. The running flag is
     * cleared first, so onDestroy sees 0 and does not call finishRoute on the deleted data.
     */
    private void closeService() {
        FileLog.writeFile("--- Delete route as an OBD route has started");
        // Mark the automatic route as stopped
        dbService.updateConfigParameter(
                KEY_CONFIG_AUTOROUTERUNNING, 0);
        resetLastLocation = true;
        // get the route active to delete it and write in database
        int adRouteId = dbService.getConfigParameter("idautodetected");
        String routeId = "0" + "_" + adRouteId;
        String autoRouteId = "auto_" + adRouteId;

        // Only the "auto_<id>" points are deleted here. finishRoute and the upload callback also
        // remove pending tracks and the track's own points id.
        dbService.deleteAutoRoutePoints(autoRouteId);
        Log.e("NormalTracker", "Deleting route track... " + autoRouteId);
        // get the track to delete it
        dbService.deleteTrack(routeId);
        Log.e("NormalTracker", "Deleting track... " + routeId);
        dbService.deleteAutoEvents(routeId);
        if (locationManager != null)
            locationManager.removeUpdates(this);
        if (mLocationClient != null)
            mLocationClient.removeLocationUpdates(this);
        stopSelf();
    }

    /**
     * Synchronized with onLocationChanged and EndRouteRunnable, so a fix cannot start a route
     * while the teardown runs.
     */
    @Override
    public synchronized void onDestroy() {
        writeBothLogs(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");
        writeBothLogs("Por onDestroy");
        writeBothLogs(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");

        unregisterReceiver(mReceiverShutDown);
        unregisterReceiver(startRouteReceiver);
        // This must be set before finishRoute, so neither finishRoute nor the HTTP
        // callbacks request location updates on a destroyed service.
        wasCalledFromOnDestroy = true;
        // Teardown happens only when onCreate got past the OBD check.
        if (serviceState != 0) {
            if (locationManager != null)
                locationManager.removeUpdates(this);
            if (mLocationClient != null)
                mLocationClient.removeLocationUpdates(this);
            stopThread = true;
            // cancel(true) stops later runs. stopThread makes a run already waiting on the lock
            // return without work.
            future.cancel(true);
            ex.shutdown();
            // -1 records that the service has ended.
            dbService.updateConfigParameter(
                    KEY_CONFIG_THREADRUNNING, -1);
            // An open route is finished and may be uploaded. Because wasCalledFromOnDestroy is
            // true, no location updates are requested afterwards.
            if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
                finishRoute();
                dbService.updateConfigParameter(
                        KEY_CONFIG_AUTOROUTERUNNING, 0);
            }
        }
        super.onDestroy();
    }

    private BroadcastReceiver mReceiverShutDown = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Leads to onDestroy, which finishes any open route.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only and cannot be bound.
        return null;
    }

    /**
     * Runs when the upload succeeds. It restarts fused updates unless the service is being
     * destroyed, then deletes every local trace of the track: points, track, events and the
     * pending entry.
     */
    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {

        writeBothLogs("Ruta enviada correctamente");
        if (task instanceof HttpRouteRegister) {
            // The route was uploaded to the server
            if (!wasCalledFromOnDestroy) {
                // Start location again
                mLocationClient.requestLocationUpdates(mLocationRequest,
                        this);
                writeBothLogs("Client location started successfully");
            }
            String trackId = ((HttpRouteRegister) task).getStringRouteId();
            Track t = dbService.getTrack(trackId);
            dbService.deleteAutoRoutePoints(t.getRoutePointsStringId());
            Log.e("NormalTracker", "Deleting route track... " + t.getRoutePointsStringId());
            dbService.deleteTrack(trackId);
            Log.e("NormalTracker", "Deleting track... " + trackId);
            dbService.deleteAutoEvents(trackId);
            FileLog.writeFile("Deleting track ID: " + t.getStringTrackId());
            dbService.deletePendingAutodetectedTrack(t.getStringTrackId());
            // Points are also deleted under the track id itself, in addition to the route points
            // id above.
            dbService.deleteAutoRoutePoints(t.getStringTrackId());
        }
    }

    /**
     * On failure, the pending copy stored before the request stays in the database, and fused
     * updates restart unless the service is being destroyed.
     */
    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        if (task instanceof HttpRouteRegister) {
            writeBothLogs("Error al enviar la ruta, con mensaje => " + message);
            // send location again
            if (!wasCalledFromOnDestroy) {
                mLocationClient.requestLocationUpdates(mLocationRequest,
                        this);
                writeBothLogs("Client location started successfully");
            }


        }
    }

    /**
     * Reads the start distance from preferences. For example, "250" gives 250, while a missing or
     * non-numeric value makes parseInt throw, and the default 120 is kept.
     */
    private int getMinDistance() {
        int minDistance = MIN_DISTANCE_TO_START_DEFAULT;
        try {
            minDistance = Integer.parseInt(Utils.getSharedPreferenceParam(this,
                    "autodetected_start_meters"));
        } catch (Exception e) {
            writeBothLogs("Wrong input on min distance");

        }
        return minDistance;
    }

    /**
     * Defaults are 240 s for the end time and 120 m for the end distance, each kept when its
     * preference is missing or non-numeric. It is called when a route starts, in either type.
     */
    private void getMinTimeFinishRoute() {
        minTimeToFinishRoute = THRESHOLD_NO_SHOW_AUTODETECTED_FINISH;
        try {
            minTimeToFinishRoute = Integer.parseInt(Utils.getSharedPreferenceParam(this,
                    "autodetected_end_time"));
        } catch (Exception e) {
            writeBothLogs("Wrong input on min time");

        }
        minDistanceToUpdateRoute = MIN_DISTANCE_TO_UPDATE;
        try {
            minDistanceToUpdateRoute = Integer.parseInt(Utils.getSharedPreferenceParam(this,
                    "autodetected_end_meters"));
        } catch (Exception e) {
            writeBothLogs("Wrong input on min time");
        }
    }

    /**
     * Every fix is first saved as the map position and then filtered. Fixes arriving within 2 s
     * are dropped, and fixes too close to the stored reference point are ignored. An accepted fix
     * either starts a route or extends the open one. At the end it may move the route delimiter
     * and always becomes the new reference point.
     */
    @Override
    public synchronized void onLocationChanged(Location l) {
        // The map position is written for every fix, including the ones dropped below.
        setLastLocation(this, l);
        // Read once for the reset below. The later checks read the config again.
        int isAutoRunning = dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING);
        int MIN_DISTANCE_TO_START_ROUTE = getMinDistance();
        writeBothLogs("//////////////////////////////////////////////");
        writeBothLogs("Accuracy: " + l.getAccuracy());
        writeBothLogs("Provider => " + l.getProvider());
        // La aplicacion puede esta parada, por lo que si se mueve el usuario debemos actualizar la ubicacion de la ruta
        if (isAutoRunning == 0) {
            long systemTime = System.currentTimeMillis();
            double timeNow = systemTime / 1000;
            if (timeNow - (lastUpdateToChangeStartPoint / 1000) >= 500) {
                lastUpdateToChangeStartPoint = systemTime;
                dbService.updateConfigParameter("lastautodetectedlat", l.getLatitude());
                dbService.updateConfigParameter("lastautodetectedlng", l.getLongitude());
                writeBothLogs("************Reset start location");
            }
        }
        // Ignore updates received less than 2 seconds after the previous one
        if (lastUpdateLocation == 0) {
            lastUpdateLocation = SystemClock.elapsedRealtime() / 1000.0;
        } else {
            double timeNow = SystemClock.elapsedRealtime() / 1000.0;
            double result = timeNow - lastUpdateLocation;
            lastUpdateLocation = SystemClock.elapsedRealtime() / 1000.0;
            writeBothLogs("Time difference: " + result);
            if (result < 2)
                return;
        }
        location = l;
        writeBothLogs("Location received " + l.getLatitude() + ", "
                + l.getLongitude());

        // lastLocation is reloaded from the stored config on every fix, so the reference point
        // survives a service restart. It only moves forward for accepted fixes, or while no
        // route runs, so short moves add up until one of them crosses the distance threshold.
        lastLocation.setLatitude(dbService.getDoubleConfigParameter("lastautodetectedlat"));
        lastLocation.setLongitude(dbService.getDoubleConfigParameter("lastautodetectedlng"));
        // The first fix after creation or after a route ends, or any fix while the stored point is
        // (0,0), only becomes the reference point.
        if ((resetLastLocation)
                || (lastLocation.getLatitude() == 0 && lastLocation.getLongitude() == 0)) {
            writeBothLogs("lastLocation first assigment");
            dbService.updateConfigParameter("lastautodetectedlat", l.getLatitude());
            dbService.updateConfigParameter("lastautodetectedlng", l.getLongitude());
            resetLastLocation = false;
        } else {
            writeBothLogs("lastLocation: " + lastLocation.getLatitude() + ", "
                    + lastLocation.getLongitude());
            if (lastLocationShowedAutodetected != null)
                writeBothLogs("lastLocationShowedAutodetected: "
                        + lastLocationShowedAutodetected.getLatitude()
                        + ", "
                        + lastLocationShowedAutodetected.getLongitude());
            writeBothLogs("Distance to last point detected by GPS => "
                    + l.distanceTo(lastLocation));

            // Three distance thresholds apply. With no route open, the start distance applies: for
            // example, 150 m against 120 starts a route. In a shown route the threshold is 20 m,
            // and otherwise it is 120 m.
            boolean isShowingAutodetected = dbService.getBooleanConfigParameter("showautodetected");
            // Check if the location is valid
            boolean valid =
                    (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) != 1) ?
                            !(l.distanceTo(lastLocation) < MIN_DISTANCE_TO_START_ROUTE) :
                            (isShowingAutodetected && initAsRouteAllowed) ?
                                    !(l.distanceTo(lastLocation) < MIN_DISTANCE_TO_UPDATE_IN_SHOW_ROUTE) :
                                    !(l.distanceTo(lastLocation) < MIN_DISTANCE_TO_UPDATE);

            // Distance between last update is correct
            if (valid) {
                writeBothLogs("Location is valid, procesing it...");
                // For an open route, these are the ids of the current route. A new route replaces
                // them with id + 1.
                int adRouteId = dbService.getConfigParameter("idautodetected");
                String s = "0" + "_" + adRouteId;
                String autoRouteId = "auto_" + adRouteId;
                // The user has not yet been traveling
                if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) != 1) {
                    //init creating the parameters that the route needs
                    initParametersRoute();
                    writeBothLogs("START ROUTERRRRRRRRRRRRRR");
                    // The new route takes the next id, for example "0_8" and "auto_8" after 7.
                    adRouteId += 1;
                    dbService.updateConfigParameter("idautodetected", adRouteId);
                    String routeId = "0" + "_" + adRouteId;
                    autoRouteId = "auto_" + adRouteId;
                    /********
                     * Reset counters of the route
                     **/
                    // delete previous parameters
                    initAsRouteAllowed = true;
                    dbService.resetCT();
                    // the user has started traveling. We check if he is using GPS
                    if (dbService.getBooleanConfigParameter(
                            "showautodetected") &&
                            !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        initAsRouteAllowed = false;
                    }
                    dateStart = new Date();
                    int typeRoute;
                    if (dbService.getBooleanConfigParameter(
                            "showautodetected")
                            && initAsRouteAllowed) {
                        // start the route inicializing times, allowing the route in configuration
                        getMinTimeFinishRoute();
                        typeRoute = 6;
                        hasBeenInitInShowedType = true;
                        dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED, 1);
                        // From here on, fixes come from the GPS provider every 5 s, and the fused
                        // updates are removed. finishRoute removes the GPS updates again.
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER, MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE, 0, this);
                        mLocationClient.removeLocationUpdates(this);
                        Intent intent = new Intent(
                                "auto_clear_main_window");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(
                                intent);
                    } else {
                        // Init route not in shown type and allowed in configuration
                        getMinTimeFinishRoute();
                        hasBeenInitInShowedType = false;
                        dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED, 0);
                        typeRoute = 6;
                    }
                    // The route delimiter and its time start at this fix. The time is also saved
                    // to preferences for onStartCommand.
                    lastLocationShowedAutodetected = l;
                    lastUpdateShowedAutodetected = System.currentTimeMillis();
                    lastUpdateToChangeStartPoint = lastUpdateShowedAutodetected;
                    setAutoDetectedTimeInPref();
                    // Calculates distance between location received and last one received when passing away
                    kms = 0;
                    // The first segment, from the reference point to this fix, is counted. For
                    // example, 150 m gives kms = 0.15.
                    double distance = l.distanceTo(lastLocation);
                    distance = distance / METERSTOKM;
                    kms += distance;
                    // Inserts the location of the point that has been stored and the last one received
                    dbService.insertAutoRoutePoint(autoRouteId, lastLocation);
                    dbService.insertAutoRoutePoint(autoRouteId, l);
                    Log.e("NormalTracker", "Creating route");
                    FileLog.writeFile("Creating route");
                    // Update database indicating that the route has started
                    dbService.updateConfigParameter(
                            KEY_CONFIG_AUTOROUTERUNNING, 1);
                    // Insert new auto route to pending tracks
                    dbService.insertTrack(routeId);
                    SimpleDateFormat formatDate = new SimpleDateFormat(
                            "yyyyMMddHHmm");
                    Date now = new Date();
                    String date = formatDate.format(now);
                    dbService.updateAutoDetectedTrackAtStart(
                            routeId, lastLocation, date, autoRouteId,
                            typeRoute);
                    // The gap since the last accepted fix before the route measures this segment.
                    double spd = calculateSpeed(distance);
                    lastSpeed = spd;
                    Intent intent = new Intent("auto_route_rec");
                    dbService.updateConfigParameter("autovaluespd", String.format("%.1f", spd).replaceAll(",", "."));
                    dbService.updateConfigParameter("autovaluekms", String.format("%.1f", kms).replaceAll(",", "."));
                    dbService.updateConfigParameter("autovaluetime", updateTime());
                    LocalBroadcastManager.getInstance(this)
                            .sendBroadcast(intent);

                }
                // The user has yet been traveling
                else {
                    // The open route always adds the segment to kms, whatever its type.
                    double distance = l.distanceTo(lastLocation);
                    distance = distance / METERSTOKM;
                    kms += distance;
                    if (dbService.getBooleanConfigParameter("showautodetected") &&
                            hasBeenInitInShowedType && initAsRouteAllowed) {
                        writeBothLogs("Updating allowed autodetected info");
                        double spd = calculateSpeed(distance);
                        checkIfSpeedAlarm(spd, l.getLatitude(), l.getLongitude());
                        lastSpeed = spd;
                        dbService.insertAutoRoutePoint(autoRouteId, l);
                        // NEW "auto_route_rec" INTENT
                        Intent intent = new Intent("auto_route_rec");
                        dbService.updateConfigParameter("autovaluespd", String.format("%.1f", spd).replaceAll(",", "."));
                        dbService.updateConfigParameter("autovaluekms", String.format("%.1f", kms).replaceAll(",", "."));
                        dbService.updateConfigParameter("autovaluetime", updateTime());

                        // save the result of the radar logic to know if it can be added to the intent
                        int resultRadarLogic = executeRadarLogic(location.getLatitude(), location.getLongitude(),
                                lastLocation.getLatitude(), lastLocation.getLongitude(), spd);
                        // 1 sends the list and the nearest radar, -2 sends only the list, and -1
                        // sends neither.
                        if (resultRadarLogic == 1) {
                            intent.putExtra("listRadars", listRadar);
                            intent.putExtra("nearestRadar", nearestRadar);
                        } else if (resultRadarLogic == -2) {
                            intent.putExtra("listRadars", listRadar);
                        }
                        intent.putExtra(EXTRA_SPEED_ALARM, numSpeedAlarm);
                        intent.putExtra(EXTRA_ACC_ALARM, numAccAlarm);
                        intent.putExtra(EXTRA_DEC_ALARM, numDecAlarm);
                        LocalBroadcastManager.getInstance(this)
                                .sendBroadcast(intent);

                    } else if ((!dbService.getBooleanConfigParameter(
                            "showautodetected") || !initAsRouteAllowed) && !hasBeenInitInShowedType) {
                        dbService.insertAutoRoutePoint(autoRouteId, l);
                    }
                }
                writeBothLogs(" ====== Distance to the last location delimiting the route => "
                        + l.distanceTo(lastLocationShowedAutodetected));
                // If the current distance is at least minDistanceToUpdateRoute meters from the last location
                // delimiting the route, that location and its time are updated
                if (l.distanceTo(lastLocationShowedAutodetected) >= minDistanceToUpdateRoute) {
                    writeBothLogs(".-.-.-.- Last known location higher than " + minDistanceToUpdateRoute + " is updated -.-.-.-.");
                    lastLocationShowedAutodetected = l;
                    lastUpdateShowedAutodetected = System.currentTimeMillis();
                    lastUpdateToChangeStartPoint = lastUpdateShowedAutodetected;
                    setAutoDetectedTimeInPref();
                }
                lastUpdate = System.currentTimeMillis() / 1000;
                // lastUpdateMili is the start of the next speed segment.
                lastUpdateMili = System.currentTimeMillis();
                // Store the current location as the last one
                dbService.updateConfigParameter("lastautodetectedlat", location.getLatitude());
                dbService.updateConfigParameter("lastautodetectedlng", location.getLongitude());
            }
        }
    }

    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    public void onProviderEnabled(String provider) {

    }

    public void onProviderDisabled(String provider) {

    }

    /**
     * Returns km per hour for a distance in km over the time since the previous accepted fix. For
     * example, 0.5 km in 60000 ms is 0.5 / (1/60) = 30 km/h. When lastUpdateMili is still 0, the
     * divisor is the whole epoch, and the speed is near 0.
     */
    private double calculateSpeed(double distance) {
        long currentTime = System.currentTimeMillis();
        long diferential = currentTime - lastUpdateMili;
        double diff = diferential / (float) 1000;
        diff = diff / 60;
        diff = diff / 60;
        return distance / diff;
    }

    /**
     * Raises a speed alarm with a sound when the speed crosses 125 km/h upwards, at most once
     * every 180 s. For example, 120 followed by 130 alarms, while 130 followed by 140 does not. It
     * then records an acceleration or braking event beyond ±2.2 m/s². The first call uses a 1 s
     * time gap.
     */
    private void checkIfSpeedAlarm(double speed, double lat, double lng) {
        double timeDiff = 1.0;
        if (timeLastDistance == 0) {
            timeLastDistance = System.currentTimeMillis();
            FileLog.writeFile("First init speed");
        } else {
            long newTimeDistance = System.currentTimeMillis();
            timeDiff = (newTimeDistance - timeLastDistance);
            timeDiff = timeDiff / 1000.000;
            timeLastDistance = newTimeDistance;
        }
        if (lastSpeed <= 125.0 && speed > 125.0) {
            long timeNow = System.currentTimeMillis();
            if (timeNow - timeSinceLastSpeedAlert >= 180000L) {
                numSpeedAlarm += 1;
                saveEventRoute("limit_speed", lat, lng);
                playNotification();
                Intent intent = new Intent("ctc_bluetoothservice_broadcast");
                intent.putExtra("type_broadcast", "ctc_alert_broadcast");
                intent.putExtra("type", "speed");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                timeSinceLastSpeedAlert = timeNow;
            }
        }
        // For example, 36 to 72 km/h is 10 to 20 m/s. Over 5 s that gives 2.0 and no event; over 4
        // s it gives 2.5 and an "acc" event.
        float acceleration = calculateAcceleration(speed, timeDiff);
        if (acceleration > 2.2f) {
            numAccAlarm += 1;
            saveEventRoute("acc", lat, lng);
        } else if (acceleration < -2.2f) {
            numDecAlarm += 1;
            saveEventRoute("break", lat, lng);
        }
    }

    private float calculateAcceleration(double speed, double timeDiff) {
        // km/h to m/s
        float lastSpeedConv = (float) (lastSpeed * 0.2777778f);
        // The factor is 1/3.6, converting km/h to m/s.
        float speedConv = (float) (speed * 0.2777778f);
        return (speedConv - lastSpeedConv) / (float) timeDiff;
    }

    private void saveEventRoute(String type, double lat, double lng) {
        // The event is added both to the in-memory list used by the upload and to the database
        // under "0_<id>".
        AutoEventRoute evt = new AutoEventRoute();
        Location evtLocation = new Location("");
        evtLocation.setLatitude(lat);
        evtLocation.setLongitude(lng);
        evt.setType(type);
        evt.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
        int adRouteId = dbService.getConfigParameter("idautodetected");
        String routeId = "0" + "_" + adRouteId;
        evt.setRoute(routeId);
        try {
            evt.setLat(evtLocation.getLatitude());
            evt.setLng(evtLocation.getLongitude());
        } catch (Exception e) {
            return;
        }
        eventList.add(evt);
        dbService.insertAutoEvent(evt);
    }

    /**
     * Formats the time since dateStart as HH:MM. For example, 125 minutes gives hours 2 with a
     * remainder of 5 minutes, so "02:05". Seconds are truncated, and 100 hours or more prints
     * three digits.
     */
    private String updateTime() {
        Date now = new Date();
        long diff =
                now.getTime() - dateStart.getTime();
        long hours = (diff / (1000 * 60 * 60));
        if (hours != 0) {
            diff = diff % (1000 * 60 * 60);
        }
        long minutes = diff / (60 * 1000);
        String msg = "";
        if (hours < 10)
            msg += "0" + hours;
        else
            msg += hours;
        msg += ":";
        if (minutes < 10)
            msg += "0" + minutes;
        else
            msg += minutes;
        return msg;
    }

    /**
     * Finish a route that was started but it ended abruptly and we need to finish it
     */
    private void finishRouteWhichEndedAbruptly() {
        // get last location from last route
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            // Route is active, we need to finish it

            if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED) == 1) {
                // Restores the route type from autorouteallowed, so the upload geocodes only
                // routes started in the shown type.
                hasBeenInitInShowedType = true;
            } else {
                hasBeenInitInShowedType = false;
            }
            // The end location is taken from the last stored point, since no fix of that route is
            // held in memory.
            location = getLastLocationFromLastRoute();
            finishRoute();

        }
    }

    /**
     * Get the last location received in the last route that was active
     */
    private Location getLastLocationFromLastRoute() {
        // Get los puntos de la ruta que ha acabado abruptamente
        int adRouteId = dbService.getConfigParameter("idautodetected");
        // Returns the last point of the route's point list. An empty list throws
        // IndexOutOfBoundsException.
        String routeId = "0" + "_" + adRouteId;
        Track track = dbService.getTrack(routeId);
        ArrayList<LatLng> pointList = dbService.getAutoRouteById(track
                .getRoutePointsStringId());
        //obtener el último
        Location resultLocation = new Location("");
        resultLocation.setLatitude(pointList.get(pointList.size() - 1).latitude);
        resultLocation.setLongitude(pointList.get(pointList.size() - 1).longitude);
        return resultLocation;
    }

    public void onConnected(Bundle dataBundle) {
        // Fused updates begin only after connect completes. This is also the only request made at
        // creation.
        mLocationClient.requestLocationUpdates(mLocationRequest, this);
    }

    public void onDisconnected() {
        // Only logs. No updates are requested again here.
        Log.e("NormalTracker", "urgh");
    }

    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    private void writeBothLogs(String text) {
        // Each message goes both to logcat at error level and to the file log.
        Log.e("Autoroute", text);
        FileLog.writeFile(text);
    }

    private void setLastLocation(Context context, Location location) {
        // Stores the fix as strings under the map position keys. apply writes asynchronously.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPref == null) {
            FileLog.writeFile("Preferences null");
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) {
            FileLog.writeFile("Editor null");
            return;
        }
        editor.putString("latitude_pos_map", String.valueOf(location.getLatitude()));
        editor.putString("longitude_pos_map", String.valueOf(location.getLongitude()));
        editor.apply();

    }

    private void setAutoDetectedTimeInPref() {
        // Saves the delimiter time that onStartCommand compares with 800 s.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPref == null) {
            FileLog.writeFile("Preferences null");
            return;
        }
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) {
            FileLog.writeFile("Editor null");
            return;
        }
        editor.putLong("last_update_on_autodetected", lastUpdateShowedAutodetected);
        editor.apply();
    }

    /**
     * @param latitude             last latitude of the user
     * @param longitude            last longitude of the user
     * @param bearinglastLatitude  previous latitude of the user, used with the current one to
     *                             compute the bearing for the radar query
     * @param bearinglastLongitude previous longitude of the user
     * @param velocity             current speed
     * @return 1 if there is a nearest radar to add to the intent, -1 if no radar was found
     * and -2 if there are radars but no nearest radar to add to the intent
     */
    private int executeRadarLogic(double latitude, double longitude, double bearinglastLatitude,
                                  double bearinglastLongitude, double velocity) {
        // A -1 result leaves listRadar null, so the broadcast carries no radars.
        listRadar = null;
        int adRouteId = dbService.getConfigParameter("idautodetected");
        String routeId = "0" + "_" + adRouteId;
        Track currentTrack = dbService.getTrack(routeId);
        // No open track means no radar work.
        if (currentTrack == null) {
            return -1;
        }

        boolean underMinimumSpeed;

        if (velocity < MIN_VEL_TO_NOTIFY_1KM_RADAR)
            underMinimumSpeed = true;
        else
            underMinimumSpeed = false;
        // For example, a fix due north of the previous one gives 0 and due east gives 90.
        azimuth = bearing(bearinglastLatitude, bearinglastLongitude, latitude, longitude);
        FileLog.writeFile("Location :" + latitude + ", " + longitude + " with bearing " + azimuth);
        if (underMinimumSpeed) {
            listRadar = dbService.getNearRadars((float) latitude, (float) longitude, 1000, azimuth);
        } else {
            listRadar = dbService.getNearRadars((float) latitude, (float) longitude, 1300, azimuth);
        }
        if (listRadar != null && listRadar.size() != 0) {

            // Merges the new query into the hash. A radar whose stored distance is smaller than
            // its new distance is moving away and is marked passed; otherwise the smaller new
            // distance is stored. For example, 400 then 450 marks it passed, while 400 then 350
            // stores 350.
            for (Radar radar : listRadar) {
                Radar r = hashMapRadars.get(radar.getId());
                if (r != null) {
                    if (r.getDistance() < radar.getDistance()) {
                        r.setHasBeenPassed(true);
                    } else {
                        r.setDistance(radar.getDistance());
                    }
                } else {
                    radar.setHasBeenShown(false);
                    radar.setHasBeenShownNear(false);
                    radar.setHasBeenPassed(false);
                    hashMapRadars.put(radar.getId(), radar);
                }
            }
            // Hash entries are kept only while they appear in the current query and their type is
            // not switched off in settings.
            Iterator it = hashMapRadars.entrySet().iterator();
            while (it.hasNext()) {
                boolean remove = true;
                Map.Entry pairs = (Map.Entry) it.next();
                int id = (Integer) pairs.getKey();
                Radar radarToFilter = (Radar) pairs.getValue();
                for (Radar radar : listRadar) {
                    if (id == radar.getId()) {
                        remove = false;
                        break;
                    }
                }
                if (!remove)
                    remove = passRadarFilter(radarToFilter);
                if (remove)
                    it.remove(); // avoids a ConcurrentModificationException
            }

            // Removal runs backwards so the indices still to be visited stay valid.
            for (int i = listRadar.size() - 1; i >= 0; i--) {
                if (passRadarFilter(listRadar.get(i))) {
                    listRadar.remove(i);
                }
            }
            if (listRadar != null && listRadar.size() != 0) {

                // The nearest radar is the first list entry, in the order getNearRadars returned,
                // whose hash copy is not passed. If every radar is passed, the list is sent
                // without a nearest radar.
                nearestRadar = listRadar.get(0);
                Radar nearestRadarInHash = hashMapRadars.get(nearestRadar.getId());
                // Find the nearest radar to show
                boolean nearestRadarFound = false;
                for (Radar posibleRadar : listRadar) {
                    nearestRadarInHash = hashMapRadars.get(posibleRadar.getId());
                    if (nearestRadarInHash != null && !nearestRadarInHash.isHasBeenPassed()) {
                        nearestRadar = posibleRadar;
                        nearestRadarFound = true;
                        break;
                    }
                }
                if (!nearestRadarFound) {
                    return -2;
                }
                if (nearestRadarInHash == null) {
                    return -2;
                }
                if (listRadar.size() > 0) {
                    int compareDistance = 0;
                    if (underMinimumSpeed) {
                        compareDistance = MIN_DISTANCE_TO_FOR_CLOSER_RADAR;
                    } else {
                        compareDistance = MIN_DISTANCE_CLOSER_RADAR_OVER_MINIMUM_SPEED;
                    }
                    // Each warning kind fires once per radar. The far warning needs at least
                    // compareDistance and sounds only at 70 km/h or more. For example, at 90 km/h
                    // a radar 900 m away gives one far sound and then one near sound below 600 m.
                    // At 50 km/h a radar at 700 m gives nothing and is not flagged, while at 350 m
                    // it gives the near sound.
                    if (!nearestRadarInHash.isHasBeenShown() &&
                            nearestRadar.getDistance() >= compareDistance) {
                        if (!underMinimumSpeed) {
                            playRadarSound(nearestRadar.getDistance(), true, nearestRadar);
                            nearestRadarInHash.setHasBeenShown(true);
                        }
                    } else if (!nearestRadarInHash.isHasBeenShownNear() &&
                            nearestRadar.getDistance() < compareDistance) {
                        playRadarSound(nearestRadar.getDistance(), false, nearestRadar);
                        nearestRadarInHash.setHasBeenShownNear(true);
                    }
                    // 1 is returned whenever a nearest radar exists, whether or not a sound
                    // played.
                    return 1;
                }
                return -1;
            }
            Log.d("radar", "no radar");
            // When every radar was filtered out, the hash is cleared, so the radars count as new
            // if settings change.
            hashMapRadars.clear();
            return -1;
        }
        Log.d("radar", "no radar");
        hashMapRadars.clear();
        return -1;
    }

    private boolean passRadarFilter(Radar radar) {
        // Returns true, meaning remove, when the setting for the radar's type is off. Both section
        // types share "radar_tramo", and an unknown type is always kept.
        return radar.getType().equals("Fijo") ? !dbService.getRadarFilter("radar_fixed") :
                radar.getType().equals("Control") ? !dbService.getRadarFilter("radar_alcohol") :
                        radar.getType().equals("BlackPoint") ? !dbService.getRadarFilter("radar_blackpoint") :
                                radar.getType().equals("Camu") ? !dbService.getRadarFilter("radar_movil") :
                                        radar.getType().equals("Semaforo") ? !dbService.getRadarFilter("radar_semaforo") :
                                                radar.getType().equals("TramoF") ? !dbService.getRadarFilter("radar_tramo") :
                                                        radar.getType().equals("TramoI") ? !dbService.getRadarFilter("radar_tramo") : false;
    }

    private void playRadarSound(double distance, boolean farAway, Radar radar) {
        // The per-radar timer is checked, and stamped, before the 30 s Camu interval, so a Camu
        // sound blocked by the interval still counts as given for 120 s. Type and sound come from
        // the nearestRadar field, which executeRadarLogic passes in as radar.
        if (shouldRadarFireWarning(radar, farAway)) {
            long timeNow = System.currentTimeMillis();
            if (!nearestRadar.getType().equals("Camu") || (timeNow - timeSinceLastRadarSound) >= INTERVAL_FOR_RADAR_SOUND) {
                try {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Uri soundUri;
                    soundUri = nearestRadar.getSoundFileOfRadar(distance, this);
                    // Notification id 0 is shared with playNotification, so each sound replaces
                    // the previous notification.
                    notificationManager.notify(0,
                            new NotificationCompat.Builder(
                                    getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_notificaciones_auto)
                                    .setSound(soundUri).build());
                } catch (Exception e) {
                    Log.e("error", "error=");
                    e.printStackTrace();
                }
                if (nearestRadar.getType().equals("Camu")) {
                    timeSinceLastRadarSound = timeNow;
                }
            }
        }
    }

    private boolean shouldRadarFireWarning(Radar radar, boolean farAway) {
        // Expired timers are dropped first. A radar with no timer gets one and warns. Otherwise
        // checkRadarTimer decides and restamps the timer.
        boolean shouldWarn = true;
        removeOldRadarTimers();
        if (radarTimerHash.size() == 0) {
            addRadarTimer(radar, farAway);
        } else {
            RadarTimer radarTimer = radarTimerHash.get(radar.getId());
            if (radarTimer == null) {
                addRadarTimer(radar, farAway);
            } else {
                shouldWarn = checkRadarTimer(radarTimer, radar, farAway);
            }
        }
        return shouldWarn;
    }

    private void removeOldRadarTimers() {
        // An entry is removed once every timestamp it holds is at least 120 s old. For example,
        // far at 0 s and near at 100 s is kept until 220 s.
        Iterator it = radarTimerHash.entrySet().iterator();
        RadarTimer radarTimer;
        long timeNow = System.currentTimeMillis();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry) it.next();
            radarTimer = (RadarTimer) pair.getValue();
            if (radarTimer.getLastFarWarning() == null && radarTimer.getLastNearWarning() == null) {
                it.remove();
            } else if (radarTimer.getLastFarWarning() != null) {
                if (radarTimer.getLastNearWarning() == null) {
                    if ((timeNow - radarTimer.getLastFarWarning()
                            .getTime()) >= MIN_TIME_WARNING_SOUND) {
                        it.remove();
                    }
                } else {
                    if ((timeNow - radarTimer.getLastFarWarning().
                            getTime()) >= MIN_TIME_WARNING_SOUND && (timeNow - radarTimer.
                            getLastNearWarning().getTime()) >= MIN_TIME_WARNING_SOUND) {
                        it.remove();
                    }
                }
            } else {
                if ((timeNow - radarTimer.getLastNearWarning()
                        .getTime()) >= MIN_TIME_WARNING_SOUND) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Add new radar timer to the hashmap with the corresponding radar id
     */
    private void addRadarTimer(Radar radar, boolean farAway) {
        // Replaces any existing timer for this radar, so the other kind's timestamp is dropped.
        RadarTimer radarTimer = new RadarTimer();
        radarTimer.setRadarId(radar.getId());
        if (farAway) {
            radarTimer.setLastFarWarning(new Date());
        } else {
            radarTimer.setLastNearWarning(new Date());
        }
        radarTimerHash.put(radarTimer.getRadarId(), radarTimer);
    }

    /**
     * Check is the time is right to notify another sound for same radar, multiple cases are detecte
     */
    private boolean checkRadarTimer(RadarTimer radarTimer, Radar radar, boolean farAway) {
        // Allows a warning when no timestamp of that kind exists or the last one is at least 120 s
        // old, and then replaces the timer. For example, far at 0 s, then near at 30 s, leaves
        // only the near time, so a far request at 60 s warns again.
        boolean shouldWarn = true;
        if (farAway) {
            if (radarTimer.getLastFarWarning() == null) {
                addRadarTimer(radar, farAway);
            } else if ((System.currentTimeMillis() - radarTimer.getLastFarWarning().
                    getTime()) >= MIN_TIME_WARNING_SOUND) {
                addRadarTimer(radar, farAway);
            } else {
                shouldWarn = false;
            }
        } else {
            if (radarTimer.getLastNearWarning() == null) {
                addRadarTimer(radar, farAway);
            } else if ((System.currentTimeMillis() - radarTimer.getLastNearWarning().
                    getTime()) >= MIN_TIME_WARNING_SOUND) {
                addRadarTimer(radar, farAway);
            } else {
                shouldWarn = false;
            }
        }
        return shouldWarn;
    }

    // Calculate bearing between 2 points on the map
    protected double bearing(double lat1, double lon1, double lat2, double lon2) {

        // Initial great-circle bearing from point 1 to point 2, in degrees clockwise from north.
        double latitude1 = Math.toRadians(lat1);
        double latitude2 = Math.toRadians(lat2);
        double longDiff = Math.toRadians(lon2 - lon1);
        double y = Math.sin(longDiff) * Math.cos(latitude2);
        double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1)
                * Math.cos(latitude2) * Math.cos(longDiff);

        // atan2 gives -180 to 180, and adding 360 before the modulo maps it to 0 to 360. For
        // example, -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    private void playNotification() {

        try {
            NotificationManager nManager = (NotificationManager) getSystemService(
                    NOTIFICATION_SERVICE);
            // Uses the device's default notification sound for the speed alert.
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification mNotification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notificaciones_auto)
                    .setSound(uri).build();
            nManager.notify(0, mNotification);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }
}
