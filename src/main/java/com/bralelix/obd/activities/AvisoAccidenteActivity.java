/*
 * Accident warning screen. On each resume it counts down 30 seconds and, unless the user taps the
 * cancel button, which finishes the activity, sends every stored contact an SMS with a map link to
 * the coordinates passed in the intent. The countdown is a Runnable that reposts itself on a
 * Handler once a second. onPause removes it and sets a stop flag, and onResume starts a fresh one.
 * A broadcast receiver, registered just before sending and unregistered on pause, turns each send
 * result into text in a single reused info popup.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.Contact;
import com.bralelix.obd.storage.LocalStorage;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class AvisoAccidenteActivity extends FragmentActivity {

	private static final String SENT = "sent";
	private static final String GOOGLE_URL = "https://www.google.es/maps?q=";

	private Handler handler;
	private CountDownThread countDownTask;
	private boolean removeCountDown;
	private double latitude;
	private double longitude;
	/**
	 * Starts above zero so that the first onResume passes its check. After the send it stays at 0.
	 */
	private int counter = 30;
	private TextView counterTextView;
	/**
	 * Created once and reused for every SMS result, so several results update and show the same
	 * popup.
	 */
	private InfoPopupFragment infoPopupFragment = new InfoPopupFragment();
	/**
	 * Tracks whether smsReceiver is registered, so onPause unregisters it only after sendMessages
	 * has run, and only once.
	 */
	private boolean isRegistered;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aviso_accidente);
		
		// --------- Tracker
		GlobalData application = (GlobalData) getApplication();
		application.getTracker(GlobalData.TrackerName.APP_TRACKER);

		infoPopupFragment.setType(InfoPopupFragment.INFOPOPUP);

		initView();
		
		// Missing extras become 0, and the message then carries 0,0.
		latitude = getIntent().getDoubleExtra("latitude", 0);
		longitude = getIntent().getDoubleExtra("longitude", 0);

		isRegistered = false;
		
		findViewById(R.id.button_colision_no_call).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
					finish();
				
			}
		});
	}

	
	private void initView(){
		Typeface fontle = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
		
		TextView txtDescripcion = (TextView)findViewById(R.id.acc_tv_descripcion);
		txtDescripcion.setTypeface(fontle);
		
		TextView txtCounter = (TextView)findViewById(R.id.avs_acc_tv_counter);
		txtCounter.setTypeface(fontle);
		
		TextView txtSegundos = (TextView)findViewById(R.id.acc_tv_segs);
		txtSegundos.setTypeface(fontle);
		
		Button btnCancelar_no = (Button)findViewById(R.id.button_colision_no_call);
		btnCancelar_no.setTypeface(fontle);
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The countdown restarts from 30 on every resume, so leaving the screen and coming back
		// resets it. Once it has reached 0 the messages are out, and it does not start again.
		if(counter > 0)
			startCountDown();
	}

	@Override
	protected void onPause() {
		// Drops the pending tick, so nothing is sent while the screen is paused and a quick resume
		// does not leave the old tick running beside the new one.
		removeCountDown = true;
		// handler and countDownTask are the ones from the last startCountDown call. Removing the
		// queued tick plus the flag above stops the chain, even if a tick is already running.
		handler.removeCallbacks(countDownTask);
		if(isRegistered) {
			unregisterReceiver(smsReceiver);
			isRegistered = false;
		}
		super.onPause();
	}

	private void startCountDown(){
		countDownTask = new CountDownThread();
		// Created on the UI thread, so every tick also runs there and may update counterTextView
		// directly.
		handler = new Handler();
		counter = 30;
		
		counterTextView = (TextView) findViewById(R.id.avs_acc_tv_counter);
		removeCountDown = false;
		// The first tick comes one second later. The 30th tick brings counter to 0, about 30
		// seconds after resume.
		handler.postDelayed(countDownTask, 1000);
		
	}
	
	// Counts down once per second and sends the messages when it reaches zero.
	private class CountDownThread implements Runnable{

		@Override
		public void run() {
			
			// The flag lets a tick that slipped past removeCallbacks, or the one posted after
			// sending, end the chain without counting.
			if(!removeCountDown){
				counter --;
				// For example, from 30 the 30th tick gives 0, so the messages go out and the flag
				// is set. The view then shows 0, and the next posted tick sees the flag and does
				// nothing.
				if(counter == 0){
					sendMessages();
					removeCountDown = true;
				}
				counterTextView.setText(counter+"");
				// Reposted even after sending. That extra tick is harmless because of the flag
				// check.
				handler.postDelayed(countDownTask, 1000);
			}
		}
	}
	
	private void sendMessages(){
		ArrayList<Contact> phones = GlobalData.databaseStorage.getContacts();

		// The coordinates appear twice, once in the link and once as text, for example latitude
		// 40.5 and longitude -3.7 give "...maps?q=40.5,-3.7 Lat: 40.5 Lng: -3.7" after the
		// resource text.
		String msg = getString(R.string.acc_msg) + " " +GOOGLE_URL+latitude+","+longitude+" Lat: "+latitude+" Lng: "+longitude;
		SmsManager smsManager = SmsManager.getDefault();
		// Records the accident and its message text against the user stored under "email" before
		// any SMS is sent.
		MixpanelHelper.addAccidentToUser(this, LocalStorage.getString("email"), msg);
		
		
		
		// One PendingIntent is shared by every message. The receiver fires once per contact, and
		// each result shows the popup unless it is already showing.
		PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(SENT), 0);
		
		// Registered before the loop so that no send result is missed. It stays registered until
		// onPause.
		registerReceiver(smsReceiver, new IntentFilter(SENT));
		isRegistered = true;
		
		for(Contact con : phones){
			// Only a sent-status intent is passed, with no delivery intent. With an empty contact
			// list nothing is sent and no popup appears.
			smsManager.sendTextMessage(con.getNumber(), null, msg, sentPI, null);
			
		}
	}
	
	private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Result codes not listed here leave the popup text from the previous result or its
			// default.
			switch (getResultCode()) {
	        case Activity.RESULT_OK:
	        	infoPopupFragment.setPopupText(getString(R.string.acc_msg_succesfultext));
	            break;
	        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
	        	infoPopupFragment.setPopupText("GENERIC");
	            break;
	        case SmsManager.RESULT_ERROR_RADIO_OFF:
	        	infoPopupFragment.setPopupText("RESULT_ERROR_RADIO_OFF");
	            break;
	        case SmsManager.RESULT_ERROR_NULL_PDU:
	        	infoPopupFragment.setPopupText("RESULT_ERROR_NULL_PDU");
	            break;
	        case SmsManager.RESULT_ERROR_NO_SERVICE:
	        	infoPopupFragment.setPopupText("RESULT_ERROR_NO_SERVICE");
	            break;
	    }
			// The receiver was registered through this activity, so the context it gets is the
			// activity and the cast holds.
			FragmentActivity act = (FragmentActivity) context;
			if(!infoPopupFragment.isAdded()) {
				infoPopupFragment.show(act.getSupportFragmentManager(), "Error Popup Aviso Accidente");
				// Running the transaction now makes isAdded true at once, so results that arrive
				// right after do not try to show the same fragment a second time.
				act.getSupportFragmentManager().executePendingTransactions();
			}
			
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
		return super.onKeyDown(keyCode, event);
	}

	
	
}
