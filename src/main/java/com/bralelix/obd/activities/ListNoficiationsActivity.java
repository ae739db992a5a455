/*
 * Shows the notifications read from the app's local storage in a list, or a placeholder text in a
 * custom font when there are none. The list is filled once in onCreate, so notifications stored
 * while the screen is open appear only when it is created again. Start and stop are reported to
 * analytics.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListNotificationAdapter;
import com.bralelix.obd.models.Notification;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class ListNoficiationsActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_noficiations);
		((GlobalData) getApplication()).getTracker(GlobalData.TrackerName.APP_TRACKER);

		ArrayList<Notification> listNotification = GlobalData.databaseStorage.getNotifications();
		ListNotificationAdapter adapter = new ListNotificationAdapter(this, listNotification);
		ListView lv = (ListView) findViewById(R.id.listview);
		Typeface kirvyLight = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
		TextView tv = (TextView) findViewById(R.id.notificationempty);
		tv.setTypeface(kirvyLight);
		// The ListView shows this text instead of rows whenever the adapter has no items,
		// including when the stored list is empty.
		lv.setEmptyView(tv);
		lv.setAdapter(adapter);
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the hardware menu key, so no options menu opens from it.
		if ( keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
