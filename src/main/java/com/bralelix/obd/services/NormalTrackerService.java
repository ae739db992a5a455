/*
 * Records one GPS route per service run and then uploads it, queues it or deletes it. onCreate
 * discards any route left open in the config store, marks a route as running, asks for GPS fixes
 * every 3 s and schedules a check every 20 s. onLocationChanged drops fixes that come too soon or
 * lie too close to the last accepted point, which is persisted in config. The first accepted fix
 * after the starting one creates the track, and later fixes add points and kilometres and
 * broadcast speed, distance and elapsed-time values. When no fix has moved 120 m for 10 minutes,
 * the check stops the service, and onDestroy finishes the route. Tracks are named "0_n" and their
 * point sets "auto_n", where n is the shared "idautodetected" counter.
 */
package com.bralelix.obd.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements both the Play Services and the platform LocationListener. The single
 * onLocationChanged(Location) satisfies both, and the platform one is what requestLocationUpdates
 * receives.
 */
public class NormalTrackerService extends Service implements HttpDataTaskListener,GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,LocationListener,android.location.LocationListener{

    /**
     * Created in onCreate and used for config parameters, tracks, route points and queued uploads.
     * finishRoute also reads two values through GlobalData.databaseStorage.
     */
    private DatabaseStorage dbService;

    /**
     * Location data
     */
    private LocationManager locationManager;
    /**
     * Wall-clock time in ms of the last accepted point, used by calculateSpeed as the start of its
     * interval. On the fix that creates the route it still holds its initial 0, so that interval
     * runs from the epoch and the shown speed is close to 0.
     */
    private long lastUpdateMili;
    private double lastUpdate;
    /**
     * SystemClock.elapsedRealtime in seconds of the last fix received. 0 means none has arrived
     * yet.
     */
    private double lastUpdateLocation;
    /**
     * A Location reused on every fix. Its latitude and longitude are reloaded from config, so it
     * holds the last accepted point and is the origin for the distance filter and the km
     * increment.
     */
    private Location lastLocation;
    /**
     * Last fix that passed the 2 s filter. finishRoute writes it into the track as the end point.
     */
    private Location location; // Current location
    /**
     * When true, the next fix becomes the stored reference point and the first route point instead
     * of being measured against the old reference.
     */
    private boolean resetLastLocation;
    /**
     * Last fix that moved at least 120 m from the one before it. Together with
     * lastUpdateShowedAutodetected it drives the 10-minute inactivity stop.
     */
    private Location lastLocationShowedAutodetected;
    private long lastUpdateShowedAutodetected;
    /**
     * Set when the route is created. It is false only when "showautodetected" is on and the GPS
     * provider is disabled; otherwise it is true.
     */
    private boolean initAsRouteAllowed;
    /**
     * True until the first fix that passes the distance filter creates the track row.
     */
    private boolean createInitRoute;
    /**
     * kms divided by route hours, computed in finishRoute and sent as avg_speed.
     */
    private double avgSpeed;
    /**
     * Set when the route is created. It is the base for updateTime and for the route duration in
     * finishRoute.
     */
    private Date dateStart;
    private long lastKnownDate;
    /**
     * A single Track filled with the values sent in each upload. The error callback stores it as a
     * pending track.
     */
    private Track autodetectedTrack;
    /**
     * Becomes true when a track is created. finishRoute deletes the route while it is still false.
     */
    private boolean shouldUpdate;
    int serviceState;
    private boolean wasCalledFromOnDestroy;
    /**
     * Set in onDestroy so that a run of EndRouteRunnable already scheduled skips its check.
     */
    private boolean stopThread;
    /**
     * Handle of the repeating check scheduled in onCreate, cancelled in onDestroy.
     */
    private ScheduledFuture<?> future;



    /**
     * Auto detected constants
     */
    private final static String KEY_CONFIG_AUTOROUTEALLOWED = "autorouteallowed";// If route was allowed or not
    /**
     * Written as 1 by onCreate and as -1 by onDestroy. onCreate copies it into serviceState before
     * overwriting it.
     */
    private final static String KEY_CONFIG_THREADRUNNING="threadrunning";
    /**
     * 1 while a route is open. checkIfUpdate, onLocationChanged and onDestroy branch on it, and
     * onCreate discards the route if it is still 1.
     */
    private final static String KEY_CONFIG_AUTOROUTERUNNING="autorouterunning";


    // The minimum distance to change Updates in meters
    private final static int MIN_DISTANCE_TO_UPDATE = 120;
    // The minimum time beetwen updates in milliseconds
    private final static int MIN_TIME_TO_UPDATE =3*60*1000;
    // Distance to check if route is updated in showedautodetected
    private final static int MIN_DISTANCE_TO_UPDATE_IN_SHOW_ROUTE = 20;
    // Time to check if route is updated in showedautodetected in milis
    private final static int MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE = 5*1000;
    // Number of routes has made (just for test)
    private int countTest = 0;

    // How much kms has done in each route
    private double kms=0;
    // Minimum kms to upload
    private static final double MIN_KM_TO_UPLOAD = 3;
    // Minimum points in the auto route to upload
    private static final int MIN_POINTS_TO_UPLOAD = 6;
    // If was initialized all requirements on showed or not type
    private boolean hasBeenInitInShowedType = false;
    // Min speed to upload
    private static final int MIN_SPEED_TO_UPDATE_ROUTE = 25;
    // Max speed to upload
    private static final int MAX_SPEED_TO_UPLOAD = 180;

    // Maximum allowed accuracy in meters
    private static final int MAXIMUM_ALLOWED_ACCURACY = 100;
    private final static int INTERVAL_END_ROUTE = 1000 * 20; // In milis, Interval between consecutive tests to finished route
    /**
     * Used as both the initial delay and the delay between runs of EndRouteRunnable.
     */
    private final static int INTERVAL_END_ROUTE_SECS = 20; // In seconds, Interval between consecutive tests to finished route
    /**
     * 600 s, compared with the whole seconds elapsed since lastUpdateShowedAutodetected.
     */
    private final static int THRESHOLD_NO_SHOW_AUTODETECTED_FINISH = 10*60; //In seconds, Time in secods to finished route with no received points

    /**
     * Runs the one repeating task scheduled in onCreate. It is shut down in onDestroy.
     */
    private ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(3);

    public static final double WAYPOINTS_LAT[] = {58.759238,58.754964,58.75522,58.750898,58.751744,58.753336,58.749991,58.74792,58.747274,58.759238,58.754964,58.75522,58.750898,58.751744,58.753336,58.749991,58.74792};
    public static final double WAYPOINTS_LNG[]= {17.049035,17.047254,17.042705,17.046011,17.038136,17.03642,17.036643,17.02527,17.01364,17.049035,17.047254,17.042705,17.046011,17.038136,17.03642,17.036643,17.02527,17.01364};

    /**
     * this receiver is used to stop the service when the device is going to be shutdown
     */
    private final BroadcastReceiver mReceiverShutDown = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // stopSelf leads to onDestroy, which finishes the open route before the device powers
            // off.
            stopSelf();
        }
    };

    private final BroadcastReceiver startRouteReceiver = new BroadcastReceiver() {
        // Does nothing on receipt. It is registered in onCreate and unregistered in onDestroy
        // together with the other two receivers.
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    };

    private final BroadcastReceiver stopRouteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "ctcroute_stop_tracking" broadcast ends the service, and onDestroy then finishes
            // the route.
            stopSelf();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        autodetectedTrack = new Track();
        dbService = new DatabaseStorage(this);
        avgSpeed = 0;
        kms =0;
        FileLog.openFile();
        // All three receivers are registered before the early return below, so the three
        // unregisterReceiver calls in onDestroy are valid on both paths.
        this.registerReceiver(this.mReceiverShutDown, new IntentFilter(Intent.ACTION_SHUTDOWN));
        registerReceiver(startRouteReceiver, new IntentFilter("ctcroute_start_tracking"));
        registerReceiver(stopRouteReceiver, new IntentFilter("ctcroute_stop_tracking"));
        // stopSelf only requests the stop, so onCreate returns here: no route, location updates or
        // timer while an OBD route runs. serviceState stays 0, so onDestroy only unregisters the
        // receivers.
        if(dbService.getBooleanConfigParameter("isbluetoothreceiving")){
            stopSelf();
            return;
        }
        Intent intentResetMainWindow = new Intent("auto_clear_main_window");
        // Tells local listeners to clear the main window before a new route starts.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResetMainWindow);

        wasCalledFromOnDestroy = false;
        resetLastLocation = true;
        createInitRoute = true;
        shouldUpdate = false;
        dbService.resetCT();
        // serviceState keeps the value stored before this start, not the 1 written below: -15 on a
        // fresh install, then 1 or the -1 onDestroy writes. It is never 0 here, so the onDestroy
        // cleanup runs on every stop of a started route.
        serviceState = dbService.getConfigParameter(KEY_CONFIG_THREADRUNNING);
        Log.d("app", "Service State =>  " + serviceState);
        //Check if DB is empty of any manual route
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            writeBothLogs("Manual route was running, closing it");
            dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTERUNNING, 0);
            final int idAutoRoute = dbService.getConfigParameter("idautodetected");
            final String routeId = "0_" + idAutoRoute;
            dbService.updateConfigParameter("idautodetected", idAutoRoute+1);
            Track track =  dbService.getTrack(routeId);
            dbService.deleteAutoRoutePoints(track.getRoutePointsStringId());
            dbService.deleteTrack(routeId);

            Intent intentMW = new Intent("auto_clear_main_window");
            LocalBroadcastManager.getInstance(NormalTrackerService.this).sendBroadcast(intentMW);

            // Zeroed speed, km and time values are stored and then announced, so the display
            // starts empty.
            Intent i = new Intent("auto_route_rec");
            dbService.updateConfigParameter("autovaluespd", "0");
            dbService.updateConfigParameter("autovaluekms", "0");
            dbService.updateConfigParameter("autovaluetime", "00:00");
            LocalBroadcastManager.getInstance(NormalTrackerService.this).sendBroadcast(i);
        }
        // The route flag is set to 1 here, before any track exists. The track row is created by
        // the first accepted fix in onLocationChanged.
        dbService.updateConfigParameter(KEY_CONFIG_THREADRUNNING,1);
        dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTERUNNING, 1);
        // The provider string is left empty; only the latitude and longitude of this object are
        // ever set or read.
        lastLocation = new Location("");
        stopThread = false;
        locationManager = (LocationManager)  getSystemService(Context.LOCATION_SERVICE);
        lastUpdateLocation = 0.0;
        hasBeenInitInShowedType = false;
        // Minimum distance 0: every fix arrives, and distance filtering is done in
        // onLocationChanged.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3 * 1000, 0, this);
        // Starts the inactivity clock now, so a service that never sees movement stops after 10
        // minutes.
        lastUpdateShowedAutodetected = System.currentTimeMillis();
        // Fixed delay: the next check starts 20 s after the previous one ends, first run 20 s from
        // now.
        future = ex.scheduleWithFixedDelay(new EndRouteRunnable(),INTERVAL_END_ROUTE_SECS,INTERVAL_END_ROUTE_SECS, TimeUnit.SECONDS);
    }

    /**
     * Runs on the executor thread through EndRouteRunnable. It stops the service once an open
     * route has had no movement update for 600 s.
     */
    private void checkIfUpdate(){
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            // The long division truncates to whole seconds before the cast. For example, a last
            // update at 1000500 ms and now 1600400 ms give 1600 - 1000 = 600, which reaches the
            // threshold.
            double timeNowInSecs = (double) (System.currentTimeMillis() / 1000);
            double lastUpdateInSecs = (double) (lastUpdateShowedAutodetected / 1000);
            double differenceInSecs = (timeNowInSecs - lastUpdateInSecs);
            Log.d("NormalTracker", "Checking finish route");
            FileLog.writeFile("Checking route");
            if((differenceInSecs >= THRESHOLD_NO_SHOW_AUTODETECTED_FINISH)){
                Log.d("NormalTracker", "Finish route");
                FileLog.writeFile("Finish route");
                stopSelf();
            }
        }
    }






    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service is not recreated after being killed. All setup happens in onCreate, not
        // here.
        return START_NOT_STICKY;
    }


    /**
     * Called from onDestroy. It closes the route, advances the counter, and then deletes, uploads
     * or queues the track according to shouldUpdate and the speed, distance and point limits.
     */
    private void finishRoute(){
        writeBothLogs("Finish route");
        dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTERUNNING, 0);
        resetLastLocation = true;
        // Auto route
        int idAutoRoute = dbService.getConfigParameter("idautodetected");
        String routeId = "0_" + idAutoRoute;
        int idAutoRoutePoints = GlobalData.databaseStorage.getConfigParameter("idautodetected");
        String autoRouteId = "auto_" + idAutoRoutePoints;
        // Only the size of this list is used, in the point-count limit below.
        ArrayList<LatLng> latlngList = GlobalData.databaseStorage.getAutoRouteById(autoRouteId);
        SimpleDateFormat formatDate =new SimpleDateFormat("yyyyMMddHHmm");
        Date dateEnd = new Date();
        String dateFormated = formatDate.format(dateEnd);
        // Writes the end location and the minute-precision end date into the track before it is
        // read back.
        dbService.updateAutoDetectedTrackAtEnd(routeId, location,dateFormated);
        Track tmpTrack = dbService.getTrack(routeId);
        // The counter moves on before the decision below, so the next route gets fresh ids whether
        // this one is kept or deleted.
        dbService.updateConfigParameter("idautodetected", idAutoRoute+1);
        if(!shouldUpdate){
            writeBothLogs("Reseting route since it wasn't update");
            Log.d("NT", "Failed upload for not meeting the requirements");
            dbService.deleteAutoRoutePoints(tmpTrack.getRoutePointsStringId());
            Log.d("NormalTracker", "Deleting route track... " + tmpTrack.getRoutePointsStringId());
            dbService.deleteTrack(tmpTrack.getStringTrackId());
            Log.d("NormalTracker", "Deleting track... " + tmpTrack.getStringTrackId());
        }else{
            // The duration runs from route creation to the last 120 m movement update, not to now,
            // so idle time before the stop is not counted.
            long routeDateStart = dateStart.getTime();
            long routekStartUpdate = lastUpdateShowedAutodetected - routeDateStart;
            float routeDiffSeconds = routekStartUpdate / 1000.0F;
            writeBothLogs("####");
            writeBothLogs("time start of the route => "+routeDateStart);
            writeBothLogs("time last update of the route => "+lastUpdateShowedAutodetected);
            writeBothLogs("time in seconds => "+routeDiffSeconds);
            float routeDiffMinutes = routeDiffSeconds/60;
            writeBothLogs("time in minutes => "+routeDiffMinutes);
            float routeDiffHours = routeDiffMinutes/60;
            writeBothLogs("time in hours => "+routeDiffHours);
            writeBothLogs("kms total in the route => " + kms);
            // For example, 30 minutes and 12 km give 0.5 h and 24 km/h, which is below 25, so the
            // route is deleted. A zero duration gives an infinite or NaN speed, which fails the
            // range check.
            avgSpeed = kms/(double)routeDiffHours;
            writeBothLogs("Speed => " + avgSpeed);
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }


            // Upload needs an average speed of at least 25 and below 180, at least 3 km, and more
            // than 6 stored points, that is, 7 or more.
            if ((avgSpeed >= MIN_SPEED_TO_UPDATE_ROUTE && kms >= MIN_KM_TO_UPLOAD && latlngList.size() > MIN_POINTS_TO_UPLOAD && avgSpeed < MAX_SPEED_TO_UPLOAD)) {
                if(isOnline()){
                    writeBothLogs("Sending the route to the server...");
                    sendAutoDetectedRouteToServer(tmpTrack);
                }else{
                    // Offline, an upload entry for the route id is queued and the track and its
                    // points stay in the database.
                    dbService.insertUpload(-1, 0, "null", "null", routeId);
                }
            }else{
                writeBothLogs("Reseting route since it wasn't update");
                Log.d("NT", "Failed upload for not meeting the requirements");
                dbService.deleteAutoRoutePoints(tmpTrack.getRoutePointsStringId());
                Log.d("NormalTracker", "Deleting route track... " + tmpTrack.getRoutePointsStringId());
                dbService.deleteTrack(tmpTrack.getStringTrackId());
                Log.d("NormalTracker", "Deleting track... " + tmpTrack.getStringTrackId());
            }
        }
    }

    /**
     * Builds pairParams, which carries only the request URL, and bodyParams, which carries the
     * form fields. Each value sent is mirrored into autodetectedTrack so that the error callback
     * can store it.
     */
    private void sendAutoDetectedRouteToServer(Track t){
        List<NameValuePair> pairParams = new LinkedList<NameValuePair>();
        pairParams.add(new BasicNameValuePair("url", "https://routes.example/api/obd_routes"));
        if(!CTCSecurity.isInit()){
            // The cipher is generated only when CTCSecurity reports it is not initialised, before
            // each token is made.
            CTCSecurity.generateCipher();
        }
        String token = CTCSecurity.generateToken();
        // With a null token nothing is sent; the upload is queued as when offline, and the track
        // and its points stay in the database.
        if(token == null){
            Log.d("app", "Error al crear el token de seguridad");
            dbService.insertUpload(-1, 0, "null", "null", t.getStringTrackId());
        }
        else{
            List<NameValuePair> bodyParams = new LinkedList<NameValuePair>();
            String paramName = "sec";
            bodyParams.add(new BasicNameValuePair(paramName, token));
            paramName = "api_key";
            bodyParams.add(new BasicNameValuePair(paramName, dbService.getStringConfigParameter("api_key")));
            paramName = "origin_latitude";
            bodyParams.add(new BasicNameValuePair(paramName, t.getStartLatitude() + ""));
            autodetectedTrack.setStartLatitude(t.getStartLatitude());

            paramName = "origin_longitude";
            bodyParams.add(new BasicNameValuePair(paramName, t.getStartLongitude() + ""));
            autodetectedTrack.setStartLongitude(t.getStartLongitude());
            paramName = "destination_latitude";
            bodyParams.add(new BasicNameValuePair(paramName, t.getEndLatitude() + ""));
            autodetectedTrack.setEndLatitude(t.getEndLatitude());
            paramName = "destination_longitude";
            bodyParams.add(new BasicNameValuePair(paramName, t.getEndLongitude() + ""));
            autodetectedTrack.setEndLongitude(t.getEndLongitude());
            paramName = "begin_date";
            bodyParams.add(new BasicNameValuePair(paramName, t.getStartDate()));
            autodetectedTrack.setStartDate(t.getStartDate());
            paramName = "end_date";
            bodyParams.add(new BasicNameValuePair(paramName, t.getEndDate()));
            autodetectedTrack.setEndDate(t.getEndDate());
            paramName = "total_kilometers";
            // String.format uses the default locale and may write a decimal comma; the replace
            // turns "12,3" into "12.3".
            bodyParams.add(new BasicNameValuePair(paramName, String.format("%.1f", kms).replaceAll(",", ".")));
            autodetectedTrack.setKmServer(String.format("%.1f", kms).replaceAll(",", "."));
            paramName = "avg_speed";
            bodyParams.add(new BasicNameValuePair(paramName, String.format("%.1f", avgSpeed).replaceAll(",", ".")));
            Double tmpAvgSpeed = new Double(avgSpeed);
            // The track keeps the average speed truncated to an int, for example 47.9 becomes 47.
            autodetectedTrack.setAvgSpeed(tmpAvgSpeed.intValue());
             ArrayList<LatLng> routePoints = dbService.getAutoRouteById(t.getRoutePointsStringId());
            autodetectedTrack.setRoutePointsStringId(t.getRoutePointsStringId());
            // Sends one notification triple per stored point, indexed from 0, each with type id 1.
            for(int i = 0; i < routePoints.size();i++){
                paramName = "obd_notifications["+i+"][obd_notification_type_id]";
                bodyParams.add(new BasicNameValuePair(paramName, 1+""));
                paramName = "obd_notifications["+i+"][latitude]";
                bodyParams.add(new BasicNameValuePair(paramName, routePoints.get(i).latitude+""));
                paramName = "obd_notifications["+i+"][longitude]";
                bodyParams.add(new BasicNameValuePair(paramName, routePoints.get(i).longitude+""));
            }
            // obd_link, the track type and both addresses are added only when the route was
            // started in shown mode.
            if(hasBeenInitInShowedType){
                paramName="obd_link";
                bodyParams.add(new BasicNameValuePair(paramName, "0"));
                autodetectedTrack.setType(0);
            }
            if(hasBeenInitInShowedType){
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                int k;
                // Up to three geocoder tries. Each failed try adds another begin_address pair with
                // a null value, so two failures and then a success send two null entries followed
                // by the address.
                for( k = 0; k < 3; k++){
                    List<Address> addressStart = null;
                    try {
                        // An IOException leaves addressStart null and counts as a failed try. The
                        // end-address loop below catches any Exception the same way.
                        addressStart = geocoder.getFromLocation(t.getStartLatitude(), t.getStartLongitude(), 1);
                    }catch(IOException e){

                    }
                    if(addressStart != null && addressStart.size() > 0){
                        paramName = "begin_address";
                        bodyParams.add(new BasicNameValuePair(paramName,addressStart.get(0).getAddressLine(0)));
                        autodetectedTrack.setStartAddress(addressStart.get(0).getAddressLine(0));
                        break;
                    }else{
                        paramName = "begin_address";
                        bodyParams.add(new BasicNameValuePair(paramName,null));
                        autodetectedTrack.setStartAddress(null);
                    }
                }
                for( k = 0; k < 3; k++){
                    List<Address> addressEnd = null;
                    try {
                        addressEnd = geocoder.getFromLocation(t.getEndLatitude(), t.getEndLongitude(), 1);
                    }catch (Exception e){
                    }

                    if(addressEnd != null && addressEnd.size() > 0){
                        paramName = "end_address";
                        bodyParams.add(new BasicNameValuePair(paramName,addressEnd.get(0).getAddressLine(0)));
                        autodetectedTrack.setEndAddress(addressEnd.get(0).getAddressLine(0));
                        break;
                    }else{
                        paramName = "end_address";
                        bodyParams.add(new BasicNameValuePair(paramName,null));
                        autodetectedTrack.setEndAddress(null);
                    }
                }
            }
            autodetectedTrack.setStringTrackId(t.getStringTrackId());
            // This service is the listener, so the result comes back to onHttpTaskDataComplete or
            // onHttpTaskDataError. The stored route id tells those callbacks which track to act
            // on.
            HttpRouteRegister reqHttp = new HttpRouteRegister(this, "post");
            reqHttp.setStringRouteId(t.getStringTrackId());
            reqHttp.setContext(this);
            reqHttp.execute(new List[] { pairParams, bodyParams });
        }
    }

    @Override
    public void onDestroy() {
        writeBothLogs(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");
        writeBothLogs("Por onDestroy");
        writeBothLogs(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");
        // Runs on every stop, including the early stop from onCreate, because the receivers are
        // registered before it.
        unregisterReceiver(this.mReceiverShutDown);
        unregisterReceiver(startRouteReceiver);
        unregisterReceiver(stopRouteReceiver);
        wasCalledFromOnDestroy = true;
        // Cancelling the future interrupts a running check, and stopThread makes any later run do
        // nothing. Shutting the executor down ends its worker thread.
        if (serviceState != 0) {//If service is running should be stopped and update config paramameters
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
            stopThread = true;
            future.cancel(true);
            ex.shutdown();
            dbService.updateConfigParameter(KEY_CONFIG_THREADRUNNING,-1);
            // The route is finished only while it is still open. finishRoute already sets the flag
            // to 0, and the line after the broadcast writes 0 again.
            if(dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1){
                finishRoute();
                // Local listeners hear of the stop only after the track has been deleted, uploaded
                // or queued.
                Intent intentStopRoute = new Intent("stop_route_recv");
                LocalBroadcastManager.getInstance(NormalTrackerService.this).sendBroadcast(intentStopRoute);
                dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTERUNNING, 0);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onHttpTaskDataComplete(HttpTask reqTask,String data) {
        writeBothLogs("Ruta enviada correctamente");
        if(reqTask instanceof  HttpRouteRegister){
            String trackId = ((HttpRouteRegister) reqTask).getStringRouteId();
            Track t = dbService.getTrack(trackId);
            //Delete points from autoroutepointstable
            dbService.deleteAutoRoutePoints(t.getRoutePointsStringId());
            Log.d("NormalTracker","Deleting route track... "+t.getRoutePointsStringId());
            //Delete track table
            dbService.deleteTrack(trackId);
            Log.d("NormalTracker", "Deleting track... " + trackId);
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask reqTask,String data) {
        // On failure, an upload entry is queued and autodetectedTrack is stored as pending. That
        // field holds the values of the most recent send.
        if(reqTask instanceof  HttpRouteRegister ){
            writeBothLogs("Error al enviar la ruta, con mensaje => "+data);
            dbService.insertUpload(-1, 0, "null", "null", ((HttpRouteRegister) reqTask).getStringRouteId());
            dbService.insertPendingTrack(autodetectedTrack);
        }
    }

    /**
     * True when the active network is connected or connecting, and false when there is no active
     * network.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * Filters each fix by time and then by distance from the stored reference. The first accepted
     * fix creates the route and later ones extend it. Every fix that passes both filters becomes
     * the next reference.
     */
    @Override
    public void onLocationChanged(Location l) {
        writeBothLogs("//////////////////////////////////////////////");
        writeBothLogs("Accuracy: "+l.getAccuracy());
        writeBothLogs("Provider => "+l.getProvider());
        // The first fix only records its time and then continues.
        if(lastUpdateLocation == 0){
            lastUpdateLocation = SystemClock.elapsedRealtime() / 1000.0;
        }else{
            double timeNowInSecs = SystemClock.elapsedRealtime() / 1000.0;
            double differenceInSecs = timeNowInSecs - lastUpdateLocation;
            lastUpdateLocation = SystemClock.elapsedRealtime() / 1000.0;
            writeBothLogs("Time difference: "+differenceInSecs);
            // The time is stored before this test, so a dropped fix still moves the baseline. For
            // example, fixes at 0 s, 3 s and 4.5 s: the third is dropped, and the next one must
            // come at 6.5 s or later.
            if(differenceInSecs < 2){
                return;
            }
        }
        location = l;

        writeBothLogs("Location received Normal " + l.getLatitude() + ", " + l.getLongitude());

        // The reference is reloaded from config on every fix. It is therefore the last accepted
        // point and survives service restarts.
        lastLocation.setLatitude(dbService.getDoubleConfigParameter("lastautodetectedlat"));
        lastLocation.setLongitude(dbService.getDoubleConfigParameter("lastautodetectedlng"));
        // A stored reference of exactly 0,0 is treated as no reference and takes the
        // first-assignment branch.
        if (!resetLastLocation &&
                (lastLocation.getLatitude() != 0 || lastLocation.getLongitude() != 0)) {
            writeBothLogs("lastLocation: " + lastLocation.getLatitude() + ", " + lastLocation.getLongitude());
            if (lastLocationShowedAutodetected != null) {
                writeBothLogs("lastLocationShowedAutodetected: " + lastLocationShowedAutodetected.getLatitude() + ", " + lastLocationShowedAutodetected.getLongitude());
            }
            writeBothLogs("Distance to last point detected by GPS => " + l.distanceTo(lastLocation));
            boolean isShowingAutodetected = dbService.getBooleanConfigParameter("showautodetected");
            // The route flag is already 1 from onCreate, but initAsRouteAllowed starts false. The
            // route-creating fix therefore needs 120 m, and the 20 m limit applies only afterwards
            // in shown mode.
            if(dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1){//Check if a route was started or has to be stopped
                //Depending on the showtype...
                if(isShowingAutodetected && initAsRouteAllowed){//The route was shown
                    if (l.distanceTo(lastLocation) < MIN_DISTANCE_TO_UPDATE_IN_SHOW_ROUTE) {//Ignored points if they are too near (20 m in this case)
                        return;
                    }
                }else{//Real route
                    if (l.distanceTo(lastLocation) < MIN_DISTANCE_TO_UPDATE) {//Ignored points if they are too near (120 m in this case)
                        return;
                    }
                }
            }else{//Route is stopped
                if (l.distanceTo(lastLocation) < MIN_DISTANCE_TO_UPDATE) {//Ignored points if they are too near (120 m in this case)
                    return;
                }
            }
            writeBothLogs("Location is valid, procesing it...");
            // Ids come from the current counter, matching those finishRoute will use.
            int idAutoRoute = dbService.getConfigParameter("idautodetected");
            String routeId = "0_" + idAutoRoute;
            String autoRouteId = "auto_" + idAutoRoute;
            if(createInitRoute){//Create route check...
                createInitRoute =false;
                writeBothLogs("Creating routeeeeeeeeeeeeeeeeee");
                shouldUpdate = true;
                initAsRouteAllowed = true;
                dbService.resetCT();
                // In shown mode, a disabled GPS provider marks the route as not allowed, and it is
                // then recorded like a real route.
                if(dbService.getBooleanConfigParameter("showautodetected")){
                    if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                        initAsRouteAllowed = false;
                    }
                }
                dateStart = new Date();
                int type=0;
                if(dbService.getBooleanConfigParameter("showautodetected") && initAsRouteAllowed){//Allowed to run
                    type = 0;
                    hasBeenInitInShowedType = true;
                    dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED, 1);
                    // Asking again for the same listener replaces the 3 s request from onCreate
                    // with a 5 s one.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE, 0, this);
                }else{//No allowed to run
                    hasBeenInitInShowedType = false;
                    type=0;
                    dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED, 0);
                }
                lastLocationShowedAutodetected = l;
                // Starts the inactivity clock from the creating fix.
                lastUpdateShowedAutodetected = System.currentTimeMillis();
                kms = 0;
                // kms is reset and then given the distance from the reference. For example, a
                // reference 150 m away gives kms 0.15.
                double distance = (double)l.distanceTo(lastLocation) / 1000.0;
                kms += distance;
                dbService.insertAutoRoutePoint(autoRouteId, l);

                Log.d("NormalTracker","Creating route");
                FileLog.writeFile("Creating route");
                dbService.updateConfigParameter(KEY_CONFIG_AUTOROUTERUNNING,1);
                dbService.insertTrack(routeId);
                SimpleDateFormat formatDate =new SimpleDateFormat("yyyyMMddHHmm");
                Date dateStart = new Date();
                String dateStartFormatted = formatDate.format(dateStart);
                // The start fields use the reference point lastLocation, not this fix, with a
                // minute-precision date.
                dbService.updateAutoDetectedTrackAtStart(routeId,lastLocation,dateStartFormatted,autoRouteId,type);
                double speed = calculateSpeed(distance);
                Intent i = new Intent("auto_route_rec");
                dbService.updateConfigParameter("autovaluespd", String.format("%.1f",speed).replaceAll(",", "."));
                dbService.updateConfigParameter("autovaluekms", String.format("%.1f", kms).replaceAll(",", "."));
                dbService.updateConfigParameter("autovaluetime", updateTime());
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }else{
                // Each later fix adds its distance from the reference. For example, 0.2 km more
                // takes kms from 3.4 to 3.6.
                double distance = (double)l.distanceTo(lastLocation) / 1000.0;
                kms += distance;
                // Points are added only while the current show setting matches the one the route
                // started with. A mismatch in either direction stops the service, whose onDestroy
                // finishes the route.
                if(dbService.getBooleanConfigParameter("showautodetected") && hasBeenInitInShowedType && initAsRouteAllowed){
                    //Update all info in the route
                    writeBothLogs("Updating allowed autodetected info");
                    double speed = calculateSpeed(distance);
                    dbService.insertAutoRoutePoint(autoRouteId, l);
                    Intent i = new Intent("auto_route_rec");
                    dbService.updateConfigParameter("autovaluespd", String.format("%.1f",speed).replaceAll(",", "."));
                    dbService.updateConfigParameter("autovaluekms", String.format("%.1f", kms).replaceAll(",", "."));
                    dbService.updateConfigParameter("autovaluetime", updateTime());
                    LocalBroadcastManager.getInstance(this).sendBroadcast(i);
                } else if(!dbService.getBooleanConfigParameter("showautodetected") && !hasBeenInitInShowedType){//Real route
                    // Real route: the point is stored without updating the displayed values.
                    dbService.insertAutoRoutePoint(autoRouteId, l);
                }else if(!initAsRouteAllowed){
                    // A not-allowed route stores points whatever the current setting. This test
                    // comes after the two matching cases above.
                    dbService.insertAutoRoutePoint(autoRouteId, l);
                }else if(!dbService.getBooleanConfigParameter("showautodetected") && hasBeenInitInShowedType){
                    stopSelf();
                }else if(dbService.getBooleanConfigParameter("showautodetected") && !hasBeenInitInShowedType){
                    stopSelf();
                }
            }//!createinitroadt
            if(l != null && lastLocationShowedAutodetected != null){//check if position should update
                writeBothLogs(" ====== Distance to the last location delimiting the route => "+l.distanceTo(lastLocationShowedAutodetected));
            }
            // In shown mode, points 20 m apart are stored, but the inactivity clock resets only
            // once a fix is 120 m from the last fix that reset it.
            if(l.distanceTo(lastLocationShowedAutodetected) >= MIN_DISTANCE_TO_UPDATE){
                writeBothLogs(".-.-.-.- Last known location higher than 150m is updated -.-.-.-.");
                lastLocationShowedAutodetected = l;
                lastUpdateShowedAutodetected = System.currentTimeMillis();
            }
            lastUpdate = (double) (System.currentTimeMillis() / 1000);
            lastUpdateMili = System.currentTimeMillis();
            // This fix becomes the reference for the next distance test, so distances are always
            // measured from the last accepted point.
            dbService.updateConfigParameter("lastautodetectedlat", location.getLatitude());
            dbService.updateConfigParameter("lastautodetectedlng", location.getLongitude());
        }else{//lastlocation first assigment
            // Stores the fix as the reference and as the first point of "auto_n" without creating
            // a track. If a route is created later, this point counts toward its point total.
            writeBothLogs("lastLocation first assigment");
            dbService.updateConfigParameter("lastautodetectedlat", l.getLatitude());
            dbService.updateConfigParameter("lastautodetectedlng", l.getLongitude());
            resetLastLocation = false;
            int idAutoRoute = dbService.getConfigParameter("idautodetected");
            String routeId = "0_" + idAutoRoute;
            String autoRouteId = "auto_" + idAutoRoute;
            dbService.insertAutoRoutePoint(autoRouteId, l);
            Intent intentAuto = new Intent("auto_route_rec");
            dbService.updateConfigParameter("autovaluespd", "0");
            dbService.updateConfigParameter("autovaluekms","0");
            dbService.updateConfigParameter("autovaluetime","00:00");

            LocalBroadcastManager.getInstance(this).sendBroadcast(intentAuto);
        }
    }

    /**
     * Speed in km/h over the time since lastUpdateMili. For example, 0.2 km over 30 s is 0.2 /
     * 0.00833 h = 24 km/h.
     */
    private double calculateSpeed(double kmsTmp) {
        long timeNow = System.currentTimeMillis();
        long diff = timeNow - lastUpdateMili;
        float time = (float) diff / 1000;
        double timeHours = (time / 60.0) / 60.0;
        // Speed km/h
        return kmsTmp / timeHours;
    }

    /**
     * Provider changes are not acted on. With GPS off no fixes arrive, and the 10-minute check
     * ends the route.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Elapsed time since dateStart as "HH:MM". For example, 3725000 ms gives hours 1, a remainder
     * of 125000 ms and mins 2, so "01:02". A duration of 100 hours or more gives three hour
     * digits.
     */
    private String updateTime() {
        Date date = new Date();
        long diff = date.getTime() - dateStart.getTime();
        long hours = diff / (60 * 60 * 1000);
        if (hours != 0)
            diff = diff % (60 * 60 * 1000);

        long mins = diff / (60 * 1000);
        String dif = "";
        if (hours < 10)
            dif += "0" + hours;
        else
            dif += hours;

        dif += ":";
        if (mins< 10)
            dif += "0" + mins;
        else
            dif += mins;

        return  dif;
    }

    private void finishRouteWhichEndedAbruptly() {
        if (dbService.getConfigParameter(KEY_CONFIG_AUTOROUTERUNNING) == 1) {
            if(dbService.getConfigParameter(KEY_CONFIG_AUTOROUTEALLOWED) == 1){
                hasBeenInitInShowedType = true;
            }else{
                hasBeenInitInShowedType = false;
            }

            location = getLastLocationFromLastRoute();

            finishRoute();
        }
    }

    private Location getLastLocationFromLastRoute() {

        int idAutoRoute = dbService.getConfigParameter("idautodetected");
        String routeId = "0_" + idAutoRoute;
        Track track = dbService.getTrack(routeId);
        ArrayList<LatLng> pointList = dbService.getAutoRouteById(track.getRoutePointsStringId());
        Location tmpLocation = new Location("");
        tmpLocation.setLatitude(pointList.get(pointList.size() - 1).latitude);
        tmpLocation.setLongitude(pointList.get(pointList.size() - 1).longitude);

        return tmpLocation;
    }

    /**
     * Play Services connection callbacks. None of them acts beyond a log line.
     */
    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onDisconnected() {
        Log.d("NormalTracker", "urgh");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    private class EndRouteRunnable implements Runnable{

        /**
         * Runs on the executor thread, so checkIfUpdate's database reads and its stopSelf call
         * happen off the main thread.
         */
        @Override
        public void run() {
            if(!stopThread) {
                writeBothLogs("***************** Service is still alive *******************");
                checkIfUpdate();
            }
        }
    }

    /**
     * Sends each message to logcat under the tag "NormalTracker" and to the FileLog file opened in
     * onCreate.
     */
    private void writeBothLogs(String message){
        Log.d("NormalTracker",message);
        FileLog.writeFile(message);
    }
}
