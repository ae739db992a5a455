package com.bralelix.obd.activities;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListAchievementsAdapter;
import com.bralelix.obd.models.Achievement;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;

/**
 * Lists the achievements stored in the database, with a text in a custom font shown when there are
 * none.
 */
public class ListAchievementsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_achievements);
		((GlobalData) getApplication()).getTracker(
				GlobalData.TrackerName.APP_TRACKER);

		// Se extraen los logros desde la base de datos.
		ArrayList<Achievement> listAchievements = GlobalData.databaseStorage
				.getAchievements();

		// Se crea la lista con los logros.
		ListAchievementsAdapter adapter = new ListAchievementsAdapter(this,
				listAchievements);
		ListView lv = (ListView) findViewById(R.id.achievements_listview);

		// Se cambia la fuente de la letra de No elementos para mostrar.
		Typeface kirvyLight = Typeface.createFromAsset(getAssets(),
				"fonts/Kirvy-Light.otf");
		TextView tv = (TextView) findViewById(R.id.achievements_empty);
		tv.setTypeface(kirvyLight);

		// The list view shows this text instead of rows whenever the adapter is empty.
		lv.setEmptyView(tv);

		// Se rellena la lista con el adaptador.
		lv.setAdapter(adapter);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Report the activity start to Analytics.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		// Analytics stop is reported before super.onStop, mirroring onStart, which reports after
		// super.onStart.
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		super.onStop();
	}
	
	/**
	 * Modifica el boton menu para que no se active
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	

}
