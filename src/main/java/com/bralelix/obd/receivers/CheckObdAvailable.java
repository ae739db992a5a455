/*
 * Runs a Bluetooth check on each broadcast and restarts the OBD service that fits the saved device
 * name. With the adapter off it only logs. While isbluetoothreceiving is set, it starts the
 * service chosen from obdname and records type_service. Otherwise, when no scan is running, it
 * either starts BluetoothService directly for the IDD- and 212B prefixes, or sets
 * ServiceTypeGeneral and starts discovery. Discovery yields the ACTION_FOUND broadcasts that
 * BluetoothDiscoverReceiver handles.
 */
package com.bralelix.obd.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralelix.obd.R;
import com.bralelix.obd.obdservices.IOBD2XTOOLService;
import com.bralelix.obd.obdservices.iCar3VGATEService;
import com.bralelix.obd.services.BluetoothService;
import com.bralelix.obd.services.GeneralOBDService;
import com.bralelix.obd.storage.DatabaseStorage;

import java.util.Set;

public class CheckObdAvailable extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        main( context );
    }



    /**
     * Returns true only when the receiving branch has started a service; every other path,
     * including a null obdname, returns false.
     */
    private boolean main( Context context )
    {
        boolean serviceAvailable = false;

        DatabaseStorage dbService = new DatabaseStorage(context);
        dbService.getStringConfigParameter("macaddress");

        //1) check if bt is open
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled())
        {
            Log.v("BluetoothService", "Bluetooth is not enabled");
        }
        else // 2) if already was connected
        {
            // check receiving
            if (dbService.getBooleanConfigParameter("isbluetoothreceiving"))
            {
                Log.v("BluetoothService", "Connection on going");

                //relaunch service
                String nameOBD = dbService.getStringConfigParameter("obdname");
                // A null obdname leaves no name to classify, so BluetoothService and
                // GeneralOBDService are stopped and false is returned.
                if(nameOBD == null){
                    context.stopService(new Intent(context, BluetoothService.class));
                    context.stopService(new Intent(context, GeneralOBDService.class));
                    return serviceAvailable;
                }
                // These are the same name tests as BluetoothDiscoverReceiver, written here as
                // literals, so changing the names in one class means changing both.
                if (nameOBD.startsWith("IDD-") || nameOBD.startsWith("212B")||nameOBD.equalsIgnoreCase("drivepro s"))
                {
                    // DrivePro (Sinocastel)
                    dbService.updateConfigParameter("type_service", "ServiceTypeSinocastel");

                    //update OBD and start service
                    context.startService(new Intent(context, BluetoothService.class));


                }
                else if (nameOBD.startsWith("OBDII"))
                {

                    //General OBD
                    // init de GeneralOBDService ------------------------------
                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                    Log.d("Debug", "starting General OBD service from Principal Activity");

                    context.startService(new Intent(context, GeneralOBDService.class));



                }
                else if (nameOBD.equals("V-LINK") || nameOBD.equalsIgnoreCase("Driveproand"))
                {
                    // ICAR3 VGATE
                    // init de iCar3VGATEService -------------------------------
                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                    Log.d("Debug", "starting General OBD service from Principal Activity");
                    context.startService(new Intent(context, iCar3VGATEService.class));
                }
                else
                {
                    // other case
                    // General OBD
                    // init de IOBD2XTOOLService ----------------------------
                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                    // Any name failing the three earlier tests lands here.
                    // BluetoothDiscoverReceiver needs an exact iOBD2 or drivepro x name, but here
                    // a saved name such as "HC-05", or an empty string, starts IOBD2XTOOLService.
                    Log.d("Debug", "starting Drive Pro X service from Principal Activity");
                    context.startService(new Intent(context, IOBD2XTOOLService.class));
                }



                serviceAvailable = true;
            }
            else
            {
                // check again from the beginning
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    // A running scan is left alone, so startDiscovery is not restarted while
                    // devices are still being reported.
                    Log.v("BluetoothService", "The application is already discovering for devices");
                }
                else
                {
                    //relaunch service
                    String nameOBD = dbService.getStringConfigParameter("obdname");
                    if(nameOBD == null){
                        context.stopService(new Intent(context, BluetoothService.class));
                        context.stopService(new Intent(context, GeneralOBDService.class));
                        return serviceAvailable;
                    }
                    // Only the two prefixes skip discovery, so "drivepro s" is scanned for. With
                    // that saved name, type_service becomes ServiceTypeGeneral and discovery
                    // starts. When BluetoothDiscoverReceiver then sees the saved address, it
                    // rewrites type_service to ServiceTypeSinocastel and starts BluetoothService.
                    if (!nameOBD.startsWith("IDD-") && !nameOBD.startsWith("212B") )
                    {
                        // general OBD
                        dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                        // The event text is the event_discover resource, a space and the saved
                        // name.
                        dbService.insertEventInfo(context.getString(R.string.event_discover) + " " + nameOBD);
                        // enable device discovering, will broadcast any device found
                        BluetoothAdapter.getDefaultAdapter().startDiscovery();
                    } else {


                        // Prefix-matched devices are started directly without scanning, with an
                        // event_connecting row recorded first.
                        dbService.updateConfigParameter("type_service", "ServiceTypeSinocastel");
                        dbService.insertEventInfo(context.getString(R.string.event_connecting) + " " + nameOBD);
                        context.startService(new Intent(context, BluetoothService.class));

                    }
                }
            }
        }
        return serviceAvailable;
    }

    private boolean  isDevicePaired(String mac)
    {
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // If there are paired devices
        if (pairedDevices.size() > 0)
        {
            // Loop through paired devices
            for (BluetoothDevice device : pairedDevices)
            {
                // Match the paired device by its address
                if(device.getAddress().equals(mac))
                    return true;
            }
        }

        return false;

    }


}
