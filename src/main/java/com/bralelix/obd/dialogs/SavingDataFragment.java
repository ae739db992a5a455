/*
 * Shows a modal progress popup while trip data is loaded. It displays the caller's text with an
 * info icon and a "calculating" line, and hides its only button. Callers use refresh to replace
 * that line with the count stored in the "loadedroute" config parameter, and myDismiss to close
 * the popup.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.interfaces.QuestionListener;

public class SavingDataFragment extends DialogFragment implements View.OnClickListener{
	private QuestionListener listener = null;

	private View layout;

	private Button btnAcept;

	private String msg;

	private int type;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_saving_data_popup, (ViewGroup) getActivity().findViewById(R.id.ll_root_info_popup));
		// Taps outside do not close it, and the button is hidden below, so closing is done from
		// code through myDismiss.
		getDialog().setCanceledOnTouchOutside(false);

		btnAcept = (Button) layout.findViewById(R.id.btn_popup_info_aceptar);
		btnAcept.setOnClickListener(this);

		ImageView iv = (ImageView) layout.findViewById(R.id.iv_infoerror_popup);
			iv.setImageResource(R.drawable.ic_info);

		TextView tv = (TextView) layout.findViewById(R.id.popup_error_msg_txt);
		tv.setText(msg);


		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		// This line starts as the calculating message and is the only view that refresh rewrites.
		TextView tv1 = (TextView) layout.findViewById(R.id.trip_message);
		tv1.setTypeface(kirvyLight);
		tv1.setText(GlobalData.appContext.getString(R.string.calculate_loaded_trip));

		Button btnAcept = (Button) layout.findViewById(R.id.btn_popup_info_aceptar);
		// Looks up the same button the field holds; hiding it leaves the popup with no control for
		// the user to press.
		btnAcept.setVisibility(View.INVISIBLE);
		return layout;
	}

	/**
	 * Nothing happens on click, since the only registered button is invisible.
	 */
	@Override
	public void onClick(View view) {

	}

	public void setPopupText(String msg) {
		this.msg = msg;
	}

	public void setListener(QuestionListener listener){
		this.listener = listener;
	}

	public void myDismiss(){
		if((getDialog() != null) && getDialog().isShowing()){
			dismiss();
		}
	}
	/**
	 * Each call reads the stored loaded-route value from the database config and shows it followed
	 * by the trips-loaded string. For example, a stored 3 becomes "3 " plus that string.
	 */
	public void refresh(){
		try {
			TextView tv = (TextView) layout.findViewById(R.id.trip_message);
			tv.setText(GlobalData.databaseStorage.getConfigParameter("loadedroute")
					+ " " + GlobalData.appContext.getString(R.string.trips_loaded));
		}
		catch(NullPointerException e){
			//let's ignore it
		}
	}
}
