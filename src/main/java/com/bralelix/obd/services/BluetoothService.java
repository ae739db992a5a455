package com.bralelix.obd.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for the DrivePro S adapters (names IDD-, 212B, "drivepro s"); its work lands with issue 10.
 */
public class BluetoothService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
