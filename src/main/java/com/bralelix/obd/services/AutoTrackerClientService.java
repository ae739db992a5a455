/*
 * Detects driving routes in the background from fused location updates and records each one.
 * onCreate connects a location client, which asks for high-accuracy fixes every 10 seconds once
 * onConnected runs. It also starts one watchdog thread that calls checkIfUpdate every minute.
 * onLocationChanged opens a route record on the first fix after a position has been stored, and
 * stamps the time of each later fix. checkIfUpdate closes the route once fixes have stopped for
 * longer than a threshold. finishRoute stores the end point and date, then sends the route or
 * queues it in the upload table; the HTTP callbacks then delete the sent track or queue it. The
 * in_detected_route, id_autodetected and last_auto_lat/lng values in LocalStorage carry the route
 * state between these methods.
 */
package com.bralelix.obd.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.LocalStorage;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AutoTrackerClientService extends Service implements HttpDataTaskListener,
															     GooglePlayServicesClient.ConnectionCallbacks, 
															     GooglePlayServicesClient.OnConnectionFailedListener,
																 LocationListener{
	
	private LocationManager locationManager;
	private ExecutorService executorService;
			
	private static int MIN_TIME_TO_UPDATE=30000;
	private static int MIN_DISTANCE_TO_UPDATE=150;
	/**
	 * Volatile so that the watchdog thread sees the value onDestroy sets on the main thread.
	 */
	private volatile boolean stopThread;
	private static boolean threadRunning;
	/**
	 * Latest fix counted toward the route; finishRoute uses it as the end point.
	 */
	private Location location;
	
	/**
	 * Reused holder, created in onCreate, that onLocationChanged fills with the stored
	 * last_auto_lat/lng.
	 */
	private Location lastLocation;
	
	/**
	 * Interval in milliseconds passed to the location request in onCreate.
	 */
	private static int MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE=10000;
	private static int MIN_DISTANCE_TO_UPDATE_IN_SHOW_ROUTE=10;
	/**
	 * Seconds without a fix before checkIfUpdate ends a route: 600 when show_autodetected is
	 * false, 120 when it is true.
	 */
	private static int THRESHOLD_NO_SHOW_AUTODETECTED_FINISH=600;
	private static int THRESHOLD_SHOW_AUTODETECTED_FINISH=120;
	/**
	 * Time of the last counted fix, in whole seconds since the epoch.
	 */
	private double lastUpdate;
	
	private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    private boolean mUpdatesRequested = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// A flag for this process stops a second instance from starting another location client
		// and loop. onDestroy clears it; it does not outlive a killed process.
		if(!threadRunning){
			lastLocation = new Location("");
			this.stopThread=false;
			threadRunning = true;
			this.locationManager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        mLocationRequest = LocationRequest.create();
	        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
	        mLocationRequest.setInterval(MIN_TIME_TO_UPDATE_IN_SHOW_ROUTE);
	        // A smallest displacement of 0 delivers fixes on the interval even when the device has
	        // not moved.
	        mLocationRequest.setSmallestDisplacement(0);
	        // The service is its own connection and failure callback; updates are requested in
	        // onConnected, because the client must be connected first.
	        mLocationClient = new LocationClient(this, this, this);
	        mLocationClient.connect();
	        GlobalData.printConsole("empezando");
	    	FileLog.openFile();
	    	this.executorService = Executors.newSingleThreadExecutor();
			this.executorService.submit(new Runnable() {
				@Override
				public void run() {
					//Verifica cada minuto si hay que finalizar la ruta
					while (stopThread==false) {
						try {
							// With one-minute sleeps, a route ends up to a minute after its
							// threshold passes. An interrupt from shutdownNow is swallowed, and
							// checkIfUpdate runs once more before stopThread ends the loop.
							Thread.sleep(60000);
						} catch (Exception e) {}
						checkIfUpdate();
					}
				}
			});
		}
	}
	

	
	
	/**
	 * Verifica si no se han recibido ubicaciones durante el umbral
	 * (2 minutos si se muestra la ruta, 10 si no)
	 * Si es asi entonces finaliza ruta
	 */
	private synchronized void checkIfUpdate(){
		if(LocalStorage.getBoolean("in_detected_route")){
			// Integer division truncates to whole seconds. Example: lastUpdate 1000 and timeNow
			// 1130 give 130, which ends a shown route (at least 120) but not an unshown one (under
			// 600). If no fix has been counted since onCreate, lastUpdate is 0, so a route still
			// flagged in storage ends on the first check.
			double timeNow =  System.currentTimeMillis()/1000;
            double result = timeNow - lastUpdate;
            if(!LocalStorage.getBoolean("show_autodetected")){
            	if(result>=THRESHOLD_NO_SHOW_AUTODETECTED_FINISH){
                	GlobalData.printConsole("Finish route");
                    finishRoute();
                }
            }
            else{
            	if(result>=THRESHOLD_SHOW_AUTODETECTED_FINISH){
            		GlobalData.printConsole("Finish route");
            		finishRoute();
            	}
            }
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}
	
	
	private void finishRoute(){		
		FileLog.writeFile("Finish route");
		// Cleared first, so later watchdog checks do not finish the same route again.
		LocalStorage.setBoolean("in_detected_route", false);
		int adRouteId=LocalStorage.getInt("id_autodetected");
		// Auto-detected ids take the form 0_<counter>, so counter 7 gives 0_7. onLocationChanged
		// builds the same form when it inserts the track, so both methods address one row.
		String routeId=0+"_"+adRouteId;
		
		// The end date is twelve digits down to the minute, in the default time zone.
		SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyyMMddHHmm");
		Date now = new Date();
		String strDate = simpleDate.format(now);
		
		GlobalData.databaseStorage.updateAutoDetectedTrackAtEnd(routeId, this.location, strDate);
		Track autoTrack=GlobalData.databaseStorage.getTrack(routeId);
		
		if(isOnline()){
			this.sendAutoDetectedRouteToServer(autoTrack);
		}
		else{
			GlobalData.databaseStorage.insertUpload(-1, 0,"null","null", routeId);
		}
		// The counter advances whether the route was sent or queued, so the next route gets a new
		// id.
		adRouteId++;
		LocalStorage.setInt("id_autodetected",adRouteId);
			
	}
	
	
	
	
	private void sendAutoDetectedRouteToServer(Track track){
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		// The endpoint travels as a pair in the first list passed to execute; the second list
		// holds the request fields.
		url.add(new BasicNameValuePair("url","https://bralelix.example/api/obd_routes"));

		String sec = CTCSecurity.generateToken();
		// Without a token the route is not sent; it is queued in the upload table, as when offline.
		if (sec == null) {
			Log.d("app", "Error al crear el token de seguridad");
			GlobalData.databaseStorage.insertUpload(-1, 0,"null","null", track.getStringTrackId());
			return;
		}

		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("sec", sec));
		params.add(new BasicNameValuePair("api_key",LocalStorage.getString("api_key_login")));
		
		
		// Concatenating with an empty string gives Java's default decimal text for each
		// coordinate.
		params.add(new BasicNameValuePair("origin_latitude", track.getStartLatitude()+""));
		params.add(new BasicNameValuePair("origin_longitude", track.getStartLongitude()+""));
		params.add(new BasicNameValuePair("destination_latitude", track.getEndLatitude()+""));
		params.add(new BasicNameValuePair("destination_longitude", track.getEndLongitude()+""));
		params.add(new BasicNameValuePair("begin_date", track.getStartDate()));
		params.add(new BasicNameValuePair("end_date",track.getEndDate()));
		params.add(new BasicNameValuePair("obd_link","0"));
				
		// La tarea registra la ruta y eleva un evento hacia esta clase cuando 
		// termina el proceso para indicar que todo fue bien o hay un error		
		HttpRouteRegister routeRegister=new HttpRouteRegister(this,"post");
		// The id stays on the task so that the callbacks can delete or queue the matching track.
		routeRegister.setStringRouteId(track.getStringTrackId());
		routeRegister.setContext(this);
		routeRegister.execute(new List[] { url,params });
	}
	
	
	

	@Override
	public synchronized void onDestroy() {
		// Set before shutdownNow, so the watchdog loop exits after its interrupted sleep.
		this.stopThread=true;
		threadRunning = false;
		// An open route is closed and sent or queued before the service stops.
		if(LocalStorage.getBoolean("in_detected_route")){
			finishRoute();
			LocalStorage.setBoolean("in_detected_route", false);
		}
		// El cliente no existe si onCreate no inició el seguimiento
		if(mLocationClient != null){
			if(mLocationClient.isConnected()){
	    		mLocationClient.removeLocationUpdates(this);
	    	}
	    	this.mLocationClient.disconnect();
		}
		// The watchdog's sleep is interrupted, so its thread ends now.
		if(executorService != null){
			executorService.shutdownNow();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onHttpTaskDataComplete(HttpTask task, String text) {
		if(task instanceof HttpRouteRegister){
			String trackId=((HttpRouteRegister)task).getStringRouteId();
			GlobalData.printConsole("Deleting track... "+trackId);
			// The server accepted the route, so the local copy is removed.
			GlobalData.databaseStorage.deleteTrack(trackId);
		}
	}

	@Override
	public void onHttpTaskDataError(HttpTask task, String text) {
		if(task instanceof HttpRouteRegister){
			// A failed send is queued the same way as an offline one.
			GlobalData.databaseStorage.insertUpload(-1, 0,"null","null", ((HttpRouteRegister)task).getStringRouteId());
		}
	}


	
	
	private boolean isOnline(){
		ConnectivityManager cm =(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // A network that is still connecting counts as online, so a send may fail and reach
		    // onHttpTaskDataError.
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		    }
		    return false;
	}




	@Override
	public synchronized void onLocationChanged(Location location) {
		GlobalData.printConsole("Location received Auto"+location.getLatitude()+", "+location.getLongitude());
		Toast.makeText(AutoTrackerClientService.this, "New location "+location.getLatitude()+", "+location.getLongitude(), Toast.LENGTH_LONG).show();
		FileLog.writeFile("new location");
		
		// The previous position is read from storage rather than a field, so it survives a service
		// restart.
		this.lastLocation.setLatitude(LocalStorage.getDouble("last_auto_lat"));
		this.lastLocation.setLongitude(LocalStorage.getDouble("last_auto_lng"));
		
		// A stored 0,0 means no position has been saved yet. That fix is only stored: it neither
		// starts a route nor refreshes lastUpdate.
		if(lastLocation.getLatitude()==0 && lastLocation.getLongitude()==0){
			GlobalData.printConsole("lastLocation first assigment");
			FileLog.writeFile("lastLocation first assigment");
			LocalStorage.setDouble("last_auto_lat",location.getLatitude());
			LocalStorage.setDouble("last_auto_lng",location.getLongitude());
		}
		else{						
			this.location=location;
			// Only fixes in this branch refresh lastUpdate, and that keeps checkIfUpdate from
			// ending the route.
			this.lastUpdate=System.currentTimeMillis()/1000;
			
			
			if(LocalStorage.getBoolean("in_detected_route") == false){
				
				if(LocalStorage.getBoolean("show_autodetected")){
				}
				GlobalData.printConsole("Creating route");
				FileLog.writeFile("Creating route");
				// The flag is set before the insert, so later fixes only refresh the stored
				// position and lastUpdate.
				LocalStorage.setBoolean("in_detected_route", true);
				
				
				int adRouteId=LocalStorage.getInt("id_autodetected");
				String routeId=0+"_"+adRouteId;
				
				GlobalData.databaseStorage.insertTrack(routeId);
				
				SimpleDateFormat simpleDate =  new SimpleDateFormat("yyyyMMddHHmm");
				Date now = new Date();
				String startDate = simpleDate.format(now);
				// Records this fix as the start point, with a start date to the minute.
				GlobalData.databaseStorage.updateAutoDetectedTrackAtStart(routeId, location, startDate, null, 0);
			}
			// Saved after every counted fix, so the next call reads it back as lastLocation.
			LocalStorage.setDouble("last_auto_lat",location.getLatitude());
			LocalStorage.setDouble("last_auto_lng",location.getLongitude());
			
		}
	}




	@Override
	public void onConnected(Bundle bundle) {
		GlobalData.printConsole("LETS GO");
		// Updates go to onLocationChanged on this service.
		mLocationClient.requestLocationUpdates(mLocationRequest, this);
	}




	@Override
	public void onDisconnected() {
		
	}




	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	
	}
	

}
