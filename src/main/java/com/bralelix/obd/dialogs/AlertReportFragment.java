/*
 * Builds a titleless modal dialog whose icon and message come from the type stored in its
 * arguments, then waits for the accept button.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.obd.R;

/**
 * Driving alert popup: "speed" for the speed alert and "rest" for the rest alert. One button
 * closes it.
 */
public class AlertReportFragment extends DialogFragment implements View.OnClickListener{

	private static final String ARG_TYPE = "type";

	private View layout;

	private Button btnAcept;

	/**
	 * The type goes into the arguments bundle, not a field, so a fragment the system recreates
	 * still knows which alert to show.
	 */
	public static AlertReportFragment newInstance(String type) {
		AlertReportFragment fragment = new AlertReportFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_alert_report, (ViewGroup) getActivity().findViewById(R.id.ll_root_alert_report));
		// Only taps outside are ignored; the back key can still cancel, since cancelable is left
		// unchanged.
		getDialog().setCanceledOnTouchOutside(false);

		btnAcept = (Button) layout.findViewById(R.id.btn_alert_report_aceptar);
		btnAcept.setOnClickListener(this);

		ImageView iv = (ImageView) layout.findViewById(R.id.iv_alert_report);
		TextView tv = (TextView) layout.findViewById(R.id.tv_alert_report_msg);

		// Only "rest" picks the rest alert; any other type shows the speed alert.
		if ("rest".equals(getArguments().getString(ARG_TYPE))) {
			iv.setImageResource(R.drawable.ic_info);
			tv.setText(R.string.alert_rest_msg);
		} else {
			iv.setImageResource(R.drawable.ic_exceso);
			tv.setText(R.string.alert_speed_msg);
		}

		// The font is loaded from assets each time the view is built and applied to both the
		// message and the button.
		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		btnAcept.setTypeface(kirvyLight);
		return layout;
	}

	@Override
	public void onClick(View view) {
		// Only the accept button is wired to this listener, so this is the one path that closes
		// the dialog.
		if(view == btnAcept){
			getDialog().dismiss();
		}
	}
}
