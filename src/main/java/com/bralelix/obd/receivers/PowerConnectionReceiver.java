/*
 * Turns system power connect and disconnect broadcasts into an app-local CTCBattery broadcast
 * carrying an int extra named type.
 */
package com.bralelix.obd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class PowerConnectionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent batteryStatus = new Intent("CTCBattery");

        // type is 1 when power is connected and 0 when it is disconnected; any other action still
        // sends CTCBattery, with no type extra.
        if(Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())){ // Charging
            batteryStatus.putExtra("type",1);
        } else if(Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())){ // Not Charging
            batteryStatus.putExtra("type",0);
        }

        // Send the Broadcast
        LocalBroadcastManager.getInstance(context).sendBroadcast(batteryStatus);

    }
}
