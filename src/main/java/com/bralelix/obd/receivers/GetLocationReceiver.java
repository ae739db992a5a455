/*
 * Forwards each received broadcast to NewAutoDetectedTrackerService by starting it, leaving
 * location acquisition to that service. The class also implements HttpDataTaskListener and acts
 * only on the error callback.
 */
package com.bralelix.obd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.services.NewAutoDetectedTrackerService;
import com.bralelix.obd.storage.DatabaseStorage;

public class GetLocationReceiver extends BroadcastReceiver implements HttpDataTaskListener {

    private Track track;
    private DatabaseStorage dbService;

    @Override
    public void onReceive(Context context, Intent intent) {

        // startService on a service that is already running delivers a new start request to it
        // instead of creating a second instance, so repeated broadcasts do not stack services.
        Log.e("app", "data in");

        //Get the location
        context.startService(new Intent(context, NewAutoDetectedTrackerService.class));

    }

    /**
     * Store the last position in the shared preferences
     * @param context application context
     * @param location location information
     */
    private void setLastLocation(Context context, Location location)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        if (pref == null)
        {
            // when the preferences are null
            FileLog.writeFile("Preferences null");
        }
        else
        {
            SharedPreferences.Editor prefsEditor = pref.edit();
            if (prefsEditor == null)
            {
                // when the preferences are null
                FileLog.writeFile("Editor null");
            }
            else
            {
                prefsEditor.putString("latitude_pos_map", String.valueOf(location.getLatitude()));
                prefsEditor.putString("longitude_pos_map", String.valueOf(location.getLongitude()));
                prefsEditor.apply();
            }
        }
    }

    /**
     * A successful response requires no further work here.
     */
    @Override
    public void onHttpTaskDataComplete(HttpTask task, String data) {

    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        dbService.insertPendingTrack(track);
    }
}
