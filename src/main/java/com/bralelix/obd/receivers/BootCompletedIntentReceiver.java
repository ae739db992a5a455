/*
 * Schedules two repeating inexact alarms after boot, both waking the device on elapsed-realtime
 * time. One alarm broadcasts ctc_obd_getlocation and the other broadcasts
 * ctc_obd_checkobdavailable. AlarmManager alarms do not survive a reboot, so they are created
 * again here.
 */
package com.bralelix.obd.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bralelix.obd.storage.DatabaseStorage;

public class BootCompletedIntentReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            DatabaseStorage dbService = new DatabaseStorage(context);
            dbService.getStringConfigParameter("type_service");


            // PendingIntent for the relaunch broadcast (not scheduled)
            AlarmManager alarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("ctc_obd_relaunch");
            PendingIntent servicePendingIntent = PendingIntent.getBroadcast(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //send position alarm
            AlarmManager sendAlarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent sendPositionServiceIntent = new Intent();
            sendPositionServiceIntent.setAction("ctc_obd_getlocation");
            // All PendingIntents here use request code 0, but their intents differ by action, so
            // each is distinct and FLAG_UPDATE_CURRENT does not merge them.
            servicePendingIntent = PendingIntent.getBroadcast(context, 0, sendPositionServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // A trigger time of 0 is already past, so the first delivery comes as soon as
            // possible; INTERVAL_FIFTEEN_MINUTES / 3 is 900000 / 3 = 300000 ms, a five-minute
            // period.
            sendAlarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES/3, servicePendingIntent );

            //check alarm
            AlarmManager checkAlarmService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent checkServiceIntent = new Intent();
            checkServiceIntent.setAction("ctc_obd_checkobdavailable");
            servicePendingIntent = PendingIntent.getBroadcast(context, 0, checkServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // INTERVAL_FIFTEEN_MINUTES / 15 is 60000 ms, a one-minute period; being inexact, the
            // system may shift or batch deliveries.
            checkAlarmService.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, AlarmManager.INTERVAL_FIFTEEN_MINUTES/15, servicePendingIntent );
        }
    }
}
