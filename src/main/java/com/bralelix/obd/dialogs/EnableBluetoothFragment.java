/*
 * Offers to open the system Bluetooth settings screen. Both buttons share one onClick, which tells
 * them apart by comparing the clicked view with the stored buttons.
 */
package com.bralelix.obd.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.bralelix.obd.R;

public class EnableBluetoothFragment extends DialogFragment implements View.OnClickListener{
	
	/**
	 * Kept as fields so onClick can compare the clicked view against them by identity.
	 */
	Button btnAjustes, btnCancel;
	View layout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_enable_bluetooth, (ViewGroup) getActivity().findViewById(R.id.rl_rootEnableBluetooth));
		    
		btnAjustes = (Button) layout.findViewById(R.id.btn_enableBluetooth_ajustes);
		btnAjustes.setOnClickListener(this);
		
		btnCancel = (Button) layout.findViewById(R.id.btn_enableBluetooth_cancel);
		btnCancel.setOnClickListener(this);
		
		return layout;
	}

	@Override
	public void onClick(View view) {
		// The settings screen is started before this dialog is dismissed. Whether Bluetooth was
		// actually switched on is not checked here.
		if(view == btnAjustes){
			Intent callBTSettingIntent = new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			startActivity(callBTSettingIntent);	
			getDialog().dismiss();
		}
		if(view == btnCancel){
			getDialog().dismiss();
		}			
	}
}
