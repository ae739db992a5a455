/*
 * Main driving screen: a Google Map showing the current route, counters for time, distance, speed,
 * RPM and driving alarms, a radar warning banner, Bluetooth status icons and a navigation drawer.
 * Route data arrives as local broadcasts from tracking services, and the receivers turn each one
 * into a call to drawRouteOnMap, drawAutoRouteOnMap, clearData or a dialog update. While an OBD
 * route is being received, DrawInfoRouteTask repaints the counters every three seconds from the
 * stored current track. Most shared state lives in GlobalData.databaseStorage config parameters
 * and LocalStorage, which are read again on every resume. onCreate builds the views and the
 * repeating alarms, onResumeFragments registers receivers and runs the Bluetooth, terms and route
 * checks, and onPause and onDestroy unregister the receivers in two groups.
 */
package com.bralelix.obd.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListMenuAdapter;
import com.bralelix.obd.dialogs.AlertReportFragment;
import com.bralelix.obd.dialogs.ConnectingBluetoothFragment;
import com.bralelix.obd.dialogs.ContactosFragment;
import com.bralelix.obd.dialogs.DownloadSpeedCameraAudiosDialog;
import com.bralelix.obd.dialogs.EnableBluetoothFragment;
import com.bralelix.obd.dialogs.EnableGPSDialogFragment;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.dialogs.SavingDataFragment;
import com.bralelix.obd.dialogs.TermsAndConditionsFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.AudioHelper;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.helpers.Utils;
import com.bralelix.obd.interfaces.CheckboxListener;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.CustomerProfile;
import com.bralelix.obd.models.EventInfo;
import com.bralelix.obd.models.ListEventInfo;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpCustomerProfile;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.requests.HttpTermsAndConditions;
import com.bralelix.obd.services.NewAutoDetectedTrackerService;
import com.bralelix.obd.services.NormalTrackerService;
import com.bralelix.obd.static_classes.LogOutUser;
import com.bralelix.obd.storage.LocalStorage;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Implements four listeners: QuestionListener for yes/no dialogs, CheckboxListener for the terms
 * dialog, HttpDataTaskListener for server replies, and SensorEventListener for the compass
 * heading.
 */
public class PrincipalActivity extends ActionBarActivity implements QuestionListener, CheckboxListener, HttpDataTaskListener, SensorEventListener {

	/**
	 * Matched against QuestionFragment.getType() in questionClickAcept: obdlink opens
	 * BluetoothTest and obdreset broadcasts an OBD reset, while autodetected has no branch there.
	 */
	private static String QUESTION_TYPE_OBDLINK = "obdlink";
	private static String QUESTION_TYPE_RESET = "obdreset";
	private static String QUESTION_TYPE_AUTODETECTED = "autodetected";
	
	private static int MIN_DISTANCE_TO_FOR_CLOSER_RADAR = 400;
	/**
	 * Repeat interval in milliseconds for the location alarm set in checkIfAlarmsUp, so 10
	 * seconds; the alarm is inexact, so the system may shift it.
	 */
	private static int EXECUTE_LOCATION = 10000;
	
	//bluetooth
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Single connecting dialog shared by the receiver and onResumeFragments; connectingShowing
	 * records whether it is up so that show() is not called on it a second time.
	 */
	private ConnectingBluetoothFragment cbf;
	private boolean connectingShowing;
	private boolean savingShowing;
	
	//drawer
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	//map
	private GoogleMap map;
	/**
	 * Last route point drawn; it starts at (0,0), which the center button treats as having no
	 * route yet.
	 */
	private LatLng lastPositionToCenter;
	
	/**
	 * Main-thread handler that runs infoThread; onPause removes its pending posts.
	 */
	private Handler infoRouteHandler;
	private DrawInfoRouteTask infoThread;
	/**
	 * Set in onPause and cleared on resume; DrawInfoRouteTask reads it before each repaint and
	 * stops reposting itself when it is true.
	 */
	private boolean stopRouteTask;
	
	/**
	 * Latches that turn each counter red and swap its icon only once per route; clearData resets
	 * all three to false.
	 */
	private boolean isSpeedActive;
	private boolean isAccActive;
	private boolean isBreakActive;
	
	/**
	 * Options menu kept from onCreateOptionsMenu; the receivers use it to reset the manual route
	 * title, so they rely on the menu having been created first.
	 */
	private Menu menu;
	
	private SavingDataFragment infoFragment;
	
	/**
	 * Zoom used when centering on the car: 14 after onCreate, then 16, 15 or 13 depending on
	 * speed, as set by paintInfoRoute and drawAutoRouteOnMap.
	 */
	private int currentZoom = 1;
	
	/**
	 * Tags for the request in flight, kept in requestType and read by onHttpTaskDataComplete to
	 * decide how to handle a reply. Only one value is held, so each reply is handled according to
	 * the request started last.
	 */
	private final int TERMS_AND_CONDITIONS_REQUEST = 1;
	private final int CUSTOMER_PROFILE_REQUEST = 2;
	private final int ACCEPTED_TERMS_AND_CONDITIONS_REQUEST = 4;
	private final int VERIFICATION_PROFILE_REQUEST = 3;
	private int requestType;
	
	/**
	 * PROCESSING_TERMS lets initBluetooth start the terms check; needShowTermsAndConditions
	 * switches to PROCESSED_TERMS, so later initBluetooth calls skip ahead to the Bluetooth
	 * checks.
	 */
	private final int PROCESSING_TERMS = 1;
	private final int PROCESSED_TERMS = 2;
	
	private int processingTerms = PROCESSING_TERMS;
	private boolean repeatTermsAcceptance = false;
	
	/**
	 * lastVersionId and termsContent come from the latest-terms reply and lastAcceptedVersionId
	 * comes from the customer profile; a higher latest id means the terms must be accepted again.
	 */
	private int lastVersionId;
    private int lastAcceptedVersionId;
    private String termsContent;
    private TermsAndConditionsFragment tc;
	
    /**
     * One popup instance that showInfoPopup reuses for every info message.
     */
    private InfoPopupFragment infoPopup = new InfoPopupFragment();

    /**
     * When false, initBluetooth still runs its checks but opens no GPS, Bluetooth or
     * unsupported-device dialog. It is cleared before the initBluetooth calls made from HTTP
     * replies and set back to true on resume.
     */
    private boolean shouldShowPopups;
    
    /**
     * Emptied by clearData when the screen is reset.
     */
    private HashMap<Integer, Radar> hashMapRadars = new HashMap<Integer, Radar>();
    
    /**
     * Compass heading in degrees, written by onSensorChanged.
     */
    private double azimuth = 0;
    
    /**
     * Work arrays for SensorManager: a 4x4 rotation matrix, the inclination matrix, the last
     * accelerometer and magnetic readings, and the computed azimuth, pitch and roll in radians.
     */
    private float[] inR = new float[16];
    private float[] I = new float[16];
    private float[] gravity = new float[3];
    private float[] geomag = new float[3];
    private float[] orientVals = new float[3];
 
    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor magneticFieldSensor;
    private Sensor orientationSensor;
    
    /**
     * Radar warning banner and its parts; they are bound in onCreate only after the map check
     * succeeds.
     */
    private View radarAlert;
    private TextView textRadarMsg;
    private ImageView imgRadarIcon;
    private ImageView imgRadarVel;
    
    /**
     * Fade duration for the radar banner, read from the platform's long-animation setting.
     */
    private int mLongAnimationDuration;
    private int numberOfRadarsActive;
    
    /**
     * True while the radar banner is showing. It decides between fading the banner in and only
     * updating its text, and it fixes the map zoom at 14 while set.
     */
    private boolean isRadarMsgActive;
    
    private int radarShowingInfo;
    
    private boolean shouldTrackInfoThreadRun;
	
  	//receivers
  	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			drawRouteOnMap(intent);
  		}
  	};
  	
  	/**
  	 * Handles every ctc_bluetoothservice_broadcast by switching on the type_broadcast extra:
  	 * alerts, route start, saving popup, OBD faults, crash, connection lost, saving done and route
  	 * reload.
  	 */
  	private BroadcastReceiver bluetoothServiceReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			String type = intent.getStringExtra("type_broadcast");
  			AlertReportFragment arf;
  			// A rest alert shows the rest popup, and every other alert type shows the speed popup.
  			if (type.equals("ctc_alert_broadcast")) {
  				if (intent.getStringExtra("type").equals("rest")) {
  					arf = AlertReportFragment.newInstance("rest");
  				} else {
  					arf = AlertReportFragment.newInstance("speed");
  				}
  				if (!arf.isAdded()) {
  					arf.show(getSupportFragmentManager(), "Alert popup");
  					// executePendingTransactions commits the show at once instead of on a later
  					// main-loop pass, so a tag lookup made right after finds the dialog.
  					getSupportFragmentManager().executePendingTransactions();
  				}
  				
  			} else if (type.equals("ctc_startroute_broadcast")) {
  				// Route started: starts the three-second counter loop, replaces the blinking
  				// disconnected icon with the steady connected one, and closes the connecting
  				// dialog.
  				startRoute();
  				ImageView iv_on = (ImageView) findViewById(R.id.principal_ic_bt_connection_on);
  				
  				//show the connected icon once we are connected
                removeAllBluetoothIcons();
                iv_on.setVisibility(View.VISIBLE);
  				connectingShowing = false;
  				cbf.myDismiss();
  				
  				//check which obd we are using
  				String name = GlobalData.databaseStorage.getStringConfigParameter("obdname");
  				
  				// Only adapters whose stored name has this prefix get the saving-data popup when a
  				// route starts.
  				if (name.startsWith("IDD-")) {
  					//show info fragment
  					if (getSupportFragmentManager().findFragmentByTag("savingroute") == null &&
  						(infoFragment == null || !infoFragment.isAdded())) {
  						infoFragment = new SavingDataFragment();
  						infoFragment.setPopupText(getString(R.string.saving_data_text));
  						infoFragment.show(getSupportFragmentManager(), "savingroute");
  						getSupportFragmentManager().executePendingTransactions();
  						savingShowing = true;
  					}
  				}
  				
  			} else if (type.equals("ctc_showsavingroutespopup")) {
  					// Same guarded popup as on route start, but requested directly by the service.
  					if (getSupportFragmentManager().findFragmentByTag("savingroute") == null &&
  						(infoFragment == null || !infoFragment.isAdded())) {
  						infoFragment = new SavingDataFragment();
  						infoFragment.setPopupText(getString(R.string.saving_data_text));
  						infoFragment.show(getSupportFragmentManager(), "savingroute");
  						getSupportFragmentManager().executePendingTransactions();
  						savingShowing = true;
  					}
  			} else if (type.equals("ctc_obderror_broadcast")) {
  				// Passes the fault list unchanged to the OBD error screen.
  				Intent i = new Intent(PrincipalActivity.this, AvisoObdErrorActivity.class);
  				i.putStringArrayListExtra("fault", intent.getStringArrayListExtra("fault"));
  				startActivity(i);
  			} else if (type.equals("ctc_crash_broadcast")) {
  				Intent i = new Intent(PrincipalActivity.this, AvisoAccidenteActivity.class);
  				
  				// Best last known fix from any enabled provider; when there is none, 0 is sent for
  				// both coordinates.
  				Location location = getLastKnownLocation();
  				if (location == null) {
  					i.putExtra("latitude", 0);
  					i.putExtra("longitude", 0);
  				} else {
  	  				i.putExtra("latitude", location.getLatitude());
  	  				i.putExtra("longitude", location.getLongitude());
  				}
  				
  				startActivity(i);
  				
  			} else if (type.equals("ctc_bt_broadcast")) {
  				// Connection lost or being retried: the manual route title goes back to start, and
  				// the connecting dialog is shown unless it is already up.
  				MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
  				menuItem.setTitle(getString(R.string.menu_start_manual));
  				if (!connectingShowing) {
  					cbf.show(getSupportFragmentManager(), "connecting fragment");
  					getSupportFragmentManager().executePendingTransactions();
  					connectingShowing = true;
  				}
  			} else if (type.equals("ctc_savingdata_broadcast")) {
  				// Saving finished, so the popup is closed; ctc_newloadroute instead asks the open
  				// popup to refresh its content.
  				infoFragment.myDismiss();
  				savingShowing = false;
  			} else if (type.equals("ctc_newloadroute")) {
  				infoFragment.refresh();
  			}
  		}
  	};
  			
  	/**
  	 * Closes this screen whenever CTCLogout is broadcast, including by the expiry logout in
  	 * onCreate.
  	 */
  	private BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			finish();
  		}
  	};
  	
  	/**
  	 * Only puts the manual route menu title back to its start text.
  	 */
  	private BroadcastReceiver stopRouteReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
  			menuItem.setTitle(getString(R.string.menu_start_manual));
  		}
  	};
  	
  	/**
  	 * Resets the screen after a route ends: start title, RPM and speed at 0, radar banner hidden,
  	 * and the model-specific disconnected icon blinking again.
  	 */
  	private BroadcastReceiver putBackControllers = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			//change back the menu item
  			MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
  			menuItem.setTitle(getString(R.string.menu_start_manual));
  			
  			//hide the values on top again
  			TextView tvManualRPM = (TextView) findViewById(R.id.principal_rpm_value_top);
	        tvManualRPM.setText("0");

	        TextView tvManualSpeed = (TextView) findViewById(R.id.principal_speed_value_top);
	        tvManualSpeed.setText("0");
	        
	        animateFadeOutRadarMsg();
	        
	        //BT icon blinking again
	        removeAllBluetoothIcons();
	        
	        ImageView iv = addNotConnectedBluetoothIcon();
	        
	        // Alpha goes from 1 to 0 and back without end; REVERSE makes every other repeat fade
	        // back in, so one full blink takes two seconds.
	        Animation animation = new AlphaAnimation(1, 0);
			animation.setDuration(1000);
			animation.setInterpolator(new LinearInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			iv.setVisibility(View.VISIBLE);
			iv.startAnimation(animation);
  		}
  	};
  	
  	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			// Any type value other than 0, including the -1 default for a missing extra, counts as
  			// charging: the screen stays on and ispowerconnected is set to 1.
  			int status = intent.getIntExtra("type", -1);
  			if (status != 0) {//we are charging
  				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  				GlobalData.databaseStorage.updateConfigParameter("ispowerconnected", 1);
  			} else { //not charging
  				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  				GlobalData.databaseStorage.updateConfigParameter("ispowerconnected", 0);
  			}
  		}
  	};
  	
  	
  	/**
  	 * Auto-detected route updates; the intent also carries alarm counts and radar extras.
  	 */
  	private BroadcastReceiver autoRouteReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			drawAutoRouteOnMap(intent);
  		}
  	};
  	
  	/**
  	 * Sent by onResumeFragments when a stale auto route is stopped; it blanks the screen.
  	 */
  	private BroadcastReceiver autoClearReceiver = new BroadcastReceiver() {
  		@Override
  		public void onReceive(Context context, Intent intent) {
  			clearData();
  		}
  	};
  	//END receivers
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_principal);

		// Full screen hides the status bar while driving.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		((GlobalData) this.getApplication()).getTracker(
		    GlobalData.TrackerName.APP_TRACKER);
		
		MixpanelHelper.addNewEvent(this, "Pantalla incial empezada");
		
		GlobalData.databaseStorage.getDatabaseInfo();
		
		shouldShowPopups = true;
		infoPopup.setType(InfoPopupFragment.INFOPOPUP);
		
		// Makes sure the three repeating broadcast alarms exist before anything depends on them.
		checkIfAlarmsUp();
		
		isRadarMsgActive = false;
		// Default zoom for the center button until a speed reading picks 16, 15 or 13.
		currentZoom = 14;
		
		// Only writes the app version to the file log; a failed lookup is ignored.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			FileLog.writeFile("Using version: " + version);
		} catch (Exception e) {
			
		}
		
		// The handlers bind to the main looper here, so DrawInfoRouteTask runs on the UI thread
		// and may touch views.
		mHandler = new Handler();
		infoRouteHandler = new Handler();
		infoThread = new DrawInfoRouteTask();
		stopRouteTask = false;
		isSpeedActive = false;
		isAccActive = false;
		isBreakActive = false;
		cbf = new ConnectingBluetoothFragment();
		infoFragment = new SavingDataFragment();
		connectingShowing = false;
		savingShowing = false;
		// (0,0) stands for no position yet; the center button refuses to move the camera while
		// either coordinate is 0.
		lastPositionToCenter = new LatLng(0, 0);
		
		//drawer
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Eight drawer entries whose order must match the cases in menuItemClicked: 0
		// ListRoutesActivity, 1 DondeAparcadoActivity, 2 ContactosFragment, 3 MisDatosActivity, 4
		// the companion app, 5 ListAchievementsActivity, 6 ListNoficiationsActivity, 7
		// TutorialActivity.
		ArrayList<String> menuList = new ArrayList<String>();
		menuList.add(getString(R.string.title_section1));
    	menuList.add(getString(R.string.title_section2) + " ");
    	menuList.add(getString(R.string.title_section4));
    	menuList.add(getString(R.string.title_section5));
    	menuList.add(getString(R.string.ctc_app_name));
    	menuList.add(getString(R.string.title_section6));
    	menuList.add(getString(R.string.title_section7));
    	menuList.add(getString(R.string.title_section8));
		ListMenuAdapter adapter = new ListMenuAdapter(menuList, this);
		mDrawerList.setAdapter(adapter);
		// Set the list's click listener
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				menuItemClicked(position);
			}
		});

		// Links the action bar home icon to the drawer. Both callbacks are empty, and onPostCreate
		// and onConfigurationChanged keep the toggle icon in sync.
		mDrawerToggle = new ActionBarDrawerToggle(
                this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
            }
        };
        
		// Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
		
		// getMap() can return null, for example when Google Play services are missing. In that
		// case a popup is shown and onCreate returns, so the radar views, sensors and verification
		// below are never set up.
		map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapGoogle_principal)).getMap();
		
		// Check if we were successful in obtaining the map.
		if (map != null) {
		  map.setTrafficEnabled(true);
		  initMap();
		  initView();
		  // If an auto-detected route is running and no OBD route is being received, the stored
		  // auto route is drawn at once instead of waiting for the next broadcast.
		  if (GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving") == false && GlobalData.databaseStorage.getConfigParameter("autorouterunning") == 1) {
			  drawAutoRouteOnMap(null);
		  }
		  // drawRouteOnMap runs its radar logic only while this parameter is 1.
		  GlobalData.databaseStorage.updateConfigParameter("lastobdocnnected", 1);
		} else {
			String msg = getString(R.string.no_map_message);
			showInfoPopup(msg);
			return;
		}
		
		//radar al circulas
		radarAlert = findViewById(R.id.principal_aviso_radar);
 
        mLongAnimationDuration = getResources().getInteger(android.R.integer.config_longAnimTime);
        
        textRadarMsg = (TextView)findViewById(R.id.radar_msg_text);
        imgRadarIcon = (ImageView)findViewById(R.id.radar_icon);
        imgRadarVel = (ImageView)findViewById(R.id.radar_vel_max);
        
        numberOfRadarsActive = 0;
        
        // Three sensors feed onSensorChanged. The orientation sensor gives a heading directly, and
        // each accelerometer or magnetic event recomputes the heading from both readings. The
        // listeners are registered on resume and removed on pause.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticFieldSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        
        //center map listener
        ImageView imgBtnMap = (ImageView)findViewById(R.id.mapa_center_button);
        imgBtnMap.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A coordinate that is exactly 0 counts as empty, so the camera moves only after a
				// route point has been drawn and while an OBD route is live.
				if (lastPositionToCenter.latitude == 0 || lastPositionToCenter.longitude == 0) {//empty route
					Toast.makeText(PrincipalActivity.this,  getString(R.string.no_center_functionality), 
							Toast.LENGTH_LONG).show();
				} else {
					if (GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving")) {
						map.moveCamera(CameraUpdateFactory.newLatLngZoom(lastPositionToCenter, currentZoom));
					} else {
						Toast.makeText(PrincipalActivity.this, getString(R.string.no_center_functionality), 
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});
        
        // One-shot flag: it is cleared before the popup so that the message appears once.
        if (GlobalData.showVerifyMsg) {
        	GlobalData.showVerifyMsg = false;
        	showInfoPopup(getString(R.string.msg_to_user_no_confirmed));
        }
        
        //Check if the user was already verified or not
        if (!LocalStorage.getBoolean("is_user_verify")) {
        	Log.e("user", "user still not verified");
        	//So the user still not verified
        	//Check it with the server
        	
        	String created_at_string = LocalStorage.getString("created_at");
        	
        	if (created_at_string == null) {
        		//Nothings set, then set it right true
        		Log.e("user", "Old user");
        		LocalStorage.setBoolean("is_user_verify", true);
        		return;
        	}
        	
        	Date nowDate = new Date();
        	
    		// Cuts the string at the first dot, removing fractional seconds and anything after
    		// them, so that a value shaped like yyyy-MM-ddTHH:mm:ss.SSSZ fits the pattern below;
    		// if parsing fails, onCreate returns.
    		int indexOfPoint = created_at_string.indexOf(".");
    		String stringToFormat = created_at_string.substring(0, indexOfPoint);
    		
        	SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        	Date created_at;
    		try {
    			created_at = formatDate.parse(stringToFormat);
    		} catch (Exception e1) {
    			return;
    		}
    		
    		//compare dates
    		int daysDiff = Days.daysBetween(new DateTime(created_at), new DateTime(nowDate)).getDays();
    		
    		Log.e("days", "days since reg " + daysDiff);
        	
    		// Logout path: cancels the three alarms created in checkIfAlarmsUp, closes the
    		// Facebook session, clears the login flags and api_key, broadcasts CTCLogout and opens
    		// the login screen.
    		if (daysDiff >= 10) {//logout the user
    			Log.e("user", "droping out the user");
	    		//first remove all alarms
	    		
	    		//1 alarm
	    		AlarmManager alarmMgr = null;
	    	    PendingIntent alarmIntent = null;
	    	    
	    	    alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	    	    Intent reminderIntent = new Intent();
	    	    reminderIntent.setAction("ctc_obd_getlocation");
	    	    // A PendingIntent with the same action and request code 0 matches the one built in
	    	    // checkIfAlarmsUp, so AlarmManager.cancel removes that alarm. Cancelling the
	    	    // PendingIntent as well makes later FLAG_NO_CREATE lookups return null, so
	    	    // checkIfAlarmsUp would create the alarm again.
	    	    alarmIntent = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	    alarmMgr.cancel(alarmIntent);
	    	    alarmIntent.cancel();
	    	    
	    	    //start calculating things when necessary
	    	    AlarmManager alarmMgr1 = null;
	    	    PendingIntent alarmIntent1 = null;
	    	    
	    	    alarmMgr1 = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	    	    Intent reminderIntent1 = new Intent();
	    	    reminderIntent1.setAction("ctc_obd_checkobdavailable");
	    	    alarmIntent1 = PendingIntent.getBroadcast(this, 0, reminderIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
	    	    alarmMgr1.cancel(alarmIntent1);
	    	    alarmIntent1.cancel();
	    	    

	    	    //control track alarmIntent2
	    	    AlarmManager alarmMgr2 = null;
	    	    PendingIntent alarmIntent2 = null;
	    	    
	    	    alarmMgr2 = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
	    	    Intent reminderIntent2 = new Intent();
	    	    reminderIntent2.setAction("ctc_obd_pendingtracks");
	    	    alarmIntent2 = PendingIntent.getBroadcast(this, 0, reminderIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
	    	    alarmMgr2.cancel(alarmIntent2);
	    	    alarmIntent2.cancel();
	    		
	    		//so we logout
	    		Session session = Session.getActiveSession();
	            if (session != null) {
	                session.closeAndClearTokenInformation(); 
	                
	                if (!session.isClosed()) {
	                	Log.d("test", "logging!!!!!!!!!");
	                }
	                
	            } 
	            
	    		//remove user data
	    		LocalStorage.setBoolean("isUserLogged", false);
	    		LocalStorage.setBoolean("isUserLoggedFb", false);
	    		LocalStorage.setLong("FbExpireDate", 0);
	    		
	    		GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 0);
	    		GlobalData.databaseStorage.updateConfigParameter("api_key", "");
	    		
	    		Intent intent4 = new Intent("CTCLogout");
	            LocalBroadcastManager.getInstance(this).sendBroadcast(intent4); 
	            
	    		Intent i = new Intent(this, LoginRegisterActivity.class);
	        	startActivity(i);
	        	finish();
    		} else {
    			// Under 10 days the server is asked; onHttpTaskDataComplete marks the user
    			// verified when confirmed_at is not the text null.
    			getCustomerProfileInformationForVerification();
    		}
        	
        } else {
        	Log.e("user", "user verified");
        }
        
        // Two-letter language code of the device locale, for example es from es_ES.
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        
        //create audio files
        AudioHelper audioMng = new AudioHelper();
        // Only for a supported language whose speed camera audio is not installed yet: the folders
        // are created first, then the download dialog is shown.
        if (audioMng.isSupportedLang(language) && !audioMng.isAudioInstalled(language)) {
        	//create folders structure
        	audioMng.createFoldersStructure(language);
        	//create the dialog
	        DownloadSpeedCameraAudiosDialog downloadSpeedCameraAudiosDialogPopup = new DownloadSpeedCameraAudiosDialog();
	        downloadSpeedCameraAudiosDialogPopup.show(getSupportFragmentManager(), "Download audio file for speed cameras");
        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.principal, menu);
		// Kept for the receivers and handleMenuButtonManual, which change the manual route title.
		this.menu = menu;
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
        }
		
		switch (item.getItemId()) {
        case R.id.action_settings_try_obd:
            Log.e("ActionBar", "Try OBD!");
            FileLog.writeFile("User forced OBD connection");
            // Discovery starts only when Bluetooth is on and not already discovering.
            if (BluetoothAdapter.getDefaultAdapter().isEnabled() && BluetoothAdapter.getDefaultAdapter().isDiscovering() == false) {
            	BluetoothAdapter.getDefaultAdapter().startDiscovery();
            }
            return true;
        case R.id.action_settings_manual_route:
            Log.e("ActionBar", "Manual Route!");
            
            handleMenuButtonManual();
            return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is shown. The title is reset to start and switched to stop while
		// autorouterunning is set, so it follows stored state rather than earlier taps.
		MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
		menuItem.setTitle(getString(R.string.menu_start_manual));
		
		if (GlobalData.databaseStorage.getBooleanConfigParameter("autorouterunning") == true) {
			menuItem.setTitle(getString(R.string.menu_stop_manual));
		}
		
		return true;
	}
	
	/**
	** the logic to deal with radars
	**/
	
	private void executeRadarLogic(Intent intent) {
		
		// The track is chosen by intent action: auto_route_rec uses the auto-detected id prefixed
		// with 0_, so id 12 gives 0_12, and every other caller uses the current track.
		Track currentTrack;
      	if (intent.getAction().equals("auto_route_rec")) {
      		int adRouteId = GlobalData.databaseStorage.getConfigParameter("idautodetected");
      		String routeId = "0_" + adRouteId;
	        currentTrack = GlobalData.databaseStorage.getTrack(routeId);
      	} else {
      		currentTrack = GlobalData.databaseStorage.getCTTrack();
      	}
      	
      	// Radars are handled only for track types 1 and 6; for other types the map and banner are
      	// left as they are.
      	if (currentTrack.getType() == 1 
      		|| currentTrack.getType() == 6) {
      		
      		// Full-size icons mark the nearest radar; half-size copies, scaled to half width and
      		// height without filtering, mark the rest.
      		MarkerOptions markerRadar = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar));
      		MarkerOptions markerMovil = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar_movil));
      		MarkerOptions markerAlcohol = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar_alcohol));
      		MarkerOptions markerNegro = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar_negro));
      		MarkerOptions markerTramo = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar_tramo));
      		MarkerOptions markerSemaforo = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.mapa_radar_semaf));
      		
      		Bitmap b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar);
      		Bitmap fixedHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      		
      		b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar_movil);
      		Bitmap movilHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      		
      		b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar_alcohol);
      		Bitmap alHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      		
      		b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar_negro);
      		Bitmap bpHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      		
      		b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar_tramo);
      		Bitmap tramoHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      		
      		b = BitmapFactory.decodeResource(getResources() , R.drawable.mapa_radar_semaf);
      		Bitmap semHalf = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
      				
      		MarkerOptions markerRadarHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(fixedHalf));
      		MarkerOptions markerMovilHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(movilHalf));
      		MarkerOptions markerNegroHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(bpHalf));
      		MarkerOptions markerTramoHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(tramoHalf));
      		MarkerOptions markerAlcoholHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(alHalf));
      		MarkerOptions markerSemaforoHalf = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(semHalf));
  			
      		//show all radars if we have some near
      		if (intent.hasExtra("listRadars") == false) {//there are no radars near
      			isRadarMsgActive = false;
      			animateFadeOutRadarMsg();
      		} else {
      			ArrayList<Radar> listRadars = intent.getExtras().getParcelableArrayList("listRadars");
      			if (listRadars == null || listRadars.size() == 0) {
          			isRadarMsgActive = false;
          			animateFadeOutRadarMsg();
  			  	} else {//we have some radars near
  			  		//show the normal icon if not the closest one
  			  		if (intent.hasExtra("nearestRadar") == false) {
              			isRadarMsgActive = false;
              			animateFadeOutRadarMsg();
      			  	} else {
      			  		
      			  		Radar nearestRadar = (Radar) intent.getExtras().getParcelable("nearestRadar");
      			  		if (nearestRadar == null) {
      			  			isRadarMsgActive = false;
                			animateFadeOutRadarMsg();
      			  		} else {
      			  			//add the markers
      			            for (Radar r: listRadars) {         
      			                String radarType =  r.getType();

      			                if (radarType.equals("Fijo")) {
      			                	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerRadar.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerRadarHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("Control")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerAlcohol.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerAlcoholHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("BlackPoint")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerNegro.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerNegroHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("Camu")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerMovil.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerMovilHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("Semaforo")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerSemaforo.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerSemaforoHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("TramoF")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerTramo.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerTramoHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            } else if (radarType.equals("TramoI")) {
        			            	if (r.getId() == nearestRadar.getId()) {//nearest one
      			                		map.addMarker(markerTramo.position(new LatLng( r.getLat(), r.getLng())));
      			                	} else {//the rest
      			                		map.addMarker(markerTramoHalf.position(new LatLng( r.getLat(), r.getLng())));
      			                	}
        			            }
      			            }
      			            //end for draw
      			            
      			            if (!isRadarMsgActive && listRadars.size() > 0) {
      			          		textRadarMsg.setText("RADAR " + String.format("%.0f",
  			      		            	nearestRadar.getDistance()).replace(",", ".") + " m");
      			          		
      			          		changeIconAndVelOfRadar(nearestRadar);
      			          		
      			          		animateFadeInRadarMsg();

      			          		isRadarMsgActive = true;

      			            } else if (isRadarMsgActive && listRadars.size() > 0) {
      			                textRadarMsg.setText("RADAR " + String.format("%.0f",
  			      		            	nearestRadar.getDistance()).replace(",", ".") + " m");
      			                
      			                changeIconAndVelOfRadar(nearestRadar);
      			          		
      			            } else {
      			          		isRadarMsgActive = false;
      			          		animateFadeOutRadarMsg();
      			            }
      			  		}
      			  	}
  			  	}
      		}
      		//end draw radars
    	}
	}
	
	/**
	 * Picks the banner icon from the type string; an unknown type keeps the previous icon.
	 */
	private void changeIconAndVelOfRadar(Radar radar) {
		
		//radar type icon
		if (radar.getType().equals("Fijo"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar);
		else if (radar.getType().equals("Control"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_alcohol);
		else if (radar.getType().equals("BlackPoint"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_negro);
		else if (radar.getType().equals("Camu"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_movil);
		else if (radar.getType().equals("Semaforo"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_semaf);
		else if (radar.getType().equals("TramoF"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_tramo);
		else if (radar.getType().equals("TramoI"))
			imgRadarIcon.setImageResource(R.drawable.ic_radar_tramo);
		
		//max speed icon
		if (radar.getSpeed() == 0) {
			imgRadarVel.setVisibility(View.GONE);
		} else {
			imgRadarVel.setVisibility(View.VISIBLE);
			//set icon
			switch(radar.getSpeed()) {
				
				case 30 : imgRadarVel.setImageResource(R.drawable.ic_velmax_30);
							break;
				
				case 40 : imgRadarVel.setImageResource(R.drawable.ic_velmax_40);
							break;
				
				case 50 : imgRadarVel.setImageResource(R.drawable.ic_velmax_50);
							break;
						
				case 60 : imgRadarVel.setImageResource(R.drawable.ic_velmax_60);
							break;
						
				case 70 : imgRadarVel.setImageResource(R.drawable.ic_velmax_70);
							break;
						
				case 80 : imgRadarVel.setImageResource(R.drawable.ic_velmax_80);
							break;
							
				case 90 : imgRadarVel.setImageResource(R.drawable.ic_velmax_90);
							break;
							
				case 100 : imgRadarVel.setImageResource(R.drawable.ic_velmax_100);
							break;
							
				case 110 : imgRadarVel.setImageResource(R.drawable.ic_velmax_110);
							break;
							
				case 120 : imgRadarVel.setImageResource(R.drawable.ic_velmax_120);
							break;
				default : imgRadarVel.setVisibility(View.GONE);
			}
		}
		
	}
	
	private void animateFadeInRadarMsg() {
        // Set the content view to 0% opacity but visible, so that it is visible
        // (but fully transparent) during the animation.
		radarAlert.setAlpha(0f);
		radarAlert.setVisibility(View.VISIBLE);
 
        // Animate the content view to 100% opacity, and clear any animation
        // listener set on the view.
		radarAlert.animate().alpha(1f)
                .setDuration(mLongAnimationDuration)
                .setListener(null);
    }
	
	/**
	 * The banner is set GONE before the alpha animation starts, so it disappears at once. The
	 * alpha ends at 0, and animateFadeInRadarMsg sets it back to 0 before fading in.
	 */
	private void animateFadeOutRadarMsg() {
		radarAlert.setAlpha(1f);
		radarAlert.setVisibility(View.GONE);
 
        // Animate the content view to 0% opacity, and clear any animation
        // listener set on the view.
		radarAlert.animate().alpha(0f)
                .setDuration(mLongAnimationDuration)
                .setListener(null);
    }
	
	
	/**
	 * Creates each of three repeating broadcast alarms only if it does not exist yet.
	 * FLAG_NO_CREATE returns null when no PendingIntent with that action and request code 0
	 * exists, so calling this on every onCreate adds no duplicates. The intervals are 10 s for
	 * location, 40 s for OBD availability and 120 s for pending tracks.
	 */
	private void checkIfAlarmsUp() {
		//0b) check if alarm is already active or not to wake up the service
		boolean alarmUp = (PendingIntent.getBroadcast(this, 0, 
				new Intent("ctc_obd_relaunch"), 
		        PendingIntent.FLAG_NO_CREATE) != null);
		
		//0c) check if we already started the location and obd router
		boolean alarmLocation = (PendingIntent.getBroadcast(this, 0, 
				new Intent("ctc_obd_getlocation"), 
		        PendingIntent.FLAG_NO_CREATE) != null);
		
		if (alarmLocation) {
			Log.d("myTag", " ====================> Alarm is already active");
		} else {//start alarm
			Log.e("Bluetooth", "creating");
    		AlarmManager alarmMgr = null;
    	    PendingIntent alarmIntent = null;
    	    
    	    alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent = new Intent();
    	    reminderIntent.setAction("ctc_obd_getlocation");
    	    alarmIntent = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    // ELAPSED_REALTIME_WAKEUP with a trigger time of 0 is already in the past, so the
    	    // first broadcast goes out right away and each repeat may wake the device.
    	    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0,
    	    		EXECUTE_LOCATION, alarmIntent);
		}
		
		//start calculating things when necessary
		boolean checkObdAvailable = (PendingIntent.getBroadcast(this, 0, 
				new Intent("ctc_obd_checkobdavailable"), 
		        PendingIntent.FLAG_NO_CREATE) != null);
		
		if (!checkObdAvailable) {
			Log.e("Bluetooth", "OBds");
    		AlarmManager alarmMgr = null;
    	    PendingIntent alarmIntent = null;
    	    
    	    alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent = new Intent();
    	    reminderIntent.setAction("ctc_obd_checkobdavailable");
    	    alarmIntent = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0L, 40000L, alarmIntent);
		}
		
		//0d) check if the alarm pendingtracks is already active
		boolean alarmPendingTracks = (PendingIntent.getBroadcast(this, 0, 
				new Intent("ctc_obd_pendingtracks"), 
		        PendingIntent.FLAG_NO_CREATE) != null);
		
		if (alarmPendingTracks) {
			Log.e("myTag", " ====================> Alarm Pending Tracks is already active");
		} else {//we don't have the alarm set, create it
			Log.e("Bluetooth", "alarm creating");
    		AlarmManager alarmMgr = null;
    	    PendingIntent alarmIntent = null;
    	    
    	    alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent = new Intent();
    	    reminderIntent.setAction("ctc_obd_pendingtracks");
    	    alarmIntent = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0L, 
    	    		120000L, alarmIntent);
		}
	}
	
	@Override
	protected void onStart() {
	    super.onStart();
	    // Get an instance of GoogleAnalytics for this app component.
	    GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	protected void onStop() {
	    // Stop the reporting of activity start and stop.
	    GoogleAnalytics.getInstance(this).reportActivityStop(this);
	    super.onStop(); // Always call the superclass method last.
	}
	
	/**
	 * Runs the startup checks in order: tutorial, weekly terms check, Bluetooth hardware, location
	 * providers, Bluetooth enabled. It returns true only when Bluetooth is on and the status icon
	 * is set. Each failed step shows at most one dialog, found by tag so repeated resumes do not
	 * stack them, and returns false.
	 */
	private boolean initBluetooth() {
		//first show main tutorial
		if (LocalStorage.getBoolean("show_tutorial_037") == false) {
			LocalStorage.setBoolean("show_tutorial", true);
			LocalStorage.setBoolean("show_tutorial_037", true);
			startActivity(new Intent(this, TutorialActivity.class));
			return false;
		}
		
		boolean shouldCheck = false;
		
		//check if it was last checked at least a week ago
	    long lastTimeCheck = LocalStorage.getLong("last_time_privacity_checked");
		// In seconds, like the value saved in onHttpTaskDataComplete. A week is 7*24*60*60 =
		// 604800 s, so a check made 8 days ago (691200 s) starts a new one.
		long nowTimeCheck = System.currentTimeMillis() / 1000;

		if ((nowTimeCheck - lastTimeCheck) > (7 * 24 * 60 * 60)) {
			Log.e("app", "Will check");
			shouldCheck = true;
		}
		
		// The terms request runs at most once per activity instance, because
		// needShowTermsAndConditions switches processingTerms; only a failed terms reply resets
		// it. When the chain ends, the HTTP reply calls initBluetooth again to continue.
		if (processingTerms == PROCESSING_TERMS && shouldCheck) {
			needShowTermsAndConditions();
			return false;
		} else {
			removeAllBluetoothIcons();
			
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				if (getSupportFragmentManager().findFragmentByTag("Asking Locations") == null && shouldShowPopups == true) {
					InfoPopupFragment info = new InfoPopupFragment();
					info.setType(InfoPopupFragment.ERRORPOPUP);
		        	info.setPopupText(getString(R.string.error_no_bt_soported));
		        	info.show(getSupportFragmentManager(), "Asking Locations");
		        	getSupportFragmentManager().executePendingTransactions();
				}
				return false;
			} else {
				LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				// GPS and network location must both be enabled; if either one is off, the GPS
				// dialog is offered.
				if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
		        		!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					if (getSupportFragmentManager().findFragmentByTag("Enable GPS Main") == null && shouldShowPopups == true) {
		        		EnableGPSDialogFragment enableGPSDialogFragment = new EnableGPSDialogFragment();
		        		enableGPSDialogFragment.show(getSupportFragmentManager(), "Enable GPS Main");
		        		getSupportFragmentManager().executePendingTransactions();
		        	} 
		        	return false;
		        } else {//gps enabled
		        	//if the bluetooth is not enabled
					if (!mBluetoothAdapter.isEnabled()) {	
						if (getSupportFragmentManager().findFragmentByTag("Bluetooth Fragment Main Thing") == null && shouldShowPopups == true) {
							EnableBluetoothFragment enableBluetoothFragment = new EnableBluetoothFragment();
			        		enableBluetoothFragment.show(getSupportFragmentManager(), "Bluetooth Fragment Main Thing");
			        	}
						return false;
					} else {//bluetooth is up
						GlobalData.databaseStorage.getStringConfigParameter("macaddress");
						GlobalData.databaseStorage.getStringConfigParameter("obdname");
						
						ImageView iv = addNotConnectedBluetoothIcon();
						ImageView iv_on = (ImageView) findViewById(R.id.principal_ic_bt_connection_on);
						
						// While not receiving, the model-specific icon blinks with a 0.7 s fade;
						// once receiving, the steady connected icon replaces it.
						if (!GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving")) {
							Animation animation = new AlphaAnimation(1, 0);
							animation.setDuration(700);
							animation.setInterpolator(new LinearInterpolator());
							animation.setRepeatCount(Animation.INFINITE);
							animation.setRepeatMode(Animation.REVERSE);
							iv.setVisibility(View.VISIBLE);
							iv.startAnimation(animation);
						} else {
							iv.setVisibility(View.GONE);
							iv_on.setVisibility(View.VISIBLE);
							iv.clearAnimation();
						}
						return true;
					}
		        }
			}//end checks
		}//end else not processing terms
	}
	
	/**
	 * Applies the asset font to the counters and wires the on-screen play and stop buttons for a
	 * manual route.
	 */
	private void initView() {
		
		Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Kirvy-Light.otf");

		TextView tvTopTime = (TextView) findViewById(R.id.principal_route_time_up);
		tvTopTime.setTypeface(type);
		
		TextView tvTopKm = (TextView) findViewById(R.id.principal_total_km_up);
		tvTopKm.setTypeface(type);
		
		TextView tvTopSpeed = (TextView) findViewById(R.id.principal_speed_value_top);
		tvTopSpeed.setTypeface(type);
		
		TextView tvRPM = (TextView) findViewById(R.id.principal_rpm_value_top);
		tvRPM.setTypeface(type);
		
		TextView tvDownKm = (TextView) findViewById(R.id.principal_total_km_down);
		tvDownKm.setTypeface(type);
		
		TextView tvDownVm = (TextView) findViewById(R.id.principal_historico_velmedia_down);
		tvDownVm.setTypeface(type);
		
		TextView tvDownFuel = (TextView) findViewById(R.id.principal_historico_velmedia_down);
		tvDownFuel.setTypeface(type);
		
		TextView tvDownBreaks = (TextView) findViewById(R.id.principal_break_value);
		tvDownBreaks.setTypeface(type);
		
		TextView tvDownExcesoVelValue = (TextView) findViewById(R.id.principal_exceso_vel_value);
		tvDownExcesoVelValue.setTypeface(type);
		
		TextView tvDowAccValue = (TextView) findViewById(R.id.principal_acc_value);
		tvDowAccValue.setTypeface(type);
		
		//play and stop buttons
		ImageView iv = (ImageView) findViewById(R.id.btn_play_route);
		// Play hides itself and starts NormalTrackerService; the stop handler below shows it
		// again.
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLog.writeFile("Pulsado play para ruta manual, PILLIN!!");
				
				((ImageView) findViewById(R.id.btn_play_route)).setVisibility(View.GONE);
				Intent intent = new Intent(PrincipalActivity.this, NormalTrackerService.class);
				startService(intent);
			}
		});
		
		ImageView iv1 = (ImageView) findViewById(R.id.btn_stops_controls);
        iv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileLog.writeFile("Pulsado STOP para ruta manual");
				((ImageView) findViewById(R.id.btn_play_route)).setVisibility(View.VISIBLE);
				
				// Sent with Context.sendBroadcast rather than LocalBroadcastManager, the same stop
				// message that handleMenuButtonManual sends. RPM and speed then go back to 0 and
				// the menu title to start.
				Intent intent = new Intent("ctcroute_stop_tracking");
            	sendBroadcast(intent);
            	
            	//hide the values on top again
            	TextView tvManualRPM = (TextView) findViewById(R.id.principal_rpm_value_top);
    	        tvManualRPM.setText("0");

    	        TextView tvManualSpeed = (TextView) findViewById(R.id.principal_speed_value_top);
    	        tvManualSpeed.setText("0");
    	        
    	        MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
    	        menuItem.setTitle(getString(R.string.menu_start_manual));
			}
		});
	}
	
	/**
	 * Turns off the built-in location dot, tilt, rotation, compass and location button; the car
	 * marker and the center button are used instead.
	 */
	private void initMap() {
		map.setMyLocationEnabled(false);
		map.getUiSettings().setTiltGesturesEnabled(false);
		map.getUiSettings().setRotateGesturesEnabled(false);
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		
		try {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			
			// Positions are stored as strings, and the defaults apply when nothing is saved. If
			// the stored pair still equals the defaults, the camera shows a wide zoom-5 view;
			// otherwise it shows zoom 18 on the saved point. A string that is not a number falls
			// into the catch and also gets the wide default view.
			String latString = pref.getString("latitude_pos_map", String.valueOf(40.389639));
			String lngString = pref.getString("longitude_pos_map", String.valueOf(-3.694876));
			
			double lat = Double.parseDouble(latString);
			double lng = Double.parseDouble(lngString);
		
			if (lat == 40.389639 && lng == -3.694876) {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.389639, -3.694876), (float) 5));
			} else {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), (float) 18));
			}
			
		} catch (Exception e) {
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.389639, -3.694876), (float) 5));
		}
	}
		
	/**
	 * Redraws the OBD route from scratch: clears the map, loads the points of the route whose id
	 * is in idroutepoints, draws them as a red 8 px line, adds radars when allowed, puts a
	 * half-size car marker on the last point and centers there. With no points the map stays
	 * cleared and lastPositionToCenter keeps its previous value.
	 */
	private void drawRouteOnMap(Intent intent) {
		
		map.clear();
		
		Log.e("PrincipalActivity","Drawing route with ID:" + GlobalData.databaseStorage.getConfigParameter("idroutepoints"));
		
		ArrayList<RoutePointRealTime> routePointRealTimes = GlobalData.databaseStorage.getRouteById(GlobalData.databaseStorage.getConfigParameter("idroutepoints"));
		ArrayList<LatLng> latlngList = RealTimeRoutesMethods.getCoordinatesFromRoutePoints(routePointRealTimes);
		Log.e("app", "Size of points " + latlngList.size());
		if (latlngList == null || latlngList.size() == 0) return;
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(Color.RED);
		polylineOptions.width(8);
		polylineOptions.addAll(latlngList);
		map.addPolyline(polylineOptions);
		
		// Radar extras exist only in broadcast intents; the resume path passes null and skips
		// them.
		if (GlobalData.databaseStorage.getConfigParameter("lastobdocnnected") == 1 
				&& intent != null) {
			executeRadarLogic(intent);
		}
		
		//set the last position from the last route point
		lastPositionToCenter = latlngList.get(latlngList.size() - 1);
		//marker and car icon
		Bitmap b = BitmapFactory.decodeResource(getResources() , R.drawable.coche_para_mapa);
		
		Bitmap pos = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
		
		MarkerOptions markerPosition = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pos));
		map.addMarker(markerPosition.position(new LatLng( lastPositionToCenter.latitude, lastPositionToCenter.longitude)));
		// While the radar banner is up the zoom is fixed at 14; otherwise the speed-based
		// currentZoom is used.
		if (!isRadarMsgActive)
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size() - 1), (float) currentZoom));
		else
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size() - 1), (float) 14 ));
	}
	
	/**
	 * Draws the auto-detected route and fills the top counters from stored text values. When an
	 * OBD route is being received, the map is cleared and nothing else is drawn.
	 */
	private void drawAutoRouteOnMap(Intent intent) {
		
		try {
		
			map.clear();

			if (GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving")) {
				FileLog.writeFile("Ignore draw since Bluetooth is receiving");
				return;
			}
			
			TextView tv = (TextView) findViewById(R.id.principal_total_km_up);
			tv.setText(GlobalData.databaseStorage.getStringConfigParameter("autovaluekms"));
			
			((TextView) findViewById(R.id.principal_speed_value_top)).setText(
					GlobalData.databaseStorage.getStringConfigParameter("autovaluespd"));
			
			TextView tvRouteTime = (TextView) findViewById(R.id.principal_route_time_up);
			tvRouteTime.setText(GlobalData.databaseStorage.getStringConfigParameter("autovaluetime"));
    		
    		// Alarm counts come only from broadcast extras. A zero count leaves the counter
    		// unchanged, and the red color and icon are set once until clearData resets the
    		// latches.
    		if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("speed_alarm_extra") ) {
    			int spdAlarm = intent.getExtras().getInt("speed_alarm_extra");
    			int accAlarm = intent.getExtras().getInt("acc_alarm_extra");
    			int decAlarm = intent.getExtras().getInt("dec_alarm_extra");
    			
    			if (spdAlarm > 0) {
    				TextView tv1 = (TextView) findViewById(R.id.principal_exceso_vel_value);
    				tv1.setText(spdAlarm + "");
    				
    				if (isSpeedActive == false) {
    					isSpeedActive = true;
    				
    					tv1.setTextColor(getResources().getColor(R.color.color_rojo));
    					ImageView iv = (ImageView)findViewById(R.id.principal_exceso_vel_img);
    					iv.setImageResource(R.drawable.ic_exceso);
    				}
    			}
    			
    			if (accAlarm > 0) {
    				((TextView) findViewById(R.id.principal_acc_value)).setText(accAlarm + "");
    				
    				if (isAccActive == false) {
    					isAccActive = true;
    				
    					((TextView) findViewById(R.id.principal_acc_value)).
    							setTextColor(getResources().getColor(R.color.color_rojo));
    					((ImageView)findViewById(R.id.principal_acc_img)).setImageResource(
    							R.drawable.ic_accelerations);
    				}
    			}
    			
    			if (decAlarm > 0) {
    				((TextView) findViewById(R.id.principal_break_value)).setText(decAlarm+ "");
    				
    				if (isBreakActive == false) {
    					isBreakActive = true;
    				
    					((TextView) findViewById(R.id.principal_break_value)).
    						setTextColor(getResources().getColor(R.color.color_rojo));
    					((ImageView)findViewById(R.id.principal_break_img)).setImageResource(R.drawable.ic_deccelerations);
    				}
    			}
    		}
    		//end painting infoRoute
    		
    		currentZoom = 0;
    		// autovaluespd is stored as locale-formatted text, so it is parsed with the default
    		// locale: 85,5 in a Spanish locale gives 85.5 and zoom 15. Text that cannot be parsed
    		// throws ParseException, which skips the rest of the drawing and is only logged.
    		String autoValueSpeed = GlobalData.databaseStorage.getStringConfigParameter("autovaluespd");
    		NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
			float speed = numberFormat.parse(autoValueSpeed).floatValue();
			
			// Zoom bands: below 60 gives 16, 60 to 100 inclusive gives 15, above 100 gives 13; so
			// 45 gives 16, 100 gives 15 and 101 gives 13.
			if (speed < 60) {
				currentZoom = 16;
			}
			
			if (60 <= speed && speed <= 100) {
				currentZoom = 15;
			}
			
			if (100 < speed) {
				currentZoom = 13;
			}
			
			int adRouteId = GlobalData.databaseStorage.getConfigParameter("idautodetected");
			// Auto routes are stored under auto_ plus the id, for example auto_12.
			String autoRouteId = "auto_" + adRouteId;
			
			Log.d("PrincipalActivity","Drawing route with ID:" + autoRouteId);
			
			ArrayList<LatLng> latlngList = GlobalData.databaseStorage.getAutoRouteById(autoRouteId);
			if (latlngList == null || latlngList.size() == 0) return;
			PolylineOptions polylineOptions = new PolylineOptions();
			polylineOptions.color(getResources().getColor(R.color.autodetected_color));
			polylineOptions.width(8);
			polylineOptions.addAll(latlngList);
			map.addPolyline(polylineOptions);
			
			//draw radars
			if (intent != null)
				executeRadarLogic(intent);
			
			lastPositionToCenter = latlngList.get(latlngList.size() - 1);
			Bitmap b = BitmapFactory.decodeResource(getResources() , R.drawable.coche_para_mapa);
			Bitmap pos = Bitmap.createScaledBitmap( b, b.getWidth() / 2, b.getHeight() / 2, false);
			MarkerOptions markerPosition = new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(pos));
			map.addMarker(markerPosition.position(new LatLng( lastPositionToCenter.latitude, lastPositionToCenter.longitude)));
			if (!isRadarMsgActive)
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size() - 1), (float) currentZoom));
			else {
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlngList.get(latlngList.size() - 1), 14));
			}
		} catch(ParseException e) {
			Log.e("obd_app", e.getMessage());
		}
	}
	
	/**
	 * Returns the screen to its idle state: empty map, no radars, hidden banner, zeroed counters
	 * in grey with the ok icons, the good score icon, and alarm latches reset so the next alarm
	 * colors its counter again.
	 */
	private void clearData() {
		GlobalData.printConsole("Clearing data...");
		FileLog.writeFile("Reset PRINCIPAL VIEW");
		map.clear();
		hashMapRadars.clear();
		isRadarMsgActive = false;
		animateFadeOutRadarMsg();
		
		//values reset
		((TextView) findViewById(R.id.principal_route_time_up)).setText("00:00");
		((TextView) findViewById(R.id.principal_total_km_up)).setText("0");
		((TextView) findViewById(R.id.principal_total_km_down)).setText("0");
		((TextView) findViewById(R.id.principal_rpm_value_top)).setText("0");
		((TextView) findViewById(R.id.principal_speed_value_top)).setText("0");
		((TextView) findViewById(R.id.principal_historico_velmedia_down)).setText("0");
		TextView tv = (TextView) findViewById(R.id.principal_exceso_vel_value);
		tv.setText("0");
		tv.setTextColor(getResources().getColor(R.color.color_gris));
		((ImageView) findViewById(R.id.principal_exceso_vel_img)).setImageResource(R.drawable.ic_exceso_ok);
		((TextView) findViewById(R.id.principal_acc_value)).setText("0");
		((TextView) findViewById(R.id.principal_acc_value)).setTextColor(getResources().getColor(R.color.color_gris));
		((ImageView) findViewById(R.id.principal_acc_img)).setImageResource(R.drawable.ic_accelerations_ok);
		((TextView) findViewById(R.id.principal_break_value)).setText("0");
		((TextView) findViewById(R.id.principal_break_value)).setTextColor(getResources().getColor(R.color.color_gris));
		((ImageView) findViewById(R.id.principal_break_img)).setImageResource(R.drawable.ic_deccelerations_ok);
		
		((ImageView) findViewById(R.id.principal_ic_score_top)).setImageResource(R.drawable.ic_level_good);
		
		isSpeedActive = false;
		isAccActive = false;
		isBreakActive = false;
	}
	
	@Override
	protected void onResumeFragments() {
		// Runs after fragments are resumed, so the dialog fragments shown below are added once
		// fragment state is in place.
		super.onResumeFragments();
		// Without a map onCreate stopped after its popup, and nothing below is set up.
		if (map == null) return;
		
		// With no OBD route, the screen is cleared and the auto-detect service is started;
		// starting a service that is already running only delivers another start command.
		if (GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving") == false) {
			FileLog.writeFile("Service starting as there is no OBD route");
			
			//just in case clear the screen
			clearData();
			
			Intent intent = new Intent(this, NewAutoDetectedTrackerService.class);
			startService(intent);
		} else {
			FileLog.writeFile("Service not starting since there is a OBD route going");
		}
		
		
		if (GlobalData.databaseStorage.getConfigParameter("autorouterunning") == 1) {//WE are inside a auto route
			//check how long ago the last update was made
			long timeLastUpdate = Utils.
					getSharedPreferenceParamLong(this, "last_update_on_autodetected");
			
			// Stale-route check in seconds. The stored time is in ms and is divided by 1000 with
			// integer division, so now = 10000 s and a last update of 9100000 ms give 10000 - 9100
			// = 900, which is at least 800, and the route is stopped and auto_clear_main_window is
			// broadcast.
			double timeNow = System.currentTimeMillis() / 1000;
			
			//if it has been 800 seconds or more we must stop the route and deal with that
			if (timeNow - (double) (timeLastUpdate / 1000) >= 800) {
				//stop route automatically
				GlobalData.databaseStorage.updateConfigParameter("autorouterunning", 0);
				//clean main window
				Intent intent = new Intent("auto_clear_main_window");
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				
				FileLog.writeFile("Stopped routed automatically in Principla");
				
				Log.e("app", "+++++++++++++++++++++++++++++++++++++++++++++");
				Log.e("app", "+++++++++Stopped route automatiicaly");
				Log.e("app", "+++++++++++++++++++++++++++++++++++++++++++++");
			}
		}
		
		// A logged-out user is sent to login. Otherwise sensors, checks and receivers are set up.
		// onPause undoes all of this except the logout, stop-route and put-back receivers, which
		// stay until onDestroy.
		if (GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged") == false) {
			LogOutUser.removeServices(this);
			LogOutUser.goToLoginActivity(this);
		} else {//user is logged
			
			sensorManager.registerListener(this,accelerometerSensor,SensorManager.SENSOR_DELAY_NORMAL);
		    sensorManager.registerListener(this,magneticFieldSensor,SensorManager.SENSOR_DELAY_NORMAL);
		    sensorManager.registerListener(this,orientationSensor,SensorManager.SENSOR_DELAY_NORMAL);
		    
			// Popups are allowed again for the initBluetooth call made on resume.
			shouldShowPopups = true;
			initBluetooth();
			//check if phone is charging
			checkIfBatteryCharging();
			
			LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
			  new IntentFilter("GPSTracker-intent")
			);
			LocalBroadcastManager.getInstance(this).registerReceiver(
				bluetoothServiceReceiver, new IntentFilter("ctc_bluetoothservice_broadcast"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					logoutReceiver, new IntentFilter("CTCLogout"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					stopRouteReceiver, new IntentFilter("stop_route_recv"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					putBackControllers, new IntentFilter("put_back_controllers"));

			LocalBroadcastManager.getInstance(this).registerReceiver(
					batteryReceiver, new IntentFilter("CTCBattery"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					autoRouteReceiver, new IntentFilter("auto_route_rec"));
			
			LocalBroadcastManager.getInstance(this).registerReceiver(
					autoClearReceiver, new IntentFilter("auto_clear_main_window"));
			
			// Draws whichever route matches stored state, without radar data because no intent is
			// passed.
			if (GlobalData.databaseStorage.getBooleanConfigParameter("showautodetected") &&
					GlobalData.databaseStorage.getConfigParameter("autorouterunning") == 1) {
				drawAutoRouteOnMap(null);
			} else {
				drawRouteOnMap(null);
			}
			
			stopRouteTask = false;
			
			//check if we are running a route
			if (GlobalData.isBluetoothConnecting) {
				if (!connectingShowing) {
					cbf.show(getSupportFragmentManager(), "connecting fragment");
					getSupportFragmentManager().executePendingTransactions();
					connectingShowing = true;
				}
			} else {
				cbf.myDismiss();
				connectingShowing = false;
			}
			
			//check if the savingdata dialog should be visible
			if (GlobalData.databaseStorage.getBooleanConfigParameter("issavingdata")) {
				if (getSupportFragmentManager().findFragmentByTag("savingroute") == null &&
					(infoFragment == null || !infoFragment.isAdded())) {
					infoFragment = new SavingDataFragment();
					infoFragment.setPopupText(getString(R.string.saving_data_text));
					infoFragment.show(getSupportFragmentManager(), "savingroute");
					getSupportFragmentManager().executePendingTransactions();
					savingShowing = true;
				}
			} else {
				infoFragment.myDismiss();
				savingShowing = false;
			}
			//check if obd generic runs after been destroyed
			startRouteIfNecesitary();
			
			// Restarts the counter loop that onPause stopped. The loop returns at once unless an
			// OBD route is being received.
			if (GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving") == true 
					|| GlobalData.databaseStorage.getBooleanConfigParameter("autorouterunning") == true) {
				startRoute();
			}
		}
	}
	
	@Override
	protected void onPause() {
		// Five receivers are dropped while paused, so route and battery updates are missed until
		// the next resume, which redraws from storage.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bluetoothServiceReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(batteryReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(autoRouteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(autoClearReceiver);
		
		// checkIfBatteryCharging sets the keep-screen-on flag again on resume when the phone is
		// charging.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Stops the counter loop both through the flag and by removing any queued run.
		stopRouteTask = true;
		infoRouteHandler.removeCallbacksAndMessages(null);
		if (sensorManager != null) sensorManager.unregisterListener(this);
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(stopRouteReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(putBackControllers);
		
		// Power state goes back to 0 because batteryReceiver is no longer registered to update it.
		GlobalData.databaseStorage.updateConfigParameter("ispowerconnected", 0);
		super.onDestroy();
	}
	
	/**
	 * Overridden without calling super, so nothing is written to outState; onResumeFragments
	 * rebuilds the dialogs and map from stored config.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	

	/**
	 * Posts the counter loop with no delay, so its first run happens on a later main-loop pass
	 * rather than inside the caller.
	 */
	private void startRoute() {
		infoRouteHandler.postDelayed(infoThread, 0);	
	}
	
	@Override
	public void questionClickAcept(QuestionFragment qf) {
		if (qf.getType().equals(QUESTION_TYPE_OBDLINK)) {
			startActivity(new Intent(this, BluetoothTest.class));
		} else if (qf.getType().equals(QUESTION_TYPE_RESET)) {
			Intent intent = new Intent("ctcroute_reset_obd");
			sendBroadcast(intent);
		}
	}

	@Override
	public void questionClickCancel(QuestionFragment qf) {
		
	}
	
	@Override
	public void checkBoxAccepted(TermsAndConditionsFragment tcf) {
		// When checked, sends a put to the accept endpoint with a new security token and the
		// api_key; the reply arrives as ACCEPTED_TERMS_AND_CONDITIONS_REQUEST and resumes
		// initBluetooth. Without a token nothing is sent.
		if (tcf.isChecked()) {
			List<NameValuePair> url = new LinkedList<NameValuePair>();
			url.add(new BasicNameValuePair("url", "https://service.example/api/customers/accept_terms"));
			
			String token = CTCSecurity.generateToken();
			if (token == null) {
				Log.d("app", "Error al crear el token de seguridad");
				return;
			}
			
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("sec", token));
			params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));
			
			requestType = ACCEPTED_TERMS_AND_CONDITIONS_REQUEST;
			HttpTermsAndConditions httpTermsAndConditions = new HttpTermsAndConditions(this, "put");
			httpTermsAndConditions.setContext(this);
			httpTermsAndConditions.execute(url, params);
		} else {
			// When declined, the three repeating alarms are cancelled as in the expiry logout,
			// then the activity finishes and the process exits.
			Log.d("bluetooth", "deleting");
			AlarmManager alarmMgr = null;
    	    PendingIntent alarmIntent = null;
    	    
    	    alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent = new Intent();
    	    reminderIntent.setAction("ctc_obd_getlocation");
    	    alarmIntent = PendingIntent.getBroadcast(this, 0, reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmMgr.cancel(alarmIntent);
    	    alarmIntent.cancel();
    	    
    	    //start calculating things when necessary
    	    AlarmManager alarmMgr1 = null;
    	    PendingIntent alarmIntent1 = null;
    	    
    	    alarmMgr1 = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent1 = new Intent();
    	    reminderIntent1.setAction("ctc_obd_checkobdavailable");
    	    alarmIntent1 = PendingIntent.getBroadcast(this, 0, reminderIntent1, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmMgr1.cancel(alarmIntent1);
    	    alarmIntent1.cancel();

    	    //control track alarmIntent2
    	    AlarmManager alarmMgr2 = null;
    	    PendingIntent alarmIntent2 = null;
    	    
    	    alarmMgr2 = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
    	    Intent reminderIntent2 = new Intent();
    	    reminderIntent2.setAction("ctc_obd_pendingtracks");
    	    alarmIntent2 = PendingIntent.getBroadcast(this, 0, reminderIntent2, PendingIntent.FLAG_UPDATE_CURRENT);
    	    alarmMgr2.cancel(alarmIntent2);
    	    alarmIntent2.cancel();
    	    
			finish();
			System.exit(0);
		}
	}
	
	//handler logic
	private Handler mHandler;

	@Override
	public void onSensorChanged(SensorEvent event) {
		// If the sensor data is unreliable return
        if (event.accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
        	return;
        }
         
        // Gets the value of the sensor that has been changed
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
            gravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) 
            geomag = event.values.clone();

        // The orientation sensor reports the heading in degrees directly, so it overwrites azimuth
        // and skips the matrix path.
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            azimuth = (double) event.values[0]; // 0 degree -> looking towards North    
            return;
        }
        
        // Check that we received the proper data from the sensor
        if(gravity != null && geomag != null) {
            // getRotationMatrix returns false when no valid matrix can be computed, for example in
            // free fall, and azimuth then keeps its last value.
            boolean success = SensorManager.getRotationMatrix(inR, I, gravity, geomag);
            if(success) {
                // getOrientation gives azimuth in radians within [-π, π], so -1.5708 becomes -90
                // degrees, which is West.
                SensorManager.getOrientation(inR, orientVals);
                // get the angle between the magnetic north direction
                // and the y-axis, around the z-axis (0 to 359) 0=North,
                // 90=East, 180=South, 270=West
                azimuth = Math.toDegrees(orientVals[0]);
            }
        }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		
	}
	
	/**
	 * Formats the time elapsed since the current track started as HH:MM, dropping seconds. For
	 * example, 3725000 ms gives 1 hour with 125000 ms left, which is 2 minutes, shown as 01:02;
	 * 100 hours or more show three digits.
	 */
	private void updateTime() {
		Date now = new Date();
		Track currentTrack = GlobalData.databaseStorage.getCTTrack();
		long diff = now.getTime() - currentTrack.getInitDate().getTime();
		// Zero elapsed time leaves the previous text in place.
		if (diff == 0) return;
		 
		long hours = diff / (60 * 60 * 1000);
		if (hours != 0) diff = diff % (60 * 60 * 1000);
		long minutes = diff / (60 * 1000);
		
		String msg = "";
		
		if (hours < 10)
			msg += "0" + hours;
		else
			msg += hours;
		
		msg += ":";
			
		if (minutes < 10)
			msg += "0" + minutes;
		else
			msg += minutes;
		
		TextView tvRouteTime = (TextView) findViewById(R.id.principal_route_time_up);
		tvRouteTime.setText(msg);
	}
	
	/**
	 * Self-repeating runnable. While an OBD route is being received and stopRouteTask is false, it
	 * updates the time and counters, then reposts itself 3 s later on infoRouteHandler. In any
	 * other state the chain ends until startRoute posts it again.
	 */
	private class DrawInfoRouteTask implements Runnable {
		
		@Override
		public void run() {
			if (!(GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving")) || stopRouteTask) {
				FileLog.writeFile("Finished painting main route");
				Log.e("FINISH", "FINISHHEEEED");
				//finished painting info task
				return;
			}
			
			updateTime();
			paintInfoRoute();
			//repeat the call
			infoRouteHandler.postDelayed(infoThread, 3000);
		}
	}
	
	private void paintInfoRoute() {
		
		boolean isGeneralObd = GlobalData.databaseStorage.getBooleanConfigParameter("isgeneralobd");
		
		Track currentTrack = GlobalData.databaseStorage.getCTTrack();
		
		// For a non-generic OBD the server km is shown as is; for a generic one, a null km string
		// means no OBD signal yet and shows 0.
		if (!isGeneralObd) {
			TextView tv = (TextView) findViewById(R.id.principal_total_km_up);
			tv.setText("" + currentTrack.getKmServer());
			
			TextView tvDown = (TextView) findViewById(R.id.principal_total_km_down);
			tvDown.setText("" + currentTrack.getKmServer());
	
		} else {
			if (currentTrack.getStringKm() == null) {//no obd signal
				((TextView) findViewById(R.id.principal_total_km_up)).setText("0");
				((TextView) findViewById(R.id.principal_total_km_down)).setText("0");
			} else {
				TextView tv = (TextView) findViewById(R.id.principal_total_km_up);
				tv.setText(currentTrack.getKmServer());
				
				TextView tvDown = (TextView) findViewById(R.id.principal_total_km_down);
				tvDown.setText(currentTrack.getKmServer() + "");
			}
		}
		
		// A negative RPM marks missing OBD data.
		if (currentTrack.getRPM() < 0) {//we are not getting obd signal
			((TextView) findViewById(R.id.principal_rpm_value_top)).setText("0");
		} else {
			((TextView) findViewById(R.id.principal_rpm_value_top)).setText(
					"" + currentTrack.getRPM());
		}
		
		((TextView) findViewById(R.id.principal_speed_value_top)).setText(
				"" + currentTrack.getSpeedServer());
		
		// Same zoom bands as drawAutoRouteOnMap, based on the server speed: below 60 gives 16, 60
		// to 100 gives 15, above 100 gives 13.
		currentZoom = 0;
		if (currentTrack.getSpeedServer() < 60) {
			currentZoom = 16;
		}
		
		if (60 <= currentTrack.getSpeedServer() && currentTrack.getSpeedServer() <= 100) {
			currentZoom = 15;
		}
		
		if (100 < currentTrack.getSpeedServer()) {
			currentZoom = 13;
		}
		
		TextView tv = (TextView) findViewById(R.id.principal_historico_velmedia_down);
		// getSpeed fills the lower average-speed field, while getSpeedServer fills the top speed
		// field above.
		tv.setText("" + currentTrack.getSpeed());
		
		//Set infromation once it's relevant
		int num = currentTrack.getNumSpeedalarms();
		if (num > 0) {
			TextView tv1 = (TextView) findViewById(R.id.principal_exceso_vel_value);
			tv1.setText("" + num);
			
			if (isSpeedActive == false) {
				isSpeedActive = true;
			
				tv1.setTextColor(getResources().getColor(R.color.color_rojo));
				ImageView iv = (ImageView)findViewById(R.id.principal_exceso_vel_img);
				iv.setImageResource(R.drawable.ic_exceso);
			}
		}
		
		num = currentTrack.getNumAccelerations();
		if (num > 0) {
			((TextView) findViewById(R.id.principal_acc_value)).setText("" + num);
			
			if (isAccActive == false) {
				isAccActive = true;
			
				((TextView) findViewById(R.id.principal_acc_value)).
						setTextColor(getResources().getColor(R.color.color_rojo));
				((ImageView)findViewById(R.id.principal_acc_img)).setImageResource(
						R.drawable.ic_accelerations);
			}
		}
			
		num = currentTrack.getNumBreaks();
		if (num > 0) {
			((TextView) findViewById(R.id.principal_break_value)).setText("" + num);
			
			if (isBreakActive == false) {
				isBreakActive = true;
			
				((TextView) findViewById(R.id.principal_break_value)).
					setTextColor(getResources().getColor(R.color.color_rojo));
				((ImageView)findViewById(R.id.principal_break_img)).setImageResource(R.drawable.ic_deccelerations);
			}
		}
			
		// A score below 3 keeps the current icon (good after clearData), 3 to 6 shows medium and
		// above 6 shows bad; for example, 7 shows bad.
		num = currentTrack.getScore();
		if (num >= 3 && num <= 6)
			((ImageView) findViewById(R.id.principal_ic_score_top)).setImageResource(R.drawable.ic_level_medium);
		else if (num > 6)
			((ImageView) findViewById(R.id.principal_ic_score_top)).setImageResource(R.drawable.ic_level_bad);
	}
	
	private void menuItemClicked(int position) {
		switch (position) {
    		case 0 : startActivity(new Intent(this, ListRoutesActivity.class));
    				 break;
    		case 1 : startActivity(new Intent(this, DondeAparcadoActivity.class));
		 			 break;
    		case 2 : ContactosFragment contactosFragment = new ContactosFragment();
	 				contactosFragment.show(getSupportFragmentManager(), "Contactos");
	 				getSupportFragmentManager().executePendingTransactions();
    				 break;
    		case 3 : startActivity(new Intent(this, MisDatosActivity.class));
					 break;
    		case 4 : //open the companion app, or its store page if not installed
					 String appPackageName = "com.bralelix.app";
					 Log.d("package", isPackageInstalled(appPackageName, this) + " <<== package installed");
					 if (isPackageInstalled(appPackageName, this)) {
						 Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
						 startActivity(LaunchIntent);
					 } else {
						// Tries the store app first; if no activity handles market: links, it
						// opens the store web page instead.
						try {
						    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
						    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					 }
					 break;
    		case 5 : startActivity(new Intent(this, ListAchievementsActivity.class));
    				 break;
    		case 6 : startActivity(new Intent(this, ListNoficiationsActivity.class));
    				 break;
    		case 7 : startActivity(new Intent(this, TutorialActivity.class));
    				 break;
        }
	}
	
	/**
	 * The package counts as installed when getPackageInfo succeeds and as missing when it throws
	 * NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		    PackageManager pm = context.getPackageManager();
		    try {
		        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		        return true;
		    } catch (PackageManager.NameNotFoundException e) {
		        return false;
		    }
	}
	
	@Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Reads the last fix of every enabled provider and keeps the one with the smallest accuracy
	 * radius, so a 5 m GPS fix beats a 30 m network fix. It returns null when no provider has a
	 * fix.
	 */
	private Location getLastKnownLocation() {
		LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	    List<String> providers = mLocationManager.getProviders(true);
	    Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = mLocationManager.getLastKnownLocation(provider);
	        if (l == null) {
	            continue;
	        }
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	            // keep the most accurate location
	            bestLocation = l;
	        }
	    }
	    return bestLocation;
    }
	
	/**
	 * ACTION_BATTERY_CHANGED is sticky, so registerReceiver with a null receiver just returns the
	 * last battery intent. Charging or full keeps the screen on; otherwise the flag is left as it
	 * is, and a null intent is caught and ignored.
	 */
	private void checkIfBatteryCharging() {
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent intent = registerReceiver(null, ifilter);
		//keep the screen on while charging or full
		try {
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
			boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			if (isCharging) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} else {
				return;
			}
		} catch (NullPointerException e) {
			return;
		}
	}
	
	private void showInfoPopup(String msg) {
		infoPopup.setPopupText(msg);
		infoPopup.show(getSupportFragmentManager(), "Info Popup");
		getSupportFragmentManager().executePendingTransactions();
	}
	
	/**
	 * Broadcasts ctcroute_start_tracking only when no OBD route, connection attempt or auto route
	 * is active, auto-detection display is enabled, GPS is on and threadrunning is 1.
	 */
	private void startRouteIfNecesitary() {
		//if we are not receiving bt and bt is not connecting and we are not running a auto route
		if (!GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothreceiving") &&
			!GlobalData.databaseStorage.getBooleanConfigParameter("isbluetoothdoingconnection") && 
			!GlobalData.databaseStorage.getBooleanConfigParameter("autorouterunning")) {
			//check if we have gps and gps informations
			LocationManager locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        	if (GlobalData.databaseStorage.getBooleanConfigParameter("showautodetected") && 
        		locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
        		GlobalData.databaseStorage.getConfigParameter("threadrunning") == 1) {
        		Intent intent = new Intent("ctcroute_start_tracking");
            	sendBroadcast(intent);
            }
		}
	}
	
	@SuppressWarnings("unused")
	private void testDB() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		ArrayList<ListEventInfo> fullList = GlobalData.databaseStorage.getFullDataEventinfo();
		for (ListEventInfo lei: fullList) {
			Log.e("app", "==> " + lei.getDate());
			
			for (EventInfo ei : lei.getListEvents()) {
				Log.e("app", "=> " + ei.getEvent() + " @ " + ei.getDate());
			}
		}
	}
	
	/**
	 * First step of the terms check: marks terms as processed, then requests the latest terms
	 * version, whose reply continues in onHttpTaskDataComplete as TERMS_AND_CONDITIONS_REQUEST. If
	 * no token can be made, it returns with processingTerms already switched, so initBluetooth
	 * does not retry for this activity.
	 */
	private void needShowTermsAndConditions() {
		//not processing terms anymore
		processingTerms = PROCESSED_TERMS;
		
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		url.add(new BasicNameValuePair("url", "https://service.example/api/terms_versions/last"));
		
		String token = CTCSecurity.generateToken();
		if (token == null) {
			Log.d("app", "Error al crear el token de seguridad");
			return;
		}
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("sec", token));
		
		requestType = TERMS_AND_CONDITIONS_REQUEST;
		HttpTermsAndConditions httpTermsAndConditions = new HttpTermsAndConditions(this, "get");
		httpTermsAndConditions.execute(url, params);
	}
	
	/**
	 * Second step of the terms check: fetches the customer profile to compare the accepted terms
	 * version. Here a null token is only logged, and the request is still sent.
	 */
	private void getCustomerProfileInformation() {
		
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		url.add(new BasicNameValuePair("url", "https://service.example/api/customer_profile"));
		
		String token = CTCSecurity.generateToken();
		if (token == null) {
			Log.d("app", "Error al crear el token de seguridad");
		}
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("sec", token));
		params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));
		
		requestType = CUSTOMER_PROFILE_REQUEST;
		HttpCustomerProfile httpCustomerProfile = new HttpCustomerProfile(this, "get");
		httpCustomerProfile.setContext(this);
		httpCustomerProfile.execute(url, params);
	}
	
	/**
	 * Same profile request, but tagged VERIFICATION_PROFILE_REQUEST so that the reply only updates
	 * the verified flag.
	 */
	private void getCustomerProfileInformationForVerification() {
		
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		url.add(new BasicNameValuePair("url", "https://service.example/api/customer_profile"));
		
		String token = CTCSecurity.generateToken();
		if (token == null) {
			Log.d("app", "Error al crear el token de seguridad");
		}
		
		List<NameValuePair> params = new LinkedList<NameValuePair>();

		params.add(new BasicNameValuePair("sec", token));
		params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));
		
		requestType = VERIFICATION_PROFILE_REQUEST;
		HttpCustomerProfile httpCustomerProfile = new HttpCustomerProfile(this, "get");
		httpCustomerProfile.setContext(this);
		httpCustomerProfile.execute(url, params);
	}
	
	@Override
	public void onHttpTaskDataComplete(HttpTask task, String message) {
		
		// confirmed_at holds the text null while the account is unconfirmed; any other value marks
		// the user as verified in LocalStorage.
		if (requestType == VERIFICATION_PROFILE_REQUEST) {
			CustomerProfile cp = ((HttpCustomerProfile)task).getCustomerProfile();
			if (!cp.getConfirmed_at().equals("null")) {
				Log.e("User", "User verfied");
				LocalStorage.setBoolean("is_user_verify", true);
			} else {
				//Not verified yet.
				Log.e("User", "User not verified yet");
			}
		}
		
		// Latest-terms reply: on success the id and text are kept and the profile is requested
		// next; on failure the check is reset and initBluetooth runs again without popups.
		if (requestType == TERMS_AND_CONDITIONS_REQUEST) {
			if (task instanceof HttpTermsAndConditions) {
				if ((((HttpTermsAndConditions)task).getTermsAndConditions()) != null) {
					lastVersionId = ((HttpTermsAndConditions)task).getTermsAndConditions().getId();
					termsContent = ((HttpTermsAndConditions)task).getTermsAndConditions().getDescription();

					//ask customer profile terms && conditions
					requestType = CUSTOMER_PROFILE_REQUEST;
					getCustomerProfileInformation();
				} else {
					//clear terms variables
					processingTerms = PROCESSING_TERMS;
					shouldShowPopups = false;
					//check again with the error
					initBluetooth();
				}
			}
			
			if (task instanceof HttpCustomerProfile) {
				CustomerProfile cp = ((HttpCustomerProfile)task).getCustomerProfile();
				if (!cp.getConfirmed_at().equals("null")) {
					Log.e("User", "User verfied");
					LocalStorage.setBoolean("is_user_verify", true);
				} else {
					//Not verified yet.
					Log.e("User", "User not verified yet");
				}
			}
		} else if (requestType == CUSTOMER_PROFILE_REQUEST) {
			if (task instanceof HttpCustomerProfile) {
				//user is verified
				CustomerProfile cp = ((HttpCustomerProfile)task).getCustomerProfile();
				if (!cp.getConfirmed_at().equals("null")) {
					Log.e("User", "User verfied");
					LocalStorage.setBoolean("is_user_verify", true);
				} else {
					//Not verified yet.
					Log.e("User", "User not verified yet");
				}
				//see if terms have changed
				lastAcceptedVersionId = ((HttpCustomerProfile)task).getCustomerProfile().getTermsVersionId();
				// With latest version 5 and accepted version 4, the terms dialog is shown. With 4
				// and 4, the check time is saved, so the next check waits a week, and the
				// Bluetooth checks continue.
				if (lastVersionId > lastAcceptedVersionId) {
					//show policies and conditions fragment
					tc = new TermsAndConditionsFragment();
					tc.setTermsAndConditionsContent(termsContent);
					tc.setListener(this);
					// The tag lookup keeps a second terms dialog from opening while one is already
					// up.
					if (getSupportFragmentManager().findFragmentByTag("Terms and conds fragment") == null 
							&& tc.isAdded() == false) {
						tc.show(getSupportFragmentManager(), "Terms and conds fragment");
						getSupportFragmentManager().executePendingTransactions();
					}
					
				} else {//terms have not been updated
					if (!repeatTermsAcceptance) {
						Log.e("app", "saved last time check");
						long lastTimeCheck = System.currentTimeMillis() / 1000;
						LocalStorage.setLong("last_time_privacity_checked", lastTimeCheck);
						//continue with bluetooth start flow again
						shouldShowPopups = false;
						initBluetooth();
					} else {
						repeatTermsAcceptance = true;
						finish();
						System.exit(0);
					}
				}
			}
		} else if (requestType == ACCEPTED_TERMS_AND_CONDITIONS_REQUEST) {
			// Acceptance sent: the Bluetooth checks continue without popups, and because
			// processingTerms is already PROCESSED_TERMS the terms step is skipped.
			shouldShowPopups = false;
			initBluetooth();
		}
	}
	
	@Override
	public void onHttpTaskDataError(HttpTask task, String message) {
		// Only a wrong-credentials message, in English or Spanish, logs the user out; any other
		// error is ignored.
		if ((message != null) && 
				(message.equals("The email or the password are not correct") || message.equals("El email o la contrase\u00f1a introducida no son correctos"))) {
			LogOutUser.removeServices(this);
			LogOutUser.goToLoginActivity(this);
		} 
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key is consumed so it does nothing here.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	//bluetooth icons
	private void removeNotConnectedBluetooths() {
		// Hides all four disconnected icons, and clearAnimation stops any blink started by
		// initBluetooth or putBackControllers.
		ImageView iv = (ImageView) findViewById(R.id.principal_ic_bt_connection);
		iv.setVisibility(View.GONE);
		iv.clearAnimation();
		//sinocastel
		ImageView iv1 = (ImageView) findViewById(R.id.principal_ic_bt_connection_sinocastel);
		iv1.setVisibility(View.GONE);
		iv1.clearAnimation();
		//vgate
		ImageView iv2 = (ImageView) findViewById(R.id.principal_ic_bt_connection_vgate);
		iv2.setVisibility(View.GONE);
		iv2.clearAnimation();
		//xtool
		ImageView iv3 = (ImageView) findViewById(R.id.principal_ic_bt_connection_xtool);
		iv3.setVisibility(View.GONE);
		iv3.clearAnimation();
	}
	
	private void removeAllBluetoothIcons() {
		removeNotConnectedBluetooths();
		ImageView iv = (ImageView) findViewById(R.id.principal_ic_bt_connection_on);
		iv.setVisibility(View.GONE);
	}
	
	private ImageView addNotConnectedBluetoothIcon() {
		
		ImageView iv;
		ImageView iv1 = (ImageView) findViewById(R.id.principal_ic_bt_connection_on);
		iv1.setVisibility(View.GONE);
		
		//pick the icon for the obd model
		String nameOBD = GlobalData.databaseStorage.getStringConfigParameter("obdname");
		// The stored adapter name picks one of four icons: the first branch matches by prefix,
		// which is case-sensitive, or by name, and the other branches match whole names ignoring
		// case. Any name that matches none of them gets the generic icon. The chosen icon is made
		// visible and returned so the caller can animate it.
		if (nameOBD.startsWith("IDD-") ||
				nameOBD.startsWith("212B") ||
				nameOBD.equalsIgnoreCase("Drivepro s")) {
			iv = (ImageView) findViewById(R.id.principal_ic_bt_connection_sinocastel);
			iv.setVisibility(View.VISIBLE);
		} else if (nameOBD.equalsIgnoreCase("drivepro x") 
					|| nameOBD.equalsIgnoreCase("iOBD2")) {
			iv = (ImageView) findViewById(R.id.principal_ic_bt_connection_xtool);
			iv.setVisibility(View.VISIBLE);
		} else if (nameOBD.equalsIgnoreCase("Driveproand") ||
					nameOBD.equalsIgnoreCase("V-LINK")) {
			iv = (ImageView) findViewById(R.id.principal_ic_bt_connection_vgate);
			iv.setVisibility(View.VISIBLE);
		}
		else {//normal obd
			iv = (ImageView) findViewById(R.id.principal_ic_bt_connection);
			iv.setVisibility(View.VISIBLE);
		}
		
		return iv;
	}
	
	//END bluetooth icons
	
	private void handleMenuButtonManual() {
		
		// The current title holds the toggle state: the start text starts a manual route and any
		// other title stops it. onPrepareOptionsMenu and the receivers reset the title, which
		// changes what the next tap does.
		MenuItem menuItem = menu.findItem(R.id.action_settings_manual_route);
		String stringMenu = menuItem.getTitle().toString();
		
		if (stringMenu.equalsIgnoreCase(getString(R.string.menu_start_manual))) {
			FileLog.writeFile("Pulsado play para ruta manual, PILLIN!!");
			menuItem.setTitle(getString(R.string.menu_stop_manual));

			Intent intent = new Intent(PrincipalActivity.this, NormalTrackerService.class);
			startService(intent);
			
			Log.e("app", "Starting manual route...");
			
			AlertDialog alert;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   // After starting, an info dialog offers a link to buy a device, with its title drawn as
		   // red HTML text.
		   builder.setTitle(Html.fromHtml("<font color='#E42313'>" + getString(R.string.obd_popup_title) + "</font>"))          
		   .setMessage(getString(R.string.obd_popup_text))
		   	.setPositiveButton(getString(R.string.obd_popup_buy), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		    	   Intent browserIntent = new Intent(Intent.ACTION_VIEW, 
		    			   Uri .parse("http://shop.example/tienda/dispositivo-premium/"));
		    		startActivity(browserIntent);
		       }
		   }).setNegativeButton(getString(R.string.obd_popup_cancel), new DialogInterface.OnClickListener() {
		       public void onClick(DialogInterface dialog, int id) {
		             
		    	   dialog.cancel();
		         }    
		     });
		   alert = builder.create();
		   
		    alert.show();
		    
		    // titleDivider is looked up by name in the android package because it has no public
		    // id. When the lookup finds nothing, findViewById returns null and the tint is
		    // skipped.
		    int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
		    View titleDivider = alert.findViewById(titleDividerId);
		    if (titleDivider != null) {
		      titleDivider.setBackgroundColor(getResources().getColor(R.color.color_rojo));
		    }
		} else {//stopping the manual route
			FileLog.writeFile("Pulsado STOP para ruta manual");
			menuItem.setTitle(getString(R.string.menu_start_manual));
			
			// Stop is sent as a global broadcast, the same one the on-screen stop button sends.
			Intent intent = new Intent("ctcroute_stop_tracking");
			sendBroadcast(intent);

			Log.e("app", "Stopped manual route...");
			
			//hide the values on top again
			TextView tvManualRPM = (TextView) findViewById(R.id.principal_rpm_value_top);
	        tvManualRPM.setText("0");

	        TextView tvManualSpeed = (TextView) findViewById(R.id.principal_speed_value_top);
	        tvManualSpeed.setText("0");
			
		}
	}
}
