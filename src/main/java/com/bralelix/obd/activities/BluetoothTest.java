/*
 * Lets the user pick an already paired Bluetooth device and store it as the OBD adapter. onCreate
 * wires a button that opens the system Bluetooth settings. Every onResume reads the bonded devices
 * again, so a device paired there shows up on return. Tapping a row saves its address and name,
 * then closes the screen. If Bluetooth is off, a dialog asks to turn it on and the list is not
 * built on that pass.
 */
package com.bralelix.obd.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListBluetoothAdapter;
import com.bralelix.obd.dialogs.EnableBluetoothFragment;
import com.bralelix.obd.storage.LocalStorage;

import java.util.ArrayList;
import java.util.Set;

public class BluetoothTest extends ActionBarActivity {

	/**
	 * Fetched again on every onResume; it is null on hardware without Bluetooth, and then nothing
	 * else runs.
	 */
	private BluetoothAdapter myBluetoothAdapter;
	/**
	 * Snapshot of the bonded devices, in the same order the adapter shows them, so a clicked list
	 * position indexes straight into it.
	 */
	private ArrayList<BluetoothDevice> listDevices = null;
	private boolean stopConnectThread = false;
	private BluetoothDevice device;
	private ListBluetoothAdapter mArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_test);
		Button b = (Button) findViewById(R.id.bt_bt_discover);
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Pairing happens in the system screen; coming back triggers onResume, which
				// rebuilds the list.
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));				
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		initBluetooth();
		// When the adapter is off, the list and click listener are left as they were on the
		// previous resume.
		if (myBluetoothAdapter != null && myBluetoothAdapter.isEnabled()) {
			listDevices = getListPairedDevices();
			mArrayAdapter = new ListBluetoothAdapter(this, listDevices);
			ListView lv = (ListView) findViewById(R.id.listview);
			TextView tv = (TextView) findViewById(R.id.empty);
			// The empty view is shown when there are no bonded devices.
			lv.setEmptyView(tv);
			lv.setAdapter(mArrayAdapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					device = listDevices.get(position);
					// The address and name go to the config table, and the name is also kept in
					// LocalStorage under OBD_NAME, before the activity finishes.
					GlobalData.databaseStorage.updateConfigParameter("macaddress", device.getAddress());
					GlobalData.databaseStorage.updateConfigParameter("obdname", device.getName());
					LocalStorage.setString("OBD_NAME", device.getName());
					BluetoothTest.this.finish();
				}
			});
		}
	}

	private void initBluetooth() {
		myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Check for Bluetooth support and then check to make sure it is turned
		// on
		// If it isn't request to turn it on
		if (myBluetoothAdapter != null) {
			// The dialog is shown only when Bluetooth exists but is disabled.
			if (!myBluetoothAdapter.isEnabled()) {
				EnableBluetoothFragment dialog = new EnableBluetoothFragment();
				dialog.show(getSupportFragmentManager(), "Enable GPS Dialog");
			}
		}
	}

	/**
	 * Collects the paired devices
	 */
	private ArrayList<BluetoothDevice> getListPairedDevices() {
		// The bonded set is copied into an ArrayList so positions are stable for ListView
		// indexing; an empty set yields an empty list.
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		// If there are paired devices
		ArrayList<BluetoothDevice> listPaired = new ArrayList<BluetoothDevice>();
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice d : pairedDevices) {
				listPaired.add(d);
			}
		}
		return listPaired;

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    // Swallowing the menu key keeps the options menu from opening.
	    case KeyEvent.KEYCODE_MENU:
	        return true;
	    default:
	        return super.onKeyDown(keyCode, event);
	    }
	}
}
