/*
 * Offers to open the system location-source settings, in the same way as the Bluetooth prompt.
 * Both buttons share one onClick, which compares the clicked view with the stored buttons.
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

public class EnableGPSDialogFragment extends DialogFragment implements View.OnClickListener{

	Button btnAjustes, btnCancel;
	View layout;
	
	/**
	 * An empty public constructor, the form the framework uses when it recreates a fragment.
	 */
	public EnableGPSDialogFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		layout = inflater.inflate(R.layout.frg_enable_gps_dialog, (ViewGroup) getActivity().findViewById(R.id.rl_rootEnableGps));
		    
		btnAjustes = (Button) layout.findViewById(R.id.btn_enableGps_ajustes);
		btnAjustes.setOnClickListener(this);
		
		btnCancel = (Button) layout.findViewById(R.id.btn_enableGps_cancel);
		btnCancel.setOnClickListener(this);
		
		return layout;
	}
	
	@Override
	public void onClick(View view) {
		// Opens the location settings and then dismisses. Whether GPS was enabled is left for
		// other code to check.
		if(view == btnAjustes){
			Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(callGPSSettingIntent);
			getDialog().dismiss();
		}
		if(view == btnCancel){
			getDialog().dismiss();
		}			
	}
}
