/*
 * Reacts to Bluetooth discovery results by recognizing an OBD adapter from its advertised name and
 * starting the matching background service. Each broadcast opens DatabaseStorage and reads three
 * config values: isbluetoothreceiving, which suppresses all handling while set, plus the saved
 * macaddress and obdname. When both saved values are non-empty, only a device whose address equals
 * the saved one is acted on. Otherwise the first recognized device is adopted, and its address and
 * name are saved before its service starts. The chosen family is recorded in type_service before
 * startService, and most paths also add an event row.
 */
package com.bralelix.obd.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralelix.obd.R;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.obdservices.IOBD2XTOOLService;
import com.bralelix.obd.obdservices.iCar3VGATEService;
import com.bralelix.obd.services.BluetoothService;
import com.bralelix.obd.services.GeneralOBDService;
import com.bralelix.obd.storage.DatabaseStorage;

/**
 * Name tests are checked in the same order on every path. First come SINOCASTELFACTORYNAME1 or 2
 * as a case-sensitive prefix, or SINOCASTELDRIVEPRONAME ignoring case. Next is a literal OBDII
 * prefix, then ICAR3VGATEFACTORYNAME by exact match or ICAR3VGATEDRIVEPRONAME ignoring case, and
 * last the two IOBD2XTOOL names ignoring case. A name matching none of them starts no service.
 */
public class BluetoothDiscoverReceiver extends BroadcastReceiver {
    /**
     * Compared whole and ignoring case, so "IOBD2" also qualifies, while ICAR3VGATEFACTORYNAME
     * below is compared case-sensitively and "v-link" does not qualify.
     */
    private static String IOBD2XTOOLFACTORYNAME = "iOBD2";
    private static String IOBD2XTOOLDRIVEPRONAME = "drivepro x";
    /**
     * Used with startsWith, so "IDD-1234" matches but "idd-1234" does not.
     */
    private static String SINOCASTELFACTORYNAME1 = "IDD-";
    private static String SINOCASTELFACTORYNAME2 = "212B";
    private static String SINOCASTELDRIVEPRONAME = "drivepro s";
    /**
     * Compared with equals, unlike ICAR3VGATEDRIVEPRONAME, which is compared ignoring case.
     */
    private static String ICAR3VGATEFACTORYNAME = "V-LINK";
    private static String ICAR3VGATEDRIVEPRONAME = "Driveproand";


    @Override
    public void onReceive(Context context, Intent intent) {

        // A fresh DatabaseStorage is created per broadcast, so the saved values are re-read for
        // every found device, including any written by the previous broadcast.
        DatabaseStorage dbService = new DatabaseStorage(context);
        String macOBD = dbService.getStringConfigParameter("macaddress");
        String nameOBD = dbService.getStringConfigParameter("obdname");


        // if the bluetooth IS RECEIVING DATA no dispatch events
        if (!dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
            // The action is read only once the isbluetoothreceiving flag is false; while a
            // connection is delivering data, found-device broadcasts are dropped without touching
            // the config.
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // getParcelableExtra yields null when the intent carries no device, and
                // dereferencing it for the log throws; the catch turns that into an early return.
                // A device whose getName() is null only logs "null" and is filtered by the check
                // below.
                try {
                    Log.d("general_service", " ==> Device: "+device.getName());
                } catch (NullPointerException e) {
                    return;
                }

                // Skip devices without a name
                if (device.getName() != null) {
                    // Three cases follow. If both saved values are non-null and non-empty, the
                    // device is matched by saved address only. If both are non-null but either is
                    // empty, or if either is null, the first recognized device is adopted; these
                    // last two cases make identical config writes and service starts.
                    if (macOBD != null && nameOBD != null) {
                        if (!macOBD.equals("") && !nameOBD.equals("")) {
                            // Exact, case-sensitive string comparison against the saved address
                            // text.
                            if (device.getAddress().equals(macOBD)) {
                                // Discovery is cancelled as soon as the saved address is seen,
                                // before the name is classified, so the scan ends here whether or
                                // not the name is then recognized.
                                FileLog.writeFile("Device Found!!");

                                // canceling discovery
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                                //----------------- comprobar tipo OBDII ----------------------------------------------------------------------------------------
                                // check when device are DrivePro

                                if (device.getName().startsWith(SINOCASTELFACTORYNAME1) || device.getName().startsWith(SINOCASTELFACTORYNAME2) || device.getName().equalsIgnoreCase(SINOCASTELDRIVEPRONAME)) {
                                    // The address already equals the saved one here, so only
                                    // type_service is written, and this branch adds no event row.
                                    dbService.updateConfigParameter("type_service", "ServiceTypeSinocastel");
                                    FileLog.writeFile("Start DrivePro");
                                    // init de BluetoothService
                                    context.startService(new Intent(context, BluetoothService.class));
                                } else if (device.getName().startsWith("OBDII")) {
                                    // General OBD
                                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                    // The event text is the two event_found string resources
                                    // joined around the device name with single spaces.
                                    FileLog.writeFile("Start OBD General");
                                    dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                    // init de GeneralOBDService
                                    context.startService(new Intent(context, GeneralOBDService.class));
                                } else if (device.getName().equals(ICAR3VGATEFACTORYNAME) || device.getName().equalsIgnoreCase(ICAR3VGATEDRIVEPRONAME)) {
                                    // ICAR3 VGATE
                                    Log.e("app", "Enter in mac and name null vg");
                                    // Rewrites macaddress and obdname with the found values; the
                                    // address is unchanged, and the saved name is refreshed to
                                    // what the device now reports.
                                    dbService.updateConfigParameter("macaddress", device.getAddress());
                                    dbService.updateConfigParameter("obdname", device.getName());
                                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                    FileLog.writeFile("Start OBD vg");
                                    dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                    // init de iCar3VGATEService
                                    context.startService(new Intent(context, iCar3VGATEService.class));
                                } else if (device.getName().equalsIgnoreCase(IOBD2XTOOLDRIVEPRONAME) || device.getName().equalsIgnoreCase(IOBD2XTOOLFACTORYNAME)) {
                                    // General OBD
                                    dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                    // Sets the same ServiceTypeGeneral value as the OBDII branch;
                                    // only the started service class differs, so type_service
                                    // alone does not tell these device families apart.
                                    FileLog.writeFile("Start iOBD2");
                                    dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                    // init de IOBD2XTOOLService
                                    context.startService(new Intent(context, IOBD2XTOOLService.class));
                                }
                            }
                        } else {
                            // This is the adoption path, so the first device whose name passes a
                            // test is saved. For example, a scan reporting "OBDII" then "V-LINK"
                            // saves the OBDII device and starts GeneralOBDService. The V-LINK
                            // broadcast then reads non-empty saved values, is compared against the
                            // saved address and is ignored.
                            if (device.getName().startsWith(SINOCASTELFACTORYNAME1) || device.getName().startsWith(SINOCASTELFACTORYNAME2) || device.getName().equalsIgnoreCase(SINOCASTELDRIVEPRONAME)) {
                                Log.e("app", "Enter in mac and name empty Drive");
                                // Address and name are written before startService is called, so
                                // the next ACTION_FOUND takes the address-matching path.
                                dbService.updateConfigParameter("macaddress", device.getAddress());
                                dbService.updateConfigParameter("obdname", device.getName());
                                // This family gets ServiceTypeSinocastel and BluetoothService;
                                // every other recognized name gets ServiceTypeGeneral.
                                dbService.updateConfigParameter("type_service", "ServiceTypeSinocastel");
                                FileLog.writeFile("Start DrivePro");
                                // init de BluetoothService
                                context.startService(new Intent(context, BluetoothService.class));

                            } else if (device.getName().startsWith("OBDII")) {
                                //General OBD
                                Log.e("app", "Enter in mac and name empty General");
                                dbService.updateConfigParameter("macaddress", device.getAddress());
                                dbService.updateConfigParameter("obdname", device.getName());
                                dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                FileLog.writeFile("Start OBD General");
                                dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                // init de GeneralOBDService
                                context.startService(new Intent(context, GeneralOBDService.class));

                            } else if (device.getName().equals(ICAR3VGATEFACTORYNAME) || device.getName().equalsIgnoreCase(ICAR3VGATEDRIVEPRONAME)) {
                                //ICAR3 VGATE
                                Log.e("app", "Enter in mac and name null vg");
                                dbService.updateConfigParameter("macaddress", device.getAddress());
                                dbService.updateConfigParameter("obdname", device.getName());
                                dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                FileLog.writeFile("Start OBD vg");
                                dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                // init de iCar3VGATEService
                                context.startService(new Intent(context, iCar3VGATEService.class));

                            } else if (device.getName().equalsIgnoreCase(IOBD2XTOOLDRIVEPRONAME) || device.getName().equalsIgnoreCase(IOBD2XTOOLFACTORYNAME)) {
                                // General OBD
                                Log.e("app", "Enter in mac and name emtpy  iOBD");
                                dbService.updateConfigParameter("macaddress", device.getAddress());
                                dbService.updateConfigParameter("obdname", device.getName());
                                dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                                FileLog.writeFile("Start Drive Pro X");
                                dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                                // init de IOBD2XTOOLService
                                context.startService(new Intent(context, IOBD2XTOOLService.class));

                            }
                        }
                    } else {
                        // macOBd o nameOBD = null
                        if (device.getName().startsWith(SINOCASTELFACTORYNAME1) || device.getName().startsWith(SINOCASTELFACTORYNAME2) || device.getName().equalsIgnoreCase(SINOCASTELDRIVEPRONAME)) {
                            Log.e("app", "Enter in mac and name null Drive");
                            // Discovery is not cancelled on any adoption branch, so later found
                            // devices keep arriving and are filtered by the newly saved address.
                            dbService.updateConfigParameter("macaddress", device.getAddress());
                            dbService.updateConfigParameter("obdname", device.getName());
                            dbService.updateConfigParameter("type_service", "ServiceTypeSinocastel");
                            FileLog.writeFile("Start DrivePro");
                            // init de BluetoothService
                            context.startService(new Intent(context, BluetoothService.class));

                        } else if (device.getName().startsWith("OBDII")) {
                            // General OBD
                            Log.e("app", "Enter in mac and name null General");
                            dbService.updateConfigParameter("macaddress", device.getAddress());
                            dbService.updateConfigParameter("obdname", device.getName());
                            dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                            FileLog.writeFile("Start OBD General");
                            dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                            // init de GeneralOBDService
                            context.startService(new Intent(context, GeneralOBDService.class));

                        } else if (device.getName().equals(ICAR3VGATEFACTORYNAME) || device.getName().equalsIgnoreCase(ICAR3VGATEDRIVEPRONAME)) {
                            // ICAR3 VGATE
                            Log.e("app", "Enter in mac and name null vg");
                            dbService.updateConfigParameter("macaddress", device.getAddress());
                            dbService.updateConfigParameter("obdname", device.getName());
                            dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                            FileLog.writeFile("Start OBD vg");
                            dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                            // init de iCar3VGATEService
                            context.startService(new Intent(context, iCar3VGATEService.class));

                        } else if (device.getName().equalsIgnoreCase(IOBD2XTOOLDRIVEPRONAME) || device.getName().equalsIgnoreCase(IOBD2XTOOLFACTORYNAME)) {
                            // General OBD
                            Log.e("app", "Enter in mac and name null iOBD");
                            dbService.updateConfigParameter("macaddress", device.getAddress());
                            dbService.updateConfigParameter("obdname", device.getName());
                            dbService.updateConfigParameter("type_service", "ServiceTypeGeneral");
                            FileLog.writeFile("Start Drive Pro X");
                            dbService.insertEventInfo(context.getString(R.string.event_found_1) + " " + device.getName() + " " + context.getString(R.string.event_found_2));
                            // init de IOBD2XTOOLService
                            context.startService(new Intent(context, IOBD2XTOOLService.class));

                        }


                    }
                }
            }
        }
    }

}
