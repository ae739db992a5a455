/*
 * Loads every event record from the shared database storage once, in onCreate, and shows it in an
 * expandable list, with a text placeholder in the Kirvy-Light font when there are no entries;
 * analytics reports the screen's start and stop, and the menu key is swallowed.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListEventAdapter;
import com.bralelix.obd.models.ListEventInfo;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

public class ListEventsActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((GlobalData) getApplication()).getTracker(
				GlobalData.TrackerName.APP_TRACKER);

		setContentView(R.layout.activity_list_events);
		// The list is read only here, so events stored later show up only when the activity is
		// created again.
		ArrayList<ListEventInfo> fullList = GlobalData.databaseStorage.getFullDataEventinfo();
		ExpandableListView elv = (ExpandableListView) findViewById(R.id.expandable_list);
		ListEventAdapter adapter = new ListEventAdapter(this, fullList);
		Typeface kirvyLight = Typeface.createFromAsset(getAssets(),
				"fonts/Kirvy-Light.otf");
		TextView tv = (TextView) findViewById(R.id.eventsempty);
		tv.setTypeface(kirvyLight);
		// The list shows this text in place of its rows whenever the adapter has no groups.
		elv.setEmptyView(tv);
		elv.setAdapter(adapter);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to Analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}
	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	/**
	 * Modifica el boton menu para que no se active
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks the menu key as handled, so the default handling never runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
