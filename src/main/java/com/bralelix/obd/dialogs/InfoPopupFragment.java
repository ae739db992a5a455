/*
 * Shows a message dialog with one button and either an info or an error icon beside text set by
 * the caller. Callers set the text, the type and an optional listener before showing it, because
 * onCreateView reads those fields once when it builds the view. Pressing accept notifies the
 * listener, if one is set, and then dismisses the dialog.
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
import com.bralelix.obd.interfaces.QuestionListener;

public class InfoPopupFragment extends DialogFragment implements View.OnClickListener{

	private QuestionListener listener = null;
	public static final int INFOPOPUP = 0;
	public static final int ERRORPOPUP = 1;

	private View layout;

	private Button btnAcept;

	private String msg;

	/**
	 * Defaults to 0, so a popup whose type is never set shows the info icon. Any value other than
	 * INFOPOPUP or ERRORPOPUP leaves whatever image the layout declares.
	 */
	private int type;

	//IF IS 0 -> POPUP TYPE INFO (ic_info.png);
	//IF IS 1 -> POPUP TYPE ERROR (ic_error.png);


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	public void setType(int type){
		this.type = type;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		layout = inflater.inflate(R.layout.fragment_info_popup, (ViewGroup) getActivity().findViewById(R.id.ll_root_info_popup));
		// Taps outside the dialog do not close it.
		getDialog().setCanceledOnTouchOutside(false);

		btnAcept = (Button) layout.findViewById(R.id.btn_popup_info_aceptar);
		btnAcept.setOnClickListener(this);
		
		ImageView iv = (ImageView) layout.findViewById(R.id.iv_infoerror_popup);
		
		switch(type){
		case INFOPOPUP:
			iv.setImageResource(R.drawable.ic_info);
		break;
		case ERRORPOPUP:
			iv.setImageResource(R.drawable.ic_error);
		break;
		}

		TextView tv = (TextView) layout.findViewById(R.id.popup_error_msg_txt);
		tv.setText(msg);
		
		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		return layout;
	}


	public void setPopupText(String msg) {
		this.msg = msg;
	}

	public void setListener(QuestionListener listener){
		this.listener = listener;
	}

	/**
	 * Checks that the dialog exists and is visible first, so calling this before it is shown or
	 * after it is closed does nothing.
	 */
	public void myDismiss(){
		if((getDialog() != null) && getDialog().isShowing()){
			dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		if(view == btnAcept){
			if(listener!=null){
				// The listener receives a newly built QuestionFragment, not this popup, so that
				// object's text and type are unset.
				listener.questionClickAcept(new QuestionFragment());
			}
			getDialog().dismiss();
		}
	}
}
