/*
 * Shows a titleless connecting message in the app font and stays open until code closes it.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralelix.obd.R;

/**
 * Waiting popup shown while the app connects to the OBD adapter. It has no button; the code
 * closes it through myDismiss once the route starts.
 */
public class ConnectingBluetoothFragment extends DialogFragment {

	private View layout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_connecting_bluetooth, (ViewGroup) getActivity().findViewById(R.id.ll_root_connecting_bluetooth));
		// Outside taps do nothing; the back key can still cancel it, since cancelable is left
		// unchanged.
		getDialog().setCanceledOnTouchOutside(false);

		TextView tv = (TextView) layout.findViewById(R.id.tv_connecting_bluetooth);
		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		return layout;
	}

	/**
	 * Does nothing unless the dialog is added, so it is safe before show and repeated calls are
	 * harmless.
	 */
	public void myDismiss(){
		// Both checks are needed: isAdded is false before show and after dismissal, and getDialog
		// can be null while not shown.
		if(isAdded() && getDialog() != null){
			dismiss();
		}
	}
}
