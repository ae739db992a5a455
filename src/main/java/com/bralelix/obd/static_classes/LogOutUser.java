package com.bralelix.obd.static_classes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bralelix.obd.activities.LoginRegisterActivity;

public class LogOutUser {

    /**
     * Each cancel only matches an alarm set with the same action, no component and request code 0;
     * extras are not compared.
     */
    public static void removeServices(Context context){
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent reminderIntent = new Intent();//instead of (this, this.class);
        reminderIntent.setAction("ctc_obd_getlocation");
        // FLAG_UPDATE_CURRENT creates the PendingIntent if it is missing, so cancelling an alarm
        // that was never set does nothing.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        /*AlarmManager gps mieca el cancel obligatorio*/
        alarmMgr.cancel(alarmIntent);
        /*El pending intent da el cancel opcional*/
        alarmIntent.cancel();

        AlarmManager alarmMgr2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent reminderIntent2 = new Intent();//instead of (this, this.class);
        reminderIntent2.setAction("ctc_obd_checkobdavailable");
        alarmIntent = PendingIntent.getBroadcast(context, 0, reminderIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
        /*AlarmManager gps mieca el cancel obligatorio*/
        alarmMgr2.cancel(alarmIntent);
        /*El pending intent da el cancel opcional*/
        alarmIntent.cancel();


        AlarmManager alarmMgr3 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent reminderIntent3 = new Intent();//instead of (this, this.class);
        reminderIntent3.setAction("ctc_obd_pendingtracks");
        alarmIntent = PendingIntent.getBroadcast(context, 0, reminderIntent3, PendingIntent.FLAG_UPDATE_CURRENT);
        /*AlarmManager gps mieca el cancel obligatorio*/
        alarmMgr3.cancel(alarmIntent);
        /*El pending intent da el cancel opcional*/
        alarmIntent.cancel();

    }

    public static void goToLoginActivity(Context context) {
        Intent go = new Intent(context, LoginRegisterActivity.class);
        // NEW_TASK allows starting from a non-Activity context; with CLEAR_TASK the old task is
        // wiped, so Back cannot return to it.
        go.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Passed as the String "true", not a boolean, so it must be read with getStringExtra.
        go.putExtra("did_application_logout","true");
        context.startActivity(go);

    }
}
