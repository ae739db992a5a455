/*
 * Shows terms-of-use text rendered as HTML, taken from the TERMS_AND_CONDITIONS intent extra or,
 * when the intent has no extras, from a string resource.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.widget.TextView;

import com.bralelix.obd.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CondicionesDeUsoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_condiciones_de_uso);
		String variableTerms;
		try {
			// With no extras, getExtras() yields null and the call throws, so the catch falls back
			// to the resource text.
			variableTerms = getIntent().getExtras().getString("TERMS_AND_CONDITIONS");
		}
		catch (Exception e) {
			variableTerms = getString(R.string.nocondforapp);
		}
		TextView infoText = (TextView) findViewById(R.id.tv_cond_tv);
		infoText.setText(Html.fromHtml(variableTerms));
	}
	
	/**
	 * Copies the raw resource byte by byte into a buffer and decodes it with the platform default
	 * charset; after an IOException it returns whatever was read so far.
	 */
	private String readText(){
		InputStream inputStream =  getResources().openRawResource(R.raw.condofuse_privacy);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		int i;
		try {
			i = inputStream.read();
			while (i != -1)
			{
				byteArrayOutputStream.write(i);
				i = inputStream.read();
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		return byteArrayOutputStream.toString();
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
