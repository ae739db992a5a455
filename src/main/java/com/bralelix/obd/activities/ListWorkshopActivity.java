/*
 * Finds workshops near the device's last known position and lists them. A button launches another
 * app, or opens its store page when it is not installed. onCreate prepares two reusable popups,
 * wires the button and starts the request, and the HTTP task reports back through
 * onHttpTaskDataComplete or onHttpTaskDataError. When no cached location exists, an info popup is
 * shown instead, and accepting a popup routed to this activity finishes it. Error popups appear
 * only between onStart and onStop.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListWorkshopAdapter;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.Workshop;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.requests.HttpWorkshop;
import com.bralelix.obd.static_classes.LogOutUser;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ListWorkshopActivity extends ActionBarActivity implements HttpDataTaskListener, QuestionListener {

	private Context context;
	private ArrayList<Workshop> listWorkshop;
	/**
	 * Both popups are created once with the activity and reused. Their types are set in onCreate,
	 * before either can be shown.
	 */
	private InfoPopupFragment infoPopup = new InfoPopupFragment(), errorPopup = new InfoPopupFragment();
	private LocationManager mLocationManager;
	private ProgressDialog pd;
	/**
	 * True between onStart and onStop. showErrorPopup checks it so that no dialog fragment is
	 * shown while the activity is stopped.
	 */
	private boolean shouldDialogAppear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_workshop);
		((GlobalData) getApplication()).getTracker(GlobalData.TrackerName.APP_TRACKER);

		infoPopup.setType(InfoPopupFragment.INFOPOPUP);
		errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
		context = this;
		listWorkshop = new ArrayList<Workshop>();
		shouldDialogAppear = true;
		initView();
		getWorkshopFromServer();
	}

	/**
	 * A package counts as installed when getPackageInfo finds it, and NameNotFoundException means
	 * it is absent. GET_ACTIVITIES only adds activity details to the lookup result.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		boolean installed;
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			installed = true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			installed = false;
		}
		return installed;
	}

	private void initView(){
		ImageView iv = (ImageView) findViewById(R.id.btn_to_ctc_app);
		iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				String appPackageName = "com.bralelix.app";
				Log.d("package", isPackageInstalled(appPackageName, ListWorkshopActivity.this) + " <<== package installed");
				if(isPackageInstalled(appPackageName, ListWorkshopActivity.this)){
					Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
					startActivity(LaunchIntent);
				}else{
					// The market: scheme needs an installed store app to handle it. If nothing
					// handles it, ActivityNotFoundException falls back to the store's web page.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
					} catch (ActivityNotFoundException anfe) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
					}
				}
				
			}
		});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		shouldDialogAppear = true;
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		shouldDialogAppear = false;
		super.onStop();
	}

	private void getWorkshopFromServer(){

		Location location = getLastKnownLocation();

		// When no provider has a cached fix, no request is made and the info popup is shown.
		// Accepting that popup closes the screen through questionClickAcept.
		if(location==null){
			showInfoPopup(getResources().getString(R.string.error_not_location_workshop));
		}else{
			List<NameValuePair> url = new LinkedList<NameValuePair>();
			url.add(new BasicNameValuePair("url", "https://service.example/api/garages"));

			String token = CTCSecurity.generateToken();
			// Without a token this is only logged, so no dialog appears and the list stays empty.
			if(token==null){
				Log.d("app", "Error al crear el token de seguridad");
			}else{
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("sec",token));
				params.add(new BasicNameValuePair("api_key",GlobalData.databaseStorage.getStringConfigParameter("api_key")));
				// Coordinates are sent in their default decimal string form, and radius as the
				// fixed value 5.
				params.add(new BasicNameValuePair("lat", ""+location.getLatitude()));
				params.add(new BasicNameValuePair("lng", ""+location.getLongitude()));
				params.add(new BasicNameValuePair("radius", "5"));


				pd = new ProgressDialog(this);
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.loader_talleres));
				pd.setCanceledOnTouchOutside(false);
				pd.show();

				// The location is passed to the task itself as well as being sent as parameters.
				HttpWorkshop httpWorkshop = new HttpWorkshop(this, "get", location);
				httpWorkshop.setContext(this);
				httpWorkshop.execute(url,params);
			}
		}
	}

	@Override
	public void onHttpTaskDataComplete(HttpTask task, String message) {
		if(task instanceof HttpWorkshop){
			// Each result rebuilds the adapter and list. The empty view covers a result with no
			// workshops.
			pd.dismiss();
			listWorkshop = ((HttpWorkshop) task).getListWorkshop();
			ListWorkshopAdapter adapter = new ListWorkshopAdapter(this, listWorkshop);
			ListView lv = (ListView) findViewById(R.id.lv_workshop_list);
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			TextView tv = (TextView) findViewById(R.id.workshopempty);
			tv.setTypeface(kirvyLight);
			lv.setEmptyView(tv);
			lv.setAdapter(adapter);
		}
	}

	@Override
	public void onHttpTaskDataError(HttpTask task, String message) {
		pd.dismiss();
		// A server login failure, in either the English or the Spanish message, logs the user out
		// and opens the login screen before the error popup is attempted.
		if(message!=null){
			if(message.equals("The email or the password are not correct") ||
					message.equals("El email o la contrase\u00f1a introducida no son correctos")){
				LogOutUser.removeServices(this);
				LogOutUser.goToLoginActivity(this);
			}
		}
		showErrorPopup(getString(R.string.error_connectoin_internet));
	}

	private void showInfoPopup(String msg){
		infoPopup.setPopupText(msg);
		infoPopup.setListener(this);
		infoPopup.show(getSupportFragmentManager(), "Info Popup");
	}

	/**
	 * Reads only cached fixes, so no new location request is started. Among the enabled providers,
	 * the fix with the smallest accuracy radius wins: for example, gps at 8 m beats network at 40
	 * m. Returns null when no provider has a fix.
	 */
	private Location getLastKnownLocation() {
		mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		List<String> providers = mLocationManager.getProviders(true);
		Location bestLocation = null;
		for (String provider : providers) {
			Location l = mLocationManager.getLastKnownLocation(provider);
			if (l == null) {
				continue;
			}
			if (bestLocation == null
					|| l.getAccuracy() < bestLocation.getAccuracy()) {
				// Found best location!
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	@Override
	public void questionClickAcept(QuestionFragment qf) {
		finish();
	}

	@Override
	public void questionClickCancel(QuestionFragment qf) {}

	private void showErrorPopup(String msg){
		// While the activity is stopped, the error is only logged and the message is dropped.
		if(!shouldDialogAppear){
			Log.d("app", "Not showing dialog");	
		}else{
			Log.d("app", "Showing warning...");	
			errorPopup.setPopupText(msg);
			errorPopup.show(getSupportFragmentManager(), "Error Popup List Workshop");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Returning true consumes the menu key, so no options menu opens.
		if ( keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
