/*
 * Application subclass that holds process-wide state in static fields. onCreate builds the
 * database storage and stores the application context, and screens read and set the track,
 * location, status flags and route-detail lists directly. getTracker keeps one analytics tracker
 * per TrackerName and also leaves the most recently requested one in the static tracker field. The
 * static helpers log under one tag and compare pid names against string resources, which needs
 * appContext and so works only after onCreate.
 */
package com.bralelix.obd;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.ListPids;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Crash reports are limited to the listed fields.
 */
@ReportsCrashes(
        formKey = "",
        customReportContent = { ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        mailTo = "crash-reports@mail.example"
)
public class GlobalData extends Application {

	public static Context appContext; 
	public static DatabaseStorage databaseStorage;
	public static Track currentTrack; 
	public static Location lastPositionKnown;
	public static boolean isGeneralObd;
	public static boolean isBluetoothReceivingData = false;
	public static boolean isBluetoothConnecting = false;
	public static boolean isSavingData = false;
	public static boolean showVerifyMsg=false;
	public static Tracker tracker;
	//Track Detail.
	public static Track detailRouteTrack;
	public static ArrayList<LatLng> detailRoutePoints;
	public static ArrayList<EventRoute> detailRouteEvents;
	public static ArrayList<ListPids>detailRoutePids;

	// Cache behind getTracker, with one entry per TrackerName, filled on first request.
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	// Synchronized so that two callers asking for a new id at the same time cannot both build a
	// tracker. Every id is built from the same R.xml.global_tracker configuration, so different
	// names give separate tracker objects with identical settings.
	public	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
		Tracker t;
		t = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
		
			mTrackers.put(trackerId, t);

		}
		tracker=mTrackers.get(trackerId);
		return mTrackers.get(trackerId);
	}
	
	public static void printConsole (String msg) {
		Log.d("app", msg);
	}
	
	public static void printConsoleDebug (String msg) {
		Log.d("app", msg); 
	}
	
	// Returns true if the given pid name is one of the three default pids.
	public static boolean checkIfDefaultAllowedPid (String pid) {
		// pid must be non-null, and appContext must already be set by onCreate, or this throws
		// NullPointerException.
		return pid.equals(appContext.getString(R.string.pid_210c)) ||
				pid.equals(appContext.getString(R.string.pid_210d)) ||
				pid.equals(appContext.getString(R.string.pid_2133));
	}
	
	@Override
	public void onCreate() {
        super.onCreate();
        
        // Both statics are assigned before any activity is created, so screens can use them
        // without checks.
        databaseStorage = new DatabaseStorage(this);

        appContext = getApplicationContext();

    }


	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,

	}
}
