/*
 * Records the device's position as a started Android service: it subscribes to location updates,
 * keeps the best fix so far, stores each accepted fix as a route point, posts it to a server and
 * broadcasts it locally. onCreate picks either frequent network and GPS updates or once-a-minute
 * network updates from stored config, and onDestroy unsubscribes. Each update must pass
 * isBetterLocation, which drops fixes within 30 m of the last accepted one and then weighs time
 * and accuracy in locationAlg. In accurate mode with the premium flag and a previous fix,
 * executeRadarLogic uses the heading between the two fixes to query nearby radars, keeps per-radar
 * state in hashMapRadars across updates, and plays warnings throttled through radarTimerHash. The
 * HTTP callbacks mark stored points as sent by their local row id.
 */
package com.bralelix.obd.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.models.RadarTimer;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.requests.HttpUpdatePointRealTime;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as its own LocationListener, so every subscribed provider calls onLocationChanged here, and
 * as the HttpDataTaskListener for the upload tasks it starts.
 */
public class GPSTracker extends Service implements LocationListener, HttpDataTaskListener {

	private DatabaseStorage dbService;
	private LocationManager locationManager;
	/**
	 * isAccurate is set once in onCreate and gates the radar logic; isGPSEnabled decides which
	 * provider's fixes isBetterLocation may accept, and both provider flags change in the provider
	 * callbacks.
	 */
	private boolean isAccurate,isGPSEnabled,isNetworkEnabled;
	private static final int ONE_MINUTE = 1000 * 60;
	/**
	 * routeId keys every point stored by this service and is sent in each broadcast; it is read
	 * from config in onCreate.
	 */
	private int routeId, radarShowingInfo;
	/**
	 * Keyed by radar id; holds the last far and near warning times, and entries are pruned once
	 * both are older than MIN_TIME_WARNING_SOUND.
	 */
	private HashMap<Integer, RadarTimer>radarTimerHash;
	/**
	 * Holds the wall-clock millis of the last sound for a "Camu" radar, not an elapsed time;
	 * starting at 0 lets the first such sound through.
	 */
	private long timeSinceLastRadarSound;
	private final int INTERVAL_FOR_RADAR_SOUND=30000;
	/**
	 * Two minutes in millis; the same radar does not repeat a far or a near warning inside this
	 * window.
	 */
	private final int MIN_TIME_WARNING_SOUND=120000;
	/**
	 * Below MIN_VEL_TO_NOTIFY_1KM_RADAR the search radius is 1000 and the far/near split is this
	 * 400; at or above it the radius is 1300 and the split is the 600 below.
	 */
	private static int MIN_DISTANCE_TO_FOR_CLOSER_RADAR = 400;
	private static int MIN_DISTANCE_CLOSER_RADAR_OVER_MINIMUM_SPEED=600;
	private static int MIN_VEL_TO_NOTIFY_1KM_RADAR=70;
	/**
	 * Result of the latest radar query after type filtering; reset to null at the start of each
	 * executeRadarLogic and attached to the broadcast.
	 */
	private ArrayList<Radar> listRadar;
	/**
	 * The first radar in listRadar whose tracked entry is not yet passed; playRadarSound reads its
	 * type and sound from this field.
	 */
	private Radar nearestRadar;
	/**
	 * Radars seen in recent queries, keyed by id, carrying the shown, shown-near and passed flags
	 * between updates.
	 */
	private HashMap<Integer,Radar>hashMapRadars;
	/**
	 * Last accepted fix; null until the first update, which is then always accepted.
	 */
	private Location currentBestLocation=null;
	private int countTest=0;
	/**
	 * Last heading in degrees from the previous fix to the current one, in the range 0 to under
	 * 360.
	 */
	private double azimuth=0;

	private float[] inR=new float[16];
	private float[] I=new float[16];
	private float[] gravity=new float[3];
	private float[] geomag=new float[3];
	private float[] orientVals=new float[3];

	private boolean isPremium;


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate this service after killing it, so tracking resumes only
		// when something starts it again.
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; consumers get data through the local broadcasts instead.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created first because every later step here reads or writes config through it.
		dbService = new DatabaseStorage(this);
		
		countTest=0;
		timeSinceLastRadarSound=0;

		FileLog.writeFile(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");
		FileLog.writeFile("Por inicio de OBD");
		FileLog.writeFile(":.:.:.::.:.:.::.:.:.::.:.:.::.:.:.::.:.:.:");


		// The other tracker service is stopped before this one subscribes to location updates.
		stopService(new Intent(GPSTracker.this,NormalTrackerService.class));
		dbService.updateConfigParameter("lastobdocnnected", 1);
		isPremium=dbService.getBooleanConfigParameter("lastobdocnnected");
		radarShowingInfo=-999;
		hashMapRadars=new HashMap<>();
		radarTimerHash=new HashMap<>();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		isNetworkEnabled=locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// Either flag turns on accurate mode: both providers report at most every 3 s and only
		// after 5 m of movement.
		if(dbService.getBooleanConfigParameter("ispowerconnected") ||
				dbService.getBooleanConfigParameter("isroutehighaccuracy")){
			isAccurate=true;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 5, this);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 5, this);
			FileLog.writeFile("Doing accurate tracking");
		}else{
			isAccurate=false;
			Log.d("Tracker", "Doing not accurate tracking");
			FileLog.writeFile("Doing not accurate tracking");
			// Forcing this false makes isBetterLocation take its network branch, matching the
			// single network subscription below.
			isGPSEnabled=false;
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, ONE_MINUTE, 5, this);
		}
		routeId = dbService.getConfigParameter("idroutepoints");
		Log.d("GPSService", "Started Tracking with ID: " + routeId);
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		if(GlobalData.databaseStorage.getBooleanConfigParameter("showautodetected")){
			Intent i = new Intent("put_back_controllers");
			LocalBroadcastManager.getInstance(this).sendBroadcast(i);
		}
		super.onDestroy();
	}

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {

		// Only fixes from the provider matching the mode can win: in GPS mode a network fix is
		// rejected unless it is the very first fix, and vice versa.
		if(isGPSEnabled){

			if (currentBestLocation == null) {
				// A new location is always better than no location
				return true;
			}

			// A fix under 30 m from the current best is rejected even if more accurate, so a
			// standing device stores no near-duplicate points.
			if(calculateIfPositionIsNear(location,currentBestLocation))
				return false;

			if(location.getProvider().equals(LocationManager.GPS_PROVIDER)){
				return locationAlg(location,currentBestLocation);
			}

		}else {

			if (currentBestLocation == null) {
				// A new location is always better than no location
				return true;
			}

			if(calculateIfPositionIsNear(location,currentBestLocation))
				return false;

			if(location.getProvider().equals(LocationManager.NETWORK_PROVIDER)){
				return locationAlg(location,currentBestLocation);
			}

		}

		// Reached when the fix comes from the provider not chosen for this mode.
		return false;

    }

	/**
	 * Worked case: a fix 90 s newer wins regardless of accuracy; a fix 30 s newer with accuracy 50
	 * against 20 has delta 30, so it is less accurate but not significantly, and it wins only if
	 * both came from the same provider.
	 */
	private boolean locationAlg(Location location, Location currentBestLocation){
		// Check whether the new location fix is newer or older
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > ONE_MINUTE;
		boolean isSignificantlyOlder = timeDelta < -ONE_MINUTE;
		boolean isNewer = timeDelta > 0;

		boolean isBetter=false;

		// If it's been more than one minute since the current location, use the new location
		// because the user has likely moved
		if (isSignificantlyNewer) {
			isBetter = true;

			// If the new location is more than one minute older, it must be worse
		}else if(isSignificantlyOlder){
			isBetter=false;
		}else {
			// Check whether the new location fix is more or less accurate
			int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
			boolean isLessAccurate = accuracyDelta > 0;
			boolean isMoreAccurate = accuracyDelta < 0;
			// Location accuracy is a radius in metres, so a fix whose radius is over 200 m larger
			// counts as significantly worse.
			boolean isSignificantlyLessAccurate = accuracyDelta > 200;

			// Check if the old and new location are from the same provider
			boolean isFromSameProvider = isSameProvider(location.getProvider(),
					currentBestLocation.getProvider());

			// Determine location quality using a combination of timeliness and accuracy
			if (isMoreAccurate) {
				isBetter = true;
			} else if (isNewer && !isLessAccurate) {
				isBetter = true;
			} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
				isBetter = true;
			}
		}
		return isBetter;
	}


    /** Checks whether two providers are the same */
    private boolean isSameProvider(String provider1, String provider2) {
        // Null-safe compare: two null providers count as the same.
        if (provider1 == null) {
          return provider2 == null;
        }
        return provider1.equals(provider2);
    }


	@Override
	public void onLocationChanged(Location loc) {
		// These stay 0 for the first fix, and zero is read later as having no previous position.
		double lastLat=0,lastLng=0;

		if(isBetterLocation(loc, currentBestLocation)) {

			// The previous position must be captured before currentBestLocation is overwritten,
			// because the radar heading needs both points.
			if (currentBestLocation != null) {
				lastLat = currentBestLocation.getLatitude();
				lastLng = currentBestLocation.getLongitude();
			}

			currentBestLocation=loc;
			// May be null while the route has no server id; the point is still stored locally, and
			// updatePointToServer then only logs.
			String routeIdServer = dbService.getStringConfigParameter("configrouteidserver");
			RoutePointRealTime realPoint = new RoutePointRealTime();
			realPoint.setRouteIdServer(routeIdServer);
			realPoint.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
			realPoint.setPointRoute(new LatLng(loc.getLatitude(), loc.getLongitude()));
			// The local row id is handed to the upload so the success callback can mark exactly
			// this row as sent.
			long id = dbService.insertRoutePoint(routeId, realPoint);
			Log.e("app", "Saving in " + routeId);
			dbService.updateConfigParameter("lastpositionknownlat", loc.getLatitude());
			dbService.updateConfigParameter("lastpositionknownlng", loc.getLongitude());

			Log.e("app","Sending real time point");
			updatePointToServer(realPoint, id);

			Intent intent=new Intent("GPSTracker-intent");

			// Result 1 attaches the list and the nearest radar, -2 attaches only the list, and -1
			// attaches neither; routeId is always sent.
			if (isAccurate && isPremium && lastLat != 0 && lastLng != 0) {
				int resultRadarLogic=executeRadarLogic(loc.getLatitude(), loc.getLongitude(), lastLat, lastLng);
				if(resultRadarLogic==1){
					intent.putExtra("listRadars",listRadar);
					intent.putExtra("nearestRadar",nearestRadar);
				}else if(resultRadarLogic==-2){
					intent.putExtra("listRadars",listRadar);
				}
			}

			intent.putExtra("routeId",routeId);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        }


    }

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		// These flags steer which branch isBetterLocation takes on later fixes.
		if(provider.equals(LocationManager.GPS_PROVIDER)){
			isGPSEnabled=true;
		}else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			isNetworkEnabled=true;
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(provider.equals(LocationManager.GPS_PROVIDER)){
			isGPSEnabled=false;
		}else if(provider.equals(LocationManager.NETWORK_PROVIDER)){
			isNetworkEnabled=false;
		}

		if(!isGPSEnabled && !isNetworkEnabled){
			//TODO hay que notificar de algún modo que no hay ningun tipo de provider conectado
		}

	}

	/**
	 * distanceTo is in metres; 29.9 m counts as near, 30 m does not.
	 */
	private boolean calculateIfPositionIsNear(Location ini,Location dest){

		float distance=ini.distanceTo(dest);

		if(distance>=30f){
			return false;
		}else{
			return true;
		}
	}


	/**
	 * Returns -1 when there is no track or no radar left after filtering, -2 when radars remain
	 * but every tracked one is marked passed, and 1 when an unpassed nearest radar was found,
	 * whether or not a sound played.
	 */
	private int executeRadarLogic(double lat,double lng,double lastLat,double lastLng){

		listRadar=null;
		// Without a current track the speed is unknown, so no radar lookup happens at all.
		Track currentTrack=GlobalData.databaseStorage.getCTTrack();

		if (null==currentTrack) {
			return -1;
		}

		boolean isSpeedUnderMinimum;



		if(currentTrack.getSpeedServer()<MIN_VEL_TO_NOTIFY_1KM_RADAR){
			isSpeedUnderMinimum=true;
		}else{
			isSpeedUnderMinimum=false;
		}

		// Heading from the previous fix to this one, passed to the query so radars are chosen by
		// direction of travel.
		azimuth=bearing(lastLat,lastLng,lat,lng);

		FileLog.writeFile("Location :"+lat+", "+lng+" with bearing "+azimuth);

		if(isSpeedUnderMinimum){
			listRadar=dbService.getNearRadars((float)lat,(float)lng,1000,azimuth);
		}else{
			listRadar=dbService.getNearRadars((float)lat,(float)lng,1300,azimuth);
		}

		if(listRadar!=null && listRadar.size()!=0){
			//guardar radar en tabla hash (si no lo esta)
			for(Radar radar:listRadar){
				Radar r=hashMapRadars.get(radar.getId());
				if(r!=null){
					//ya ha sido mostrado
					//marcar si ha sido pasado para mostrar de nuevo (por si se aleja del radar)
					if(r.getDistance()<radar.getDistance()){
						r.setHasBeenPassed(true);
					}else{
						r.setDistance(radar.getDistance());
					}

				}else{
					//se guarda, distancia y tal
					radar.setHasBeenShown(false);
					radar.setHasBeenShownNear(false);
					radar.setHasBeenPassed(false);

					hashMapRadars.put(radar.getId(),radar);
				}
			}

			//limpiar tabla hash de radares (a los ya obtenidos recalcular distancia)
			Iterator<Map.Entry<Integer,Radar>> it=hashMapRadars.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<Integer,Radar> pairs = it.next();
				//aplicar en base a los radares obtenidos, los filtros, si no se encuentra el radar se quita
				boolean removeRadar=true;
				int id=pairs.getKey();
				Radar radarToFilter=pairs.getValue();
				for(Radar radar:listRadar){
					if(id==radar.getId()){
						removeRadar=false;
						break;
					}
				}

				if(!removeRadar)
					removeRadar=passRadarFilter(radarToFilter);

				if(removeRadar) {
					it.remove();
				}
			}

			//limpiar lista de radares (filtros) para el aviso
			for(int i=listRadar.size()-1;i>=0;i--){
				if(passRadarFilter(listRadar.get(i))){
					listRadar.remove(i);
				}
			}

			if(listRadar==null || listRadar.size()==0){
				Log.d("radar", "no radar");
				// With nothing left to warn about, all tracked state is reset, so radars met later
				// start fresh.
				hashMapRadars.clear();
				return -1;
			}

			nearestRadar=listRadar.get(0);

			//obtener el radar no pasado más cercano
			//el mas cercano de los no pasados si hay
			Radar nearestRadarInHash=hashMapRadars.get(nearestRadar.getId());

			Radar posibleRadar;
			boolean isRadarNear=false;

			// Picks the first radar in list order whose tracked entry is not yet passed.
			for(int i=0;i<listRadar.size();i++){
				posibleRadar=listRadar.get(i);
				nearestRadarInHash=hashMapRadars.get(posibleRadar.getId());
				if(nearestRadarInHash!=null){
					if(!nearestRadarInHash.isHasBeenPassed()){
						nearestRadar=posibleRadar;
						isRadarNear=true;
						break;
					}
				}
			}

			if(!isRadarNear){
				return -2;
			}

			if(nearestRadarInHash==null){
				return -2;
			}

			//Si el radar actual mostrado es el mas cercano
			//compruebo si la distancia es menor a la distancia de comparacion
			if(listRadar.size()>0){

				int compareDistance;

				if(isSpeedUnderMinimum){
					compareDistance=MIN_DISTANCE_TO_FOR_CLOSER_RADAR;
				}else{
					compareDistance=MIN_DISTANCE_CLOSER_RADAR_OVER_MINIMUM_SPEED;
				}

				// Example above the speed limit, split 600: a radar at 800 not yet shown gives a
				// far warning and is marked shown; at 550 it gives one near warning. Below the
				// limit nothing happens at or beyond 400, without marking shown, and only the near
				// warning at under 400 sounds.
				if(!nearestRadarInHash.isHasBeenShown() && nearestRadar.getDistance()>=compareDistance){
					if(!isSpeedUnderMinimum){
						playRadarSound(nearestRadar.getDistance(),true,nearestRadar);
						nearestRadarInHash.setHasBeenShown(true);
					}
				}else if(!nearestRadarInHash.isHasBeenShownNear() && nearestRadar.getDistance()<compareDistance){
					playRadarSound(nearestRadar.getDistance(),false,nearestRadar);
					nearestRadarInHash.setHasBeenShownNear(true);
				}

				return 1;
			}
			return -1;
		}else{
			Log.d("radar", "no radar");
			hashMapRadars.clear();
			return -1;
		}
	}


	/**
	 * Returns true when the user setting for the radar's type is off, telling callers to drop it;
	 * types not listed here are always kept, and "TramoF" and "TramoI" share one setting.
	 */
	private boolean passRadarFilter(Radar radar){
		boolean removeRadar=false;

		if(radar.getType().equals("Fijo"))removeRadar=!dbService.getRadarFilter("radar_fixed");
		else if(radar.getType().equals("Control"))removeRadar= !dbService.getRadarFilter("radar_alcohol");
		else if(radar.getType().equals("BlackPoint"))removeRadar= !dbService.getRadarFilter("radar_blackpoint");
		else if(radar.getType().equals("Camu"))removeRadar= !dbService.getRadarFilter("radar_movil");
		else if(radar.getType().equals("Semaforo"))removeRadar= !dbService.getRadarFilter("radar_semaforo");
		else if(radar.getType().equals("TramoF"))removeRadar= !dbService.getRadarFilter("radar_tramo");
		else if(radar.getType().equals("TramoI"))removeRadar= !dbService.getRadarFilter("radar_tramo");

		return removeRadar;
	}

	private void playRadarSound(double distanceFromMe,boolean farAway,Radar radar) {

        // The timer is stamped inside this check before the "Camu" interval test, so a "Camu"
        // warning held back by that test still starts its two-minute window.
        if(shouldRadarFireWarning(radar,farAway))
        {
            long timeNow=System.currentTimeMillis();
            boolean canFire=true;
            if(nearestRadar.getType().equals("Camu")){
                // Mobile radars only sound again after the minimum interval
                if(timeNow-timeSinceLastRadarSound>=INTERVAL_FOR_RADAR_SOUND){


                }else{
                    canFire=false;
                }
            }
            if(canFire) {
                try {

                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    Uri alarmSound = nearestRadar.getSoundFileOfRadar(distanceFromMe, this);
                    // Using notification id 0 makes each warning replace the previous one; the
                    // sound is picked by the radar from the current distance.
                    notificationManager.notify(0,
                            new NotificationCompat.Builder(getApplicationContext())
                                    .setSmallIcon(R.drawable.ic_notificaciones_auto)
                                    .setSound(alarmSound).build());


                } catch (Exception e) {
                    Log.e("error", "error=");
                    e.printStackTrace();
                }

                // Runs even if posting the notification failed, since it sits outside the try.
                if(nearestRadar.getType().equals("Camu")){
                    timeSinceLastRadarSound=timeNow;
                }
            }


        }

	}

	/**
	 * Prunes expired timers first, so a radar whose timer aged out is treated as new; an unknown
	 * radar gets a timer and may fire immediately.
	 */
	private boolean shouldRadarFireWarning(Radar radar, boolean farAway){
		removeOldRadarTimers();
		boolean radarCanFire=true;

		if(radarTimerHash.size()==0){
			//first time, add radar
			addRadarTimer(radar,farAway);
		}else {
			RadarTimer radarTimer=radarTimerHash.get(radar.getId());

			if(radarTimer==null){
				addRadarTimer(radar,farAway);
			}else {
				radarCanFire=checkRadarTimer(radarTimer,radar,farAway);
			}

		}

		return  radarCanFire;
	}

	private void removeOldRadarTimers(){
		Iterator<Map.Entry<Integer, RadarTimer>> it=radarTimerHash.entrySet().iterator();
		RadarTimer radarTimer;
		long timeNow=System.currentTimeMillis();

		while (it.hasNext()) {
			Map.Entry<Integer, RadarTimer> pair = it.next();
			radarTimer = pair.getValue();
			// An entry lives while either warning is younger than two minutes: far at t and near
			// at t+90 s keeps it until t+210 s.
			if(radarTimer.getLastFarWarning()==null && radarTimer.getLastNearWarning()==null){
				it.remove();
			}else if(radarTimer.getLastFarWarning()==null){
				//lastnearwarning !=null
				if(timeNow-radarTimer.getLastNearWarning().getTime()>=MIN_TIME_WARNING_SOUND){
					it.remove();
				}
			}else if(radarTimer.getLastNearWarning()==null){
				//lastfarwarning != null
				if(timeNow-radarTimer.getLastFarWarning().getTime()>=MIN_TIME_WARNING_SOUND){
					it.remove();
				}
			}else{
				//ninguno es null
				if(timeNow-radarTimer.getLastFarWarning().getTime()>=MIN_TIME_WARNING_SOUND
						&& timeNow-radarTimer.getLastNearWarning().getTime()>=MIN_TIME_WARNING_SOUND){
					it.remove();
				}
			}
		}
	}

	/**
	 * Builds a fresh timer with only one time set and replaces any existing entry, so the other
	 * kind's last time is dropped.
	 */
	private void addRadarTimer(Radar radar,boolean farAway){
		RadarTimer radarTimer=new RadarTimer();
		radarTimer.setRadarId(radar.getId());
		if(farAway)radarTimer.setLastFarWarning(new Date());
		else radarTimer.setLastNearWarning(new Date());

		radarTimerHash.put(radarTimer.getRadarId(),radarTimer);
	}

	/**
	 * Far and near warnings are throttled separately: each fires if that kind never fired for this
	 * radar or last fired at least 120 s ago, and then restamps the timer.
	 */
	private boolean checkRadarTimer(RadarTimer radarTimer,Radar radar,boolean farAway){
		boolean radarCanFire;

		if(farAway){
			if(radarTimer.getLastFarWarning()==null){
				addRadarTimer(radar,farAway);
				radarCanFire=true;
			}else{
				if(System.currentTimeMillis()-radarTimer.getLastFarWarning().getTime()>=MIN_TIME_WARNING_SOUND){
					addRadarTimer(radar,farAway);
					radarCanFire=true;
				}else{
					radarCanFire=false;
				}
			}
		}else{
			if(radarTimer.getLastNearWarning()==null){
				addRadarTimer(radar,farAway);
				radarCanFire=true;
			}else{
				if(System.currentTimeMillis()-radarTimer.getLastNearWarning().getTime()>=MIN_TIME_WARNING_SOUND){
					addRadarTimer(radar,farAway);
					radarCanFire=true;
				}else{
					radarCanFire=false;
				}
			}
		}

		return radarCanFire;
	}

	/**
	 * Initial great-circle bearing; atan2 yields -180 to 180, and adding 360 then taking modulo
	 * 360 maps it into 0 to under 360. Due east along the equator gives x 0 and y positive, so 90.
	 */
	protected double bearing(double lat1, double lng1, double lat2, double lng2)
	{
		double latitude1 = Math.toRadians(lat1);
		double latitude2 = Math.toRadians(lat2);
		double longDiff= Math.toRadians(lng2-lng1);
		double y= Math.sin(longDiff)*Math.cos(latitude2);
		double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);

		return (Math.toDegrees(Math.atan2(y, x))+360)%360;
	}


	private void updatePointToServer(RoutePointRealTime realPoint,long id){

		// With no server route id the point is not sent and stays unsent in storage.
		if(realPoint.getRouteIdServer()==null){
			FileLog.writeFile("Route still without an ID, resending it");
			Log.e("app", "Route still null");
		}else{

			FileLog.writeFile("Sending point for route "+realPoint.getRouteIdServer());
			Log.e("app","Sending point to server");
			List<NameValuePair> url = new LinkedList<NameValuePair>();
			// The target address travels to the task inside its own parameter list, apart from the
			// form fields.
			url.add(new BasicNameValuePair("url",
					"https://obd.example/api/obd_routes/" + realPoint.getRouteIdServer() + "/obd_notifications"));

			// The cipher is built lazily, only the first time a token is needed.
			if (!CTCSecurity.isInit()) {
				CTCSecurity.generateCipher();
			}
			String sec_token = CTCSecurity.generateToken();

			if (sec_token == null) {
				Log.d("app", "Error al crear el token de seguridad");
				// Without a token the whole service stops, ending location tracking too.
				stopSelf();
			} else {

				List<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("sec", sec_token));
				params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
				params.add(new BasicNameValuePair("obd_notification_type_id", 1+""));
				params.add(new BasicNameValuePair("latitude", realPoint.getPointRoute().latitude+""));
				params.add(new BasicNameValuePair("longitude", realPoint.getPointRoute().longitude+""));
				params.add(new BasicNameValuePair("mobile_created_at", realPoint.getCreated_at()));

				HttpUpdatePointRealTime task;
				task = new HttpUpdatePointRealTime(this, "post");
				task.setContext(this);
				// Carries the local row id so onHttpTaskDataComplete can find the stored point
				// again.
				task.setInternalId(id);
				task.execute(url, params);
			}
		}
	}

	@Override
	public void onHttpTaskDataComplete(HttpTask task, String data) {
		// Only real-time point uploads are handled; the response body is ignored and the row is
		// simply marked sent.
		if(task instanceof HttpUpdatePointRealTime){
			long id=((HttpUpdatePointRealTime)task).getInternalId();
			dbService.updateToSendPointByInternalId(id);
		}
	}

	@Override
	public void onHttpTaskDataError(HttpTask task, String error) {
		// The point stays unsent in storage; the failure is only logged.
		FileLog.writeFile("A point has not been sent by error of communication");
	}

}
