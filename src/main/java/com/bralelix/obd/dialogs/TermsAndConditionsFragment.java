/*
 * The caller calls setListener and setTermsAndConditionsContent before showing the dialog. The
 * continue button records acceptance and sets ignoreClose, so onDestroy does not also report a
 * decline. The text link opens CondicionesDeUsoActivity with the terms text. Both outcomes reach
 * the listener through checkBoxAccepted, and the listener reads the result through isChecked.
 */
package com.bralelix.obd.dialogs;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.activities.CondicionesDeUsoActivity;
import com.bralelix.obd.interfaces.CheckboxListener;

/**
 * Terms acceptance dialog. The listener hears of acceptance from the continue button, or of a
 * decline when the fragment is destroyed without it, other than for a configuration change.
 */
public class TermsAndConditionsFragment extends DialogFragment implements View.OnClickListener {

	private Button btnContinue;
	/**
	 * Null until an accept or a decline sets it. isChecked() unboxes it, so it must not be called
	 * before one of those has happened.
	 */
	private Boolean isChecked;
	/**
	 * Reset to false in onCreate and set true on accept; onDestroy reports a decline only while it
	 * is still false.
	 */
	private Boolean ignoreClose;
	/**
	 * Called without a null check in onClick and onDestroy, so it must be set before the dialog is
	 * used.
	 */
	private CheckboxListener listener;
	private View layout;
	private String termsAndConditionsContent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ignoreClose = false;
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(false);

		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");

		layout = inflater.inflate(R.layout.fragment_terms_and_conditions, (ViewGroup) getActivity().findViewById(R.id.ll_root_terms_and_conditions), false);
		btnContinue = (Button) layout.findViewById(R.id.btn_continue_terms);
		btnContinue.setOnClickListener(this);
		btnContinue.setTypeface(kirvyLight);

		TextView normalTermCond = (TextView) layout.findViewById(R.id.normal_text_term_cond);
		normalTermCond.setTypeface(kirvyLight);

		TextView showTermsAndCondTv = (TextView) layout.findViewById(R.id.show_tv_terms_and_cond);
		showTermsAndCondTv.setTypeface(kirvyLight);

		// Looks up the same view as the line above; this lookup registers the click that opens the
		// full terms.
		TextView showTermsAndCond = (TextView) layout.findViewById(R.id.show_tv_terms_and_cond);
		showTermsAndCond.setOnClickListener(this);

		return layout;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_continue_terms) {
			ignoreClose = true;
			isChecked = true;
			listener.checkBoxAccepted(this);
			this.dismiss();
		} else{
			Intent intent = new Intent(getActivity(), CondicionesDeUsoActivity.class);
			// The extra is null if setTermsAndConditionsContent was never called.
			intent.putExtra("TERMS_AND_CONDITIONS", termsAndConditionsContent);
			startActivity(intent);
		}
	}

	public void setListener(CheckboxListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns true after accept and false after decline. The listener needs this because both
	 * outcomes arrive through the same checkBoxAccepted callback.
	 */
	public boolean isChecked() {
		return isChecked;
	}

	@Override
	public void onDestroy() {
		// Destroyed with its activity for a configuration change (a rotation) is no decline.
		if(!ignoreClose && !getActivity().isChangingConfigurations()){
			isChecked = false;
			// A decline goes through checkBoxAccepted too, with isChecked already set to false.
			listener.checkBoxAccepted(this);
		}
		super.onDestroy();
	}

	public void setTermsAndConditionsContent(String content){
		termsAndConditionsContent = content;
	}
}
