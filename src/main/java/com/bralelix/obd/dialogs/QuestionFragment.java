/*
 * Shows a two-button accept/cancel dialog with text set by the caller and a free-form type tag.
 * The listener is told which button was pressed and receives this fragment. It can read getType
 * from it to know which question was answered. With no listener, either button just closes the
 * dialog.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.interfaces.QuestionListener;

public class QuestionFragment extends DialogFragment implements View.OnClickListener{
	
	private View layout;
	private String msg;
	/**
	 * Not shown on screen; it is a tag the caller sets and reads back through getType inside the
	 * listener callbacks.
	 */
	private String type;
	private QuestionListener listener;
	private Button btnAcept, btnCancel;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setCanceledOnTouchOutside(false);
    	layout = inflater.inflate(R.layout.fragment_question, (ViewGroup) getActivity().findViewById(R.id.ll_root_quesiton));
		
    	btnAcept = (Button) layout.findViewById(R.id.btn_question_aceptar);
		btnAcept.setOnClickListener(this);
		
		btnCancel = (Button) layout.findViewById(R.id.btn_question_cancel);
		btnCancel.setOnClickListener(this);
    	
		TextView tv = (TextView) layout.findViewById(R.id.tv_question);
		tv.setText(msg);
		
		Typeface kirvyLight = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		
		btnAcept.setTypeface(kirvyLight);
		btnCancel.setTypeface(kirvyLight);
		
		return layout;
	}
	
	public void setPopupText(String msg){
		this.msg = msg;
	}
	
	public void setListener(QuestionListener listener){
		this.listener = listener;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public String getType(){
		return type;
	}

	@Override
	public void onClick(View view) {
		// Without a listener, both buttons only dismiss the dialog.
		if(listener == null){
			this.dismiss();
		} else if(view == btnAcept) {
			// The callback runs before dismiss, so the listener receives the fragment while it is
			// still showing.
			listener.questionClickAcept(this);
			this.dismiss();
		} else {
			listener.questionClickCancel(this);
			this.dismiss();
		}
	}
}
