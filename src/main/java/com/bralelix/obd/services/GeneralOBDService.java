/*
 * Runs a started Android service that opens a Bluetooth RFCOMM socket to the OBD adapter whose
 * address is stored in config, sends it a fixed set of setup commands, then records a route while
 * the link keeps answering. Every request is wrapped in a job on a blocking queue, and one
 * consumer thread at a time drains it through the socket. Each job that ends without an exception
 * is passed to updateTrackWithCmd, which updates the in-memory Track, the database's current-track
 * values, alerts and stored PIDs, DTCs and events. The first supported-PIDs answer during
 * initialization starts the track and two looping threads: a 2-second poller and a 5-minute
 * full-PID launcher. The route ends on counted NO DATA answers, long zero RPM, a changed ECU
 * count, the watchdog in onStartCommand, or socket errors. endRoute then either uploads through
 * sendRouteData or stops, and the HttpDataTaskListener callbacks store the server route id and
 * delete rows once the server accepts them.
 */
package com.bralelix.obd.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralelix.obd.R;
import com.bralelix.obd.activities.AvisoObdErrorActivity;
import com.bralelix.obd.activities.PrincipalActivity;
import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.ObdCommandJob;
import com.bralelix.obd.commands.ObdProtocol;
import com.bralelix.obd.commands.control.DtcNumberObdCommand;
import com.bralelix.obd.commands.control.FuelAirCommandedEquivalence;
import com.bralelix.obd.commands.control.FuelSystemStatus;
import com.bralelix.obd.commands.control.FuelType;
import com.bralelix.obd.commands.control.StoredTroubleCodesObdCommand;
import com.bralelix.obd.commands.control.TroubleCodesObdCommand;
import com.bralelix.obd.commands.control.VinObdCommand;
import com.bralelix.obd.commands.engine.EngineRPMObdCommand;
import com.bralelix.obd.commands.engine.RunTimeEngine;
import com.bralelix.obd.commands.engine.SpeedObdCommand;
import com.bralelix.obd.commands.engine.SupportedPids20To40;
import com.bralelix.obd.commands.engine.SupportedPids40To60;
import com.bralelix.obd.commands.engine.SupportedPidsObdCommand;
import com.bralelix.obd.commands.engine.TimeRunMilOn;
import com.bralelix.obd.commands.engine.TimeSinceDtcCleared;
import com.bralelix.obd.commands.engine.TimingAdvance;
import com.bralelix.obd.commands.enums.AvailableCommandNames;
import com.bralelix.obd.commands.enums.ObdProtocols;
import com.bralelix.obd.commands.exceptions.AnswerDataErrorException;
import com.bralelix.obd.commands.exceptions.NoDataException;
import com.bralelix.obd.commands.exceptions.UnableToConnectException;
import com.bralelix.obd.commands.percentage.AbsoluteLoadValue;
import com.bralelix.obd.commands.percentage.CalculatedLoadValueObdCommand;
import com.bralelix.obd.commands.percentage.CommandedThrottleActuator;
import com.bralelix.obd.commands.percentage.EthanolFuel;
import com.bralelix.obd.commands.percentage.EvaporativePurgeObdCommand;
import com.bralelix.obd.commands.percentage.FuelLevelInput;
import com.bralelix.obd.commands.percentage.HybridBatteryRemainingLife;
import com.bralelix.obd.commands.percentage.LongTermFuelTrimBank1;
import com.bralelix.obd.commands.percentage.LongTermFuelTrimBank2;
import com.bralelix.obd.commands.percentage.RelativeAcceleratorPositionObdCommand;
import com.bralelix.obd.commands.percentage.RelativeThrottlePosition;
import com.bralelix.obd.commands.percentage.ShortTermFuelTrimBank1;
import com.bralelix.obd.commands.percentage.ShortTermFuelTrimBank2;
import com.bralelix.obd.commands.percentage.ThrottlePositionObdCommand;
import com.bralelix.obd.commands.pressure.AbsoluteEvapSystemVaporPressure;
import com.bralelix.obd.commands.pressure.BarometricPressureObdCommand;
import com.bralelix.obd.commands.pressure.FuelPressure;
import com.bralelix.obd.commands.pressure.FuelRailPressureAbsolute;
import com.bralelix.obd.commands.pressure.FuelRailPressureDirectInject;
import com.bralelix.obd.commands.pressure.FuelRailPressureRelative;
import com.bralelix.obd.commands.pressure.IntakeManifoldAbsolutePressure;
import com.bralelix.obd.commands.pressure.MassAirFlow;
import com.bralelix.obd.commands.pressure.SystemVaporPressure;
import com.bralelix.obd.commands.protocol.AskProtocolObdCommand;
import com.bralelix.obd.commands.protocol.CommandedEGR;
import com.bralelix.obd.commands.protocol.DistanceTraveledWithMalfunction;
import com.bralelix.obd.commands.protocol.EngineFuelRate;
import com.bralelix.obd.commands.protocol.LineFeedOffObdCommand;
import com.bralelix.obd.commands.protocol.ObdEcuEngineOnly;
import com.bralelix.obd.commands.protocol.ObdProtocolStandars;
import com.bralelix.obd.commands.protocol.ObdResetCommand;
import com.bralelix.obd.commands.protocol.ObdShowHeadersCommand;
import com.bralelix.obd.commands.protocol.SelectProtocolObdCommand;
import com.bralelix.obd.commands.protocol.TimeoutObdCommand;
import com.bralelix.obd.commands.temperature.AmbientAirTemperatureObdCommand;
import com.bralelix.obd.commands.temperature.CatalystTemperatureBank1Sensor1;
import com.bralelix.obd.commands.temperature.CatalystTemperatureBank1Sensor2;
import com.bralelix.obd.commands.temperature.CatalystTemperatureBank2Sensor1;
import com.bralelix.obd.commands.temperature.CatalystTemperatureBank2Sensor2;
import com.bralelix.obd.commands.temperature.EngineCoolantTemperature;
import com.bralelix.obd.commands.temperature.EngineOilTemperature;
import com.bralelix.obd.commands.temperature.IntakeAirTemperature;
import com.bralelix.obd.commands.voltage.ControlModuleVoltage;
import com.bralelix.obd.commands.voltage.O2S1_WR_Current;
import com.bralelix.obd.commands.voltage.O2S1_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S2_WR_Current;
import com.bralelix.obd.commands.voltage.O2S2_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S3_WR_Current;
import com.bralelix.obd.commands.voltage.O2S3_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S4_WR_Current;
import com.bralelix.obd.commands.voltage.O2S4_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S5_WR_Current;
import com.bralelix.obd.commands.voltage.O2S5_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S6_WR_Current;
import com.bralelix.obd.commands.voltage.O2S6_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S7_WR_Current;
import com.bralelix.obd.commands.voltage.O2S7_WR_Voltage;
import com.bralelix.obd.commands.voltage.O2S8_WR_Current;
import com.bralelix.obd.commands.voltage.O2S8_WR_Voltage;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank1Sensor1;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank1Sensor2;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank1Sensor3;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank1Sensor4;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank2Sensor1;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank2Sensor2;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank2Sensor3;
import com.bralelix.obd.commands.voltage.OxygenSensorVoltageBank2Sensor4;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.DTCRealTime;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpDeleteRoute;
import com.bralelix.obd.requests.HttpRegisterRouteRealTime;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.requests.HttpUpdatePointRealTime;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GeneralOBDService extends Service implements HttpDataTaskListener{

	
	/**
	 * Opened in connectToOBD; every queued command reads and writes through its streams, and
	 * endRoute and endRouteInError close it to end a route.
	 */
	private BluetoothSocket sock;
	/**
	 * Read from the "macaddress" config key in onCreate; used to build the device to connect to,
	 * and compared with devices found by discovery in mReceiver.
	 */
	private String macOBD;
	private DatabaseStorage dbService;
	private ArrayList<PID> listPIDs;
	
	/**
	 * Created once in onCreate and only appended to, so it holds every code from every stored-DTC
	 * answer for the whole life of the service; the full list goes to MixpanelHelper.addListDTCs
	 * each time.
	 */
	private ArrayList<String> listDTCsForMixpanel;
	
	/**
	 * Time of the last counted over-speed alert; set to 0 at track start, so the first upward
	 * crossing of the speed limit is always counted.
	 */
	private long timeSinceLastSpeedAlert;
	/**
	 * Codes for the current check: the trouble-codes answer replaces it and the stored-codes
	 * answer appends to it.
	 */
	private ArrayList<String> dtcList;
	/**
	 * Code count from the DTC-number answer; the stored-codes handler skips its work when dtcList
	 * already holds this many codes.
	 */
	private int dtcCount;
	/**
	 * Formatted answer of the reset command, copied into the track as its OBD id by initNewTrack.
	 */
	private String obdID;
	/**
	 * Local route id, 80000000 plus the "idroutegeneralobd" config counter; PIDs, DTCs, events and
	 * the pending track are stored and deleted by it.
	 */
	private int idTrack;
	/**
	 * Distance in km integrated from speed samples in checkSpeedAlerts; also the distance base for
	 * fuel accumulation and the 1 km minimum in sendRouteData.
	 */
	private float totalKms;
	/**
	 * Set just before each endRoute call; true makes endRoute upload the route through
	 * sendRouteData, false makes it only stop the service.
	 */
	protected boolean shouldUpdateToServer;
	/**
	 * Counted NO DATA answers that end the route; the count is shared between supported-PIDs and
	 * speed failures.
	 */
	private final int NO_DATA_ERROR_LIMIT = 4;
	private Context context;
	private Track currentTrack;
	/**
	 * Service UUID given to createRfcommSocketToServiceRecord when opening the socket to the
	 * adapter.
	 */
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private ExecutorService executorService;
	private boolean stopThread;
	
	private long testTime;


	
	// Respones from the OBD
	protected ArrayList<String> supportedPIDs;
	private List<String> realSupportedPidList;
	
	protected boolean useAllPids; // -------------------------------------- Switches automatically to true (uses all pids instead of only supported ones)
	/**
	 * True from startLaunchingCommands until the first supported-PIDs answer; while true, a NO
	 * DATA on any command ends the route without upload and supported-PIDs NO DATA is not counted.
	 */
	protected boolean isInitializing;
	protected boolean wasRPMNoData; //----------------------------------------------------------------------------- RPM
	/**
	 * True while consecutive RPM answers are zero; any nonzero RPM clears it.
	 */
	private boolean isRPMCountingZero;
	/**
	 * Time of the first zero reading in the current run of zero RPM answers; compared against the
	 * 15-minute idle limit.
	 */
	private long rpmLastValueDifferentZero;
	
	protected int numEcusAnswering; // ------------------------------------------------------------------------- Number of ECUs that the
																					// model answers
	protected int numDiffEcusForStopping;
	
	/**
	 * Previous speed sample in km/h; read by the acceleration and over-speed checks before being
	 * overwritten, and used as the divisor in both fuel formulas. initNewTrack seeds it with 5.
	 */
	private int lastSpeed;
	
	/**
	 * Last engine load percentage; the diesel formula multiplies by it and is skipped while it is
	 * 0.
	 */
	private float lastCalculatedLoad;
	
	private final int INTERNAL_MAIN_METHOD = 20000;
	/**
	 * Milliseconds between polling rounds of the pooling thread.
	 */
	private final int INTERVAL_POOLING = 2000;
	/**
	 * Milliseconds the PID launcher sleeps between passes, 5 minutes.
	 */
	private final int INTERVAL_SUPPORTED_PIDS = 300000; 
	private final int RATIO_UPDATE_DATA_SECONDS = 2;
	
	/**
	 * Consecutive supported-PIDs answers with a changed ECU count that end the route.
	 */
	protected final int MAX_TRIES_BEFORE_ENDING_WITH_ECUS= 5;

	// Routes shorter than this (in km) are discarded
	public final static int MIN_KM_TO_SAVE_ROUTE = 1;


	/**
	 * Converts km/h to m/s (1/3.6): 90 km/h × 0.2777778 = 25 m/s.
	 */
	private final float KMH_TO_MS_FACTOR = (float) 0.2777778;

	/**
	 * Threshold in m/s² for acceleration and braking alerts: going from 50 to 62 km/h in one
	 * second gives (17.22 − 13.89) / 1 = 3.33, which counts.
	 */
	private final float ACCELERATION_FACTOR_TO_UPDATE_ALERTS = 2.9f;

	/**
	 * Used as both the PendingIntent request code and the notify id of the connection-error
	 * notification, so a new one replaces the old.
	 */
	private final int BLUETOOTH_ERROR_NOTIFICATION_ID = 23;
	/**
	 * The poller registers the route on the server once no server id is known and this long has
	 * passed since the last attempt.
	 */
	private final int INTERVAL_RESEND_ROUTE = 60000; // ----------------- 1 minute
	
	/**
	 * Set on every handled answer; onStartCommand ends the route once it is more than 60 s old.
	 */
	protected long timeLastCommandExecuted;
	/**
	 * Time of the previous speed sample; 0 means no sample yet, which makes the next sample only
	 * set the clock.
	 */
	private long timeLastDistance;
	
	/**
	 * Set when a connection attempt starts and reset to 0 once connected; onStartCommand ends the
	 * route if it stays nonzero more than 180 s.
	 */
	protected long timeStartConnectingObd;
	
	/**
	 * Time of the last server-route registration attempt; 0 until initNewTrack sets it, which
	 * keeps the poller from registering before a track exists.
	 */
	private long timeLastRouteCheck;

	// Alarm manager
	private AlarmManager alarmMgr;
	/**
	 * Broadcast fired by the repeating alarm and received by AlarmReceiver; cancelled in
	 * onDestroy.
	 */
	private PendingIntent alarmIntent;
	
	/**
	 * Time the next rest alert is due; 0 means none is scheduled.
	 */
	private long timeRestAlert = 0;

	/**
	 * Reset only in initNewTrack; no good answer lowers it, so four counted NO DATA answers
	 * anywhere in a track end it.
	 */
	private int noDataCounter;
	
	private boolean isBluetoothReceivingData = false;
	
	//tipical variables to send to the server, this way to implement is being used for real time routes
	private String globalRouteIdServer;
	
	/**
	 * True when high-accuracy routes or power connection is set in config; chooses the route type
	 * stored at start and sent at the end.
	 */
	private boolean isAccurateRoute;

	//variables to use when using fuel
	private float distanceFromLastFuelValue;
	/**
	 * Fuel summed by the formulas as distance since the last MAF answer × instant consumption /
	 * 100; sent with two decimals as fuel_consumption.
	 */
	private double accumuationFuel;
	private int lastRpm;
	/**
	 * Two-decimal text of the accumulated fuel with commas turned into points; parsed back into
	 * the track and sent as is.
	 */
	private String stringConsumption;
	
	

	/**
	 * Last known position, read from config by the PID launcher on each pass and stamped on every
	 * stored PID.
	 */
	double lastLat , lastLng;
	
	/**
	 * Both looping threads check it once per round; endRoute, endRouteInError and onDestroy set
	 * it, and initNewTrack clears it before the threads are started.
	 */
	private boolean stopObdPoolThread;

	/**
	 * Sets up counters, recovers from a stale route flag, registers the discovery and alarm
	 * receivers, starts the repeating alarm and begins connecting to the stored adapter.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("OBD General", "GeneralOBD created");
		FileLog.writeFile("[OBD Sino] ==> GeneralOBD created -.-.-.-.-.-.-.-.-.-.-");
		
		dbService = new DatabaseStorage(this);

		timeLastCommandExecuted = 0;
		timeLastDistance = 0;
		timeStartConnectingObd = 0;
		
		numEcusAnswering = 1;
		isRPMCountingZero = false;
		rpmLastValueDifferentZero = 0;
		
		testTime = System.currentTimeMillis();
		
		listDTCsForMixpanel = new ArrayList<String>();

		// A receiving flag still set when the service is created is treated as a stale route: the
		// flag is cleared, GPS stops, the point id advances, the old id's points are deleted and
		// the main window is told to clear.
		if (dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
			dbService.updateConfigParameter("isbluetoothreceiving", 0);
			FileLog.openFile();
			Intent iGPS = new Intent(this, GPSTracker.class);
			stopService(iGPS);

			int routeId = dbService.getConfigParameter("idroutepoints");
			// The id is advanced before the delete so points recorded from now on go to a fresh
			// id.
			dbService.updateConfigParameter("idroutepoints", routeId+1);
			dbService.deleteRoutePoints(routeId);

			Intent intent = new Intent("auto_clear_main_window");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}

		macOBD = dbService.getStringConfigParameter("macaddress");

		IntentFilter filter = new IntentFilter();		
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// mReceiver reconnects when discovery finds the stored adapter, but only while no route is
		// running.
		registerReceiver(mReceiver, filter);
		context = this;
		
		executorService = Executors.newSingleThreadExecutor();
		stopThread = false;

		// Creating alarm to update data
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("INTENT_ALARM_CTC_OBD_GENERAL");
		// AlarmReceiver only acts while a route is running; the alarm itself fires whether or not
		// one is.
		this.registerReceiver(AlarmReceiver, intentFilter);
		
		alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intentReceive = new Intent();
		intentReceive.setAction("INTENT_ALARM_CTC_OBD_GENERAL");
		// Request code 0 and flags 0; the same broadcast action is matched by the filter
		// registered above.
		alarmIntent = PendingIntent.getBroadcast(context, 0, intentReceive, 0);

		// Set the alarm to start right away and repeat it every 10 seconds
		alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 1 * 10000, alarmIntent);

		Log.e("app", "macOBD in General OBD " + macOBD);

		try {

			// Any exception while building the device, such as a malformed stored address or
			// getDefaultAdapter returning null on hardware without Bluetooth, stops the service
			// before a connection is tried.
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macOBD);
			connectToOBD(device);

		} catch (Exception e1) {
			stopSelf();
		}

	}


	/**
	 * Fires about every 10 seconds (the repeat is inexact) and checks the rest alert only while a
	 * route is running.
	 */
	private BroadcastReceiver AlarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if(dbService.getBooleanConfigParameter("isbluetoothreceiving")){
				Log.d("obd", "checking");
				checkRestAlert();
			}

		}

	};
	
	
	/**
	 * Once the due time has passed, sends the rest alert, plays a sound and schedules the next one
	 * 2 hours later; a track starting at t gets alerts near t+2h, t+4h, and so on, within the
	 * alarm's inexact timing.
	 */
	private void checkRestAlert()
	{
		if((timeRestAlert != 0) && (System.currentTimeMillis() >= timeRestAlert))
		{

			Intent intent = new Intent("ctc_bluetoothservice_broadcast");
			intent.putExtra("type_broadcast", "ctc_alert_broadcast");
			intent.putExtra("type", "rest");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			playNotification();
			timeRestAlert = System.currentTimeMillis() + 7200000L;

		}
	}

	/**
	 * Returns true only when a bonded device's address equals the given string exactly, so the
	 * case must match the stored form.
	 */
	private boolean isDevicePaired(String mac) {
		Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices) {
				if (device.getAddress().equals(mac)) {
					return true;
				}
			}
		}

		return false;

	}

	
	
	/**
	 * Creates a new thread to poll ECU in order to get data from the OBD
	 */
	protected void createObdPoolingThread() {

		// A new single-thread executor per call; shutting it down right after submit lets the loop
		// run on and the thread end when the loop does.
		ExecutorService es = Executors.newSingleThreadExecutor();

		es.submit(new Runnable() {

			@Override
			public void run() {

				// The flag is checked once per round, so one more round of jobs may be queued
				// after the route ends.
				while (!stopObdPoolThread) {

					try {
						Thread.sleep(INTERVAL_POOLING);
					} catch (Exception e) {}

					// Then, check choosen pids to retreive from the OBD
					FileLog.writeFile("Queieing!!!");
					queueJob(new ObdCommandJob(new EngineRPMObdCommand(false)));
					queueJob(new ObdCommandJob(new SpeedObdCommand(false)));
					queueJob(new ObdCommandJob(new CalculatedLoadValueObdCommand()));
					queueJob(new ObdCommandJob(new MassAirFlow()));
					// Repeated each round so proccessSupportedPIDsAnswer can check the ECU count
					// and NO DATA answers can be counted toward ending the route.
					queueJob(new ObdCommandJob(new SupportedPidsObdCommand()));

					// Only while the server has not yet given a route id and a track has started;
					// the first attempt comes about 60 s after initNewTrack, roughly the 30th
					// round.
					if (globalRouteIdServer == null && timeLastRouteCheck != 0) {

						long now = System.currentTimeMillis();

						if (now - timeLastRouteCheck >= INTERVAL_RESEND_ROUTE) {
							FileLog.writeFile("The route will be send");
							Log.e("app", "resending route!!!!!");
							// createRouteInServer resets timeLastRouteCheck before sending, so an
							// unanswered or failed request is retried a minute later; a successful
							// reply sets globalRouteIdServer and stops the retries.
							createRouteInServer();
						}
					}


				}
			}
		});
		// The loop already submitted runs on; the thread ends with it.
		es.shutdown();
	}

	/**
	 * Allows to change which PIDs will be get
	 */
	protected void createPidLauncherThread() {

		// The first pass runs at once, with no sleep before it, so the full PID list and the VIN
		// are queued right behind the route-start jobs.
		ExecutorService es = Executors.newSingleThreadExecutor();

		es.submit(new Runnable() {

			@Override
			public void run() {

				while (!stopObdPoolThread) {
					FileLog.writeFile("Queieing ALLLLLL");

                    lastLat = dbService.getDoubleConfigParameter("lastpositionknownlat");
                    lastLng = dbService.getDoubleConfigParameter("lastpositionknownlng");

					// Set true on every pass, so each pass queues the full PID list.
					useAllPids = true;
					// An exact 0 in either coordinate is treated as no position yet, and no
					// "data_obd" event is stored.
					if(lastLat != 0 && lastLng !=0) {
                        Log.e("app", "Event not saved because there are no coordinates yet");
                        FileLog.writeFile("Savinge event OBD");
						saveEventRoute("data_obd", lastLat, lastLng);
					} else {
						FileLog.writeFile("Event not saved because there are no coordinates yet");
					}

					listPIDs = new ArrayList<PID>();

					if (useAllPids) {
						Log.d("general", "queuing...");
						FileLog.writeFile("[OBD General] ==> Queueing all PIDs");
						queueAllPids();
						queueJob(new ObdCommandJob(new VinObdCommand()));
					} else {
						for (String code : supportedPIDs) {
							// 1. Search for the command that corresponds to the code
							ObdCommand cmd = getObdCommandByCode(code);

							if (cmd != null) {
								// 2. if it is != to null, queue it.
								queueJob(new ObdCommandJob(cmd));
							}

						}
					}
					try {
						Thread.sleep(INTERVAL_SUPPORTED_PIDS);
						// Clearing the queue drops every pending job, including polling jobs not
						// yet run, before the next long PID list goes in. The first pass keeps the
						// protocol, trouble-code and VIN requests queued at the route start.
						jobsQueue.clear();
					} catch (Exception e) {}
				}
			}
		});
		// The loop already submitted runs on; the thread ends with it.
		es.shutdown();

	}
	
	
	/**
	 * Connects on a new thread so the caller never blocks on sock.connect().
	 */
	public void connectToOBD(final BluetoothDevice device) {

		new Thread(new Runnable() {
			public void run() {

				timeStartConnectingObd = System.currentTimeMillis();
				
				try {
					Log.e("GO", "Connecting...");
					FileLog.writeFile("[OBD GENERAL] ==> Connecting...");
					sock = device .createRfcommSocketToServiceRecord(MY_UUID);
					sock.connect();

					dbService.insertEventInfo(context.getString(R.string.event_connected));
					// Zero tells onStartCommand that connecting is over, so its 180-second
					// connection timeout no longer applies.
					timeStartConnectingObd = 0;
                    // Reset the counter of failed connection tries
                    dbService.updateConfigParameter("isinmainwindow", 0);
					startLaunchingCommands();
				} catch (Exception e1) {
					try {
						// sock can still be null if creating the socket threw; the inner catch
						// absorbs that case as well.
						sock.close();
					} catch (Exception exc) {
						FileLog.writeFile("error when closing the socket");
					}
					FileLog.writeFile("[Connection error] -> " + Log.getStackTraceString(e1));
					dbService.insertEventInfo(context.getString(R.string.event_error_connect_obd));
					Log.e("general_service", "Error connecting OBD");
					Log.e("general_service", e1.getMessage());
					Log.e("general_service", "" + e1.getCause());
					Log.e("general_service", Log.getStackTraceString(e1));

					// A failed reconnect while a route is running ends it as an error, advancing
					// both id counters.
					if (dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
						endRouteInError();
					}

                    // Querying the number of failed connection tries
                    int failedConnections = dbService.getConfigParameter("isinmainwindow");
                    FileLog.writeFile("[Connection error] -> Num try " + failedConnections);
                    // The "isinmainwindow" key counts consecutive failures: stored values 0 to 3
                    // are increased, and the fifth failure after a reset (stored 4) resets it to 0
                    // and shows the notification; a successful connect also resets it to 0.
                    if(failedConnections >= 0 && failedConnections <= 3) {
                        failedConnections++;
                        dbService.updateConfigParameter("isinmainwindow", failedConnections);
                    } else {
                        dbService.updateConfigParameter("isinmainwindow", 0);
                        FileLog.writeFile("[Connection error] -> Showing notification");
                        generateNotification();
                    }
					// Every failed attempt stops the service, whatever the notification branch
					// did.
					stopSelf();
				}
			}
		}).start();
	}

	/**
	 * On a successfull connection to the OBD, this method starts the whole job of getting data fron the OBD and launching
	 * all needed threads
	 */
	public void startLaunchingCommands()
	{
		// Runs on the connecting thread right after the socket opens; the six setup jobs run in
		// queue order before any data request.
		Log.d("GO", "Connected...");
		FileLog.writeFile("[OBD GENERAL] ==> Connected...");
		// Reset goes first, and its formatted answer becomes obdID, which initNewTrack later
		// copies into the track.
		queueJob(new ObdCommandJob(new ObdResetCommand()));
		queueJob(new ObdCommandJob(new LineFeedOffObdCommand()));
		queueJob(new ObdCommandJob(new TimeoutObdCommand(62)));
		queueJob(new ObdCommandJob(new SelectProtocolObdCommand(ObdProtocols.AUTO)));
		queueJob(new ObdCommandJob(new ObdShowHeadersCommand()));
		queueJob(new ObdCommandJob(new ObdEcuEngineOnly()));
		// Fresh list for this connection; the 20-to-40 and 40-to-60 answers append to it.
		supportedPIDs = new ArrayList<String>();
		
		// Connection state is reset here, so a NO DATA before the first supported-PIDs answer ends
		// the route without upload.
		useAllPids = true;
		isInitializing = true;
		wasRPMNoData = false;
		isRPMCountingZero = false;
		rpmLastValueDifferentZero = 0;
		accumuationFuel = 0;
		distanceFromLastFuelValue = 0;
		
		// The answer to this job, handled while isInitializing is true, starts the track and both
		// looping threads.
		queueJob(new ObdCommandJob(new SupportedPidsObdCommand()));
	}

	
	
	/********************************************************************/
	/************************		 API Methods		*******************/
	/********************************************************************/
	protected BlockingQueue<ObdCommandJob> jobsQueue = new LinkedBlockingQueue<ObdCommandJob>();
	/**
	 * Next job id; incremented on every queueJob call, so the first job gets id 1.
	 */
	protected Long queueCounter = 0L;
	/**
	 * Guarded by the jobsQueue lock in queueJob and hasQueuedJobs; true while a consumer thread
	 * owns the queue.
	 */
	private boolean isQueueRunning = false;

	/**
	 * This method will add a job to the queue while setting its ID to the
	 * internal queue counter.
	 * 
	 * @param job
	 *            the job to queue.
	 */
	public void queueJob(ObdCommandJob job) {

		// Each job is numbered before it is queued, so its id shows its place in queueing order in
		// the logs.
		queueCounter++;
		Log.d("API", "Adding job[" + queueCounter + "] to queue..");
		job.setId(queueCounter);
		try {
			// The queue is unbounded, so put never waits for space; only an interrupt fails it,
			// and then the job is marked QUEUE_ERROR and is not queued, though the consumer check
			// below still runs.
			jobsQueue.put(job);
			Log.d("API", "Job queued successfully.");
		} catch (InterruptedException e) {
			job.setState(ObdCommandJob.ObdCommandJobState.QUEUE_ERROR);
			// signal error
			Log.d("API", "Failed to queue job.");
		}


		// Start the queue executor if it is not running yet
		synchronized (jobsQueue) {
			if (!isQueueRunning) {
				// Starts a consumer thread when none is marked running. executeQueue clears the
				// flag under the same lock when the queue empties, so the next queued job starts a
				// new thread and only one consumer uses the socket.
				isQueueRunning = true;

				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						executeQueue();
					}
				});
				t.start();
			}
		}

	}

	/**
	 * Takes jobs one at a time and runs each on the socket; handled answers go to
	 * updateTrackWithCmd, while failures are sorted by exception type into ignore, count or
	 * end-the-route.
	 */
	protected void executeQueue() {

		isQueueRunning = true;
		// If another thread clears the queue between this check and take(), take() waits for the
		// next put; queueJob sees the flag still true and starts no second consumer.
		while (hasQueuedJobs()) {
			ObdCommandJob job = null;
			boolean executeCmd = true;
			try {
				job = jobsQueue.take();
				Log.d("API", "Taking job[" + job.getId() + "] from queue..");
				// Only jobs still in state NEW are run; the state is set to RUNNING first.
				if (job.getState().equals(ObdCommandJob.ObdCommandJobState.NEW)) {
					Log.d("API", "Job state is NEW. Run it..");
					job.setState(ObdCommandJob.ObdCommandJobState.RUNNING);
					// Blocks this thread while the command writes its request and reads the answer
					// on the shared socket.
					job.getCommand().run(sock.getInputStream(), sock.getOutputStream());
				} else {
					Log.d("API", "Job state was not new, so it shouldn't be in queue. BUG ALERT!");
				}
			} catch (Exception e) {
				executeCmd = false;
				job.setState(ObdCommandJob.ObdCommandJobState.EXECUTION_ERROR);
				FileLog.writeFile("[OBD GENERAL] ==> " + e.getClass() + ": Failed to run command " +
				job.getCommand().getName() + ". -> " + e.getMessage());
				// A failed supported-PIDs request of any range switches back to querying all PIDs.
				if (job.getCommand().getName().equals(
						AvailableCommandNames.SUPPORTED_PIDS.getValue())
						|| job.getCommand().getName().equals(
								AvailableCommandNames.SUPPORTED_PIDS20TO40.getValue())
						|| job.getCommand().getName().equals(
								AvailableCommandNames.SUPPORTED_PIDS40TO60.getValue())) {
					useAllPids = true;
				}

				// Failures of the trouble-code and stored-code requests are only logged; they
				// never end or count toward ending the route.
				if (job.getCommand().getName().equals(
						AvailableCommandNames.TROUBLE_CODES.getValue())
						|| job.getCommand().getName().equals(
								AvailableCommandNames.STORED_DTC
										.getValue())) {
					FileLog.writeFile("-.-.-.-.-.- Error doing stored codes -.-.-.-.-.- ");
					Log.d("[OBD General]", "ERror doing stored codes");
				} else {
					 if (e instanceof NoDataException) {

						FileLog.writeFile("[OBD GENERAL] ==> Received NO DATA");
						Log.d("GeneralOBD", "Received NO DATA");
						Log.d("GeneralOBD", "Command " + job.getCommand().getName());

						// Dont finish route when initializing is running
						if (job.getCommand().getName().equals(AvailableCommandNames.SUPPORTED_PIDS.getValue())
							&& !isInitializing) {

							FileLog.writeFile("[OBD GENERAL] ==> Add counter to finish");
							Log.d("GeneralOBD", "Add counter to finish");

							// Outside initialization, a supported-PIDs NO DATA adds to the shared
							// counter: two such answers and two speed failures together reach the
							// limit of 4.
							noDataCounter++;

							if (noDataCounter >= NO_DATA_ERROR_LIMIT) {

								FileLog.writeFile("[OBD GENERAL] ==> Finish route correctly");
								Log.d("GeneralOBD", "Finished route!!");
								// Ending after repeated NO DATA is treated as a normal end, so the
								// route is uploaded.
								shouldUpdateToServer = true;
								endRoute();
								// endRoute has cleared the queue and the running flag, so this
								// consumer thread ends here.
								return;
							}
						}

						if (job.getCommand().getName().equals(AvailableCommandNames.ENGINE_RPM.getValue())) {
							// Arms the speed check below; the next good RPM answer disarms it.
							wasRPMNoData = true;
						}

						// Speed NO DATA counts only after an RPM NO DATA with no good RPM answer
						// since.
						if (job.getCommand().getName().equals(AvailableCommandNames.SPEED.getValue())
								&& wasRPMNoData) {
							
							FileLog.writeFile("[OBD GENERAL] ==> Add counter to finish");
							Log.d("GeneralOBD", "Add counter to finish");
							
							noDataCounter++;

							if (noDataCounter >= NO_DATA_ERROR_LIMIT) {

								FileLog.writeFile("[OBD GENERAL] ==> Finish route correctly");
								Log.d("GeneralOBD", "Finished route!!");
								shouldUpdateToServer = true;
								endRoute();
								return;
							}
						}

						// Before the first supported-PIDs answer, a NO DATA on any command,
						// including supported PIDs itself, ends the route without upload and
						// stores an event saying so.
						if (isInitializing) {
							FileLog.writeFile("[OBD GENERAL] ==> NoData before starting the route, so ending it");
							Log.d("GeneralOBD", "[OBD GENERAL] ==> NoData before starting the route, so ending it");
							dbService.insertEventInfo(context.getString(R.string.event_general_nodata));
							shouldUpdateToServer = false;
							endRoute();
							return;
						}

					} else if (e instanceof UnableToConnectException) {

						// The adapter could not reach the vehicle, so the route ends without
						// upload.
						FileLog.writeFile("[OBD GENERAL] ==> Finish route because UnableToConnectException");
						dbService.insertEventInfo(context.getString(R.string.event_general_unableconnect));
						shouldUpdateToServer = false;
						endRoute();
						return;

					} else if (e instanceof IOException) {

						FileLog.writeFile("[OBD GENERAL] ==> Finish route because IOException");
						Log.d("GeneralOBD", "[OBD General] => IOException");

						// Two socket-closed messages while a route is running end it with upload;
						// any other IOException ends it without upload.
						if (e.getMessage().equals("bt socket closed, read return: -1")
								&& dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
							shouldUpdateToServer = true;
							FileLog.writeFile("[OBD GENERAL] => DETECTED bt socket closed, read return: -1");
							endRoute();
							return;
						} else if (e.getMessage().equalsIgnoreCase("Broken pipe") && dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
							shouldUpdateToServer = true;
							endRoute();
							return;
						} else {
							shouldUpdateToServer = false;
							endRoute();
							return;
						}

					} else if (e instanceof IndexOutOfBoundsException) {

						// Ignored: the loop goes on to the next job and the failed answer is not
						// processed.
						FileLog.writeFile("[OBD GENERAL] ==> IndexOutOfBoundsException error, ignore it");
						Log.d("GeneralOBD", "[OBD General] => IndexOutOfBoundsException, ignore it");

					} else if (e instanceof AnswerDataErrorException) {

						// Ignored the same way; the command's answer is dropped and the loop
						// continues.
						FileLog.writeFile("[OBD GENERAL] ==> Received data starting with 7F error, ignore it");
						Log.d("GeneralOBD", "[OBD General] => Received data starting with 7F error, ignore it");
						
					} else {
						
						// Any other exception ends the route as an error: no upload, both id
						// counters advanced, service stopped.
						Log.d("general_service", "job: " + job.getCommand().getName() + " with ID: " + job.getId());
						Log.d("general_service", "result: " + job.getCommand().getFormattedResult());
						FileLog.writeFile(".-.-.-.-.-.-.-.-.-.-.----");
						FileLog.writeFile("[OBD GENERAL] ==> job: " + job.getCommand().getName());
						FileLog.writeFile("[OBD GENERAL] ==> result: " + job.getCommand().getFormattedResult());
						FileLog.writeFile(".-.-.-.-.-.-.-.-.-.-.----");
						endRouteInError();
						return;
					}
				}
			}

			// Also true for a job that was not NEW and was skipped above, so it too reaches
			// updateTrackWithCmd.
			if (executeCmd) {
				Log.d("general_service",
						"job: " + job.getCommand().getName()
								+ " with ID: " + job.getId());
				
				FileLog.writeFile("[OBD GENERAL] ==> job: " + job.getCommand().getName());
				
				Log.d("general_service",
						"result: " + job.getCommand().getFormattedResult());

				FileLog.writeFile("[OBD GENERAL] ==> result: " + job.getCommand().getFormattedResult());
				// Runs on this consumer thread, so the queueJob and endRoute calls made inside it
				// happen here as well.
				updateTrackWithCmd(job.getCommand());

			} else {
				
				
				FileLog.writeFile("[OBD GENERAL] ==> ERROR: " + job.getCommand().getName() + " with ID: " + job.getId());
				Log.d("general_service", "==> ERROR: " 
						+ job.getCommand().getName()
						+ " with ID: " + job.getId());
			}

		}
	}

	/**
	 * Clears the running flag when the queue is empty, under the lock queueJob checks the flag
	 * under, so a job queued meanwhile is either taken by this consumer or starts a new one.
	 */
	private boolean hasQueuedJobs() {
		synchronized (jobsQueue) {
			isQueueRunning = !jobsQueue.isEmpty();
			return isQueueRunning;
		}
	}


	/**
	 * This method initializes the new track, and clears all the variables
	 * 
	 */
	protected void initNewTrack() {

		// Called once per connection from proccessSupportedPIDsAnswer; it must run before the
		// looping threads start because it clears stopObdPoolThread.
		Intent notificationIntent = new Intent(this, PrincipalActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_notificaciones_auto)
				.setTicker(getText(R.string.text_not_normaltracker)).setWhen(System.currentTimeMillis())
				.setContentTitle(getText(R.string.notification_drivepro_general))
				.setContentText(getText(R.string.notification_drivepro_general)).setContentIntent(pendingIntent).build();
		// Keeps the service in the foreground while recording; onDestroy calls
		// stopForeground(true).
		startForeground(1409, notification);
		currentTrack = new Track();
		// The database's current-track values are cleared before new ones are written for this
		// route.
		dbService.resetCT();

		noDataCounter = 0;
		timeSinceLastSpeedAlert = 0;
		Log.e("app", "fix time");
		// Starting the clock now means the poller's first server registration happens about a
		// minute into the route.
		timeLastRouteCheck = System.currentTimeMillis();
		// Items stored before the server replies carry a null server id; the registration callback
		// later calls updateAllNotificationsWithIdServer for this idTrack.
		globalRouteIdServer = null;
		// The first rest alert is due two hours after the track starts.
		timeRestAlert = System.currentTimeMillis() + 7200000L; // -------- 2 hours
		Intent intent = new Intent("auto_clear_main_window");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		totalKms = 0;
		// With a stored counter of 12 the track id is 80000012; sendRouteData later stores
		// 80000012 − 80000000 + 1 = 13 back as the next counter.
		idTrack = 80000000 + dbService.getConfigParameter("idroutegeneralobd");
		isAccurateRoute = dbService.getBooleanConfigParameter("isroutehighaccuracy") || dbService.getBooleanConfigParameter("ispowerconnected");
		
		// Route type 1 for accurate routes, -1 otherwise, stored with the current track.
		if (isAccurateRoute) {
			dbService.updateCTValue("routetype", 1);
		} else {
			dbService.updateCTValue("routetype", -1);
		}
		
		Intent iGPS = new Intent(this, GPSTracker.class);
		startService(iGPS);
		dbService.updateConfigParameter("isgeneralobd", 1);
		dbService.updateConfigParameter("lastobdocnnected", 1);

		SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmm");
		Date now = new Date();
		String date = formatDate.format(now);
		// Epoch milliseconds of the start, stored as text.
		dbService.updateCTValue("initdateepochtime", String.format("%d", now.getTime()));

		// Minute-precision start date as a 12-digit yyyyMMddHHmm string; createRouteInServer sends
		// it as both begin_date and end_date.
		currentTrack.setStartDate(date);
		currentTrack.setInitDate(now);
		currentTrack.setKmServer("0");
		currentTrack.setNumSpeedAlarms(0);
		currentTrack.setNumAccelerations(0);
		currentTrack.setNumBreaks(0);
		// obdID comes from the reset answer, which the single consumer handles before this
		// supported-PIDs answer.
		currentTrack.setObdId(obdID);

		// The seed 5 km/h is the previous speed for the first sample: a first reading of 10 km/h
		// gives (2.78 − 1.39) / 1 = 1.39 m/s², under the alert threshold.
		lastSpeed = 5;
		lastCalculatedLoad = 0;
		timeLastDistance = 0;
		
		accumuationFuel = 0;
		distanceFromLastFuelValue = 0;
		
		Intent intentStartRoute = new Intent("ctc_bluetoothservice_broadcast");
		intentStartRoute.putExtra("type_broadcast", "ctc_startroute_broadcast");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentStartRoute);
		
		
		// Must be cleared before the looping threads are created, or they would exit on their
		// first check.
		stopObdPoolThread = false;
		
		FileLog.writeFile("BLUETOOTH RECEIVEING started");
		// Set last; AlarmReceiver, mReceiver, onCreate's recovery and the error paths all read
		// this flag to tell whether a route is running.
		dbService.updateConfigParameter("isbluetoothreceiving", 1);
		dbService.updateConfigParameter("configrouteidserver", null);
		
	}
	

	/**
	 * Registers the route on the server before it ends, sending fixed "1" values for the
	 * coordinates and obd_link and the start date for both dates; the reply arrives in
	 * onHttpTaskDataComplete.
	 */
	private void createRouteInServer() {


		// The retry clock is reset before sending, so a failed or slow request is retried a minute
		// later by the poller.
		timeLastRouteCheck = System.currentTimeMillis();
		long timeCreationRoute = System.currentTimeMillis();

        List<NameValuePair> url = new LinkedList<NameValuePair>();
        url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes"));

        // The cipher is set up lazily before a token is made.
        if(!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }

        String token = CTCSecurity.generateToken();
        // A null token stops the whole service, not only this request.
        if(token == null) {
            Log.d("app", "Error al crear el token de seguridad");
            stopSelf();
            return;
        }

	    List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("sec", token));
	    params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
	    params.add(new BasicNameValuePair("origin_latitude", "1"));
	    params.add(new BasicNameValuePair("origin_longitude", "1"));
	    params.add(new BasicNameValuePair("begin_date", currentTrack.getStartDate()));
	    params.add(new BasicNameValuePair("end_date", currentTrack.getStartDate()));
	    params.add(new BasicNameValuePair("obd_link", "1"));
	    params.add(new BasicNameValuePair("destination_latitude", "1"));
	    params.add(new BasicNameValuePair("destination_longitude", "1"));

	    FileLog.writeFile("[OBD General] ==> Loaded all the obd notifications to send to the server");
	    FileLog.writeFile("Preparing variables to send route");

	    HttpRegisterRouteRealTime routeRegister = new HttpRegisterRouteRealTime(this, "post");
		routeRegister.setContext(this);
		routeRegister.execute(url, params);

		FileLog.writeFile("[OBD General] ==> Route sent ------");
	  	Log.d("obd", "route sent");

	}


	/**
	 * Method to end a non real-time route
	 */
	protected synchronized void endRoute() {

		Log.d("OBD", "ENTRADO EN END ROUTE-------------------------------");
		FileLog.writeFile("ENTRADO EN END ROUTE-------------------------------");
		dbService.insertEventInfo(context.getString(R.string.event_finish));
		// The write's result is only logged; the check below reads the flag back instead.
		boolean r = dbService.updateConfigParameter("isbluetoothreceiving", 0);
		
		dbService.updateConfigParameter("last_route_sent_time", System.currentTimeMillis());

		FileLog.writeFile("[OBD GENERAL] ==> Changed state of Bluetooth Receiving");

		// If the flag still reads as set, waits 5 s and writes it again with the send time.
		if (dbService.getBooleanConfigParameter("isbluetoothreceiving")) {
			FileLog.writeFile("[OBD GENERAL] ==> The Bluetooth receiving didn't get to be 0, waiting 5 secs...");
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			dbService.updateConfigParameter("isbluetoothreceiving", 0);
			dbService.updateConfigParameter("last_route_sent_time", System.currentTimeMillis());
		}

		FileLog.writeFile("Bluetooth Receiving disabling returned " + r);
		Intent iGPS = new Intent(this, GPSTracker.class);
		stopService(iGPS);


		FileLog.writeFile("Is it going to be sended? " + shouldUpdateToServer);
		
		try {
			// Closing the socket makes any pending read or write on it fail.
			sock.close();
			FileLog.writeFile("[OBD GENERAL] ==> Socket closed in endRoute");
		} catch (Exception e) {
			Log.d("GeneralOBD", "[OBD GENERAL] ==> Error!! Socket closed in endRoute");
			FileLog.writeFile("[OBD GENERAL] ==> Error!! Socket closed in endRoute");
		}
		
		// Dropping pending jobs and raising the stop flag keeps the looping threads and the
		// consumer from sending more commands on the closed socket.
		jobsQueue.clear();
		isQueueRunning = false;
		stopObdPoolThread = true;
		
		// Uploading ends in stopSelf from the registration callback or from sendRouteData's own
		// stop paths; not uploading stops the service here.
		if (shouldUpdateToServer) {
			FileLog.writeFile("[OBD GENERAL] ==> Will enter in sendRouteData");
			try {
				sendRouteData();
			} catch (Exception e) {
				FileLog.writeFile("[OBD GENERAL] ==> SendRoute threw an exception " + e.getMessage());
				FileLog.writeFile("[OBD GENERAL] ==> SendRoute threw an exception " + e.getCause());
			}
		} else {
			FileLog.writeFile("[OBD GENERAL] ==> Route will not be updated, and it will be called to onDestroy");
			stopSelf();
		}
		
		try {
			// Blocks the calling thread 3 s after the upload or stop has been started.
			Thread.sleep(3000);
		} catch (Exception e) {
		}
		
		
	}


	/**
	 * Will stop the route with an error
	 */
	private void endRouteInError() {

		FileLog.writeFile(".-.-.-.-.-.-.-.-.-.-.----");
		FileLog.writeFile("General OBD Execute Command error. Closing Route.");
		FileLog.writeFile(".-.-.-.-.-.-.-.-.-.-.----");

		try {
			sock.close();
			Log.d("GeneralOBD", "end route in error");
		} catch (Exception e) {

		}

		jobsQueue.clear();
		isQueueRunning = false;
		stopObdPoolThread = true;		

		dbService.updateConfigParameter("isbluetoothreceiving", 0);
		dbService.updateConfigParameter("last_route_sent_time", System.currentTimeMillis());

		Intent iGPS = new Intent(this, GPSTracker.class);
		stopService(iGPS);

		int routeId = dbService.getConfigParameter("idroutepoints");
		dbService.updateConfigParameter("idroutepoints", routeId+1);

		int idTrack = dbService.getConfigParameter("idroutegeneralobd");
		idTrack++;
		dbService.updateConfigParameter("idroutegeneralobd", idTrack);

		stopSelf();

	}


	/********************************************************************/
	/**************************		 Updating UI		*****************/
	/********************************************************************/
	

	
	/**
	 * Method that uptates track and pending tracks. In case of a PID, it also saves it in the database.
	 * 
	 * @param cmd the command to update.
	 */
	private void updateTrackWithCmd(ObdCommand cmd) {
				
		// Refreshed for every handled answer, which keeps onStartCommand's 60-second watchdog from
		// firing.
		timeLastCommandExecuted = System.currentTimeMillis();
		
		if (cmd.getName().equals(AvailableCommandNames.SPEED.getValue())) {

			// Speed drives the current-track values, the average, distance, alerts and
			// acceleration.
			int speed = ((SpeedObdCommand) cmd).getMetricSpeed();
			
			dbService.updateCTValue("speedint", speed);
			dbService.updateCTValue("speedfixed", speed);
			currentTrack.setSpeed(speed);
			
			
			currentTrack.setSpeedServer(speed);
			dbService.updateCTValue("avgspeed", currentTrack.getAvgSpeed());
			
			checkSpeedAlerts(speed);
			
			// Updated only after checkSpeedAlerts, which needs the previous speed for crossing and
			// acceleration.
			lastSpeed = speed;

		} else if (cmd.getName().equals(AvailableCommandNames.SUPPORTED_PIDS.getValue())) {

			// Starts the track on the first answer and checks the ECU count on later ones.
			proccessSupportedPIDsAnswer(cmd);

		} else if (cmd.getName().equals(AvailableCommandNames.SUPPORTED_PIDS20TO40.getValue())) {

			// Extends the supported list with the higher PID range.
			supportedPIDs.addAll(((SupportedPids20To40) cmd).getSupportedPIDs());

		} else if (cmd.getName().equals(AvailableCommandNames.SUPPORTED_PIDS40TO60.getValue())) {

			supportedPIDs.addAll(((SupportedPids40To60) cmd).getSupportedPIDs());

		} else if (cmd.getName().equals(AvailableCommandNames.RESET.getValue())) {

			// The reset answer's formatted text becomes the OBD id.
			obdID = cmd.getFormattedResult();

		} else if (cmd.getName().equals(AvailableCommandNames.ENGINE_RPM.getValue())) {

			// A good RPM answer disarms the speed NO DATA counting.
			wasRPMNoData = false;
			lastRpm = ((EngineRPMObdCommand) cmd).getRPM();
			dbService.updateCTValue("rpm", lastRpm);
			currentTrack.setRPM(lastRpm);
			
			// Detecting possible finishing of the route (idle engine)
			if (lastRpm == 0) {
				
				// The first zero starts the idle clock; later zeros compare against it.
				if (!isRPMCountingZero) {
					
					isRPMCountingZero = true;
					rpmLastValueDifferentZero = System.currentTimeMillis();
					FileLog.writeFile("[OBD GENERAL] ==> Started counter for RPM");
					Log.e("GeneralOBD", "Started counter for RPM");
					
				} else {
					
					long timeNow = System.currentTimeMillis();
					
					// 15 × 60 × 1000 = 900000 ms: zero RPM from t onward ends the route, with
					// upload, at the first zero answer more than 15 minutes after t.
					if (timeNow - rpmLastValueDifferentZero > 15 * 60 * 1000) {
						
						FileLog.writeFile("[OBD GENERAL] ==> Finish route because RPM has been zero more than time limit");
						Log.e("GeneralOBD", "Finished route!! because RPM");
						shouldUpdateToServer = true;
						endRoute();
						return;
						
					}
				}
				
			} else {
				
				// Any nonzero RPM stops the idle clock, so the next zero starts a new 15-minute
				// wait.
				isRPMCountingZero = false;
			}
			

		} else if (cmd.getName().equals(AvailableCommandNames.DISTANCE_TRAVELED_AFTER_CODES_CLEARED.getValue())) {

			// Nothing to update for this command

		} else if (cmd.getName().equals(AvailableCommandNames.DTC_NUMBER.getValue())) {
			// Both branches reset dtcList and queue the trouble-code and stored-code requests; a
			// count of 0 also writes an empty list to the DTC data first.
			dtcCount = ((DtcNumberObdCommand) cmd).getCodeCount();
			Log.e("number DTCS", "Number dtcs returned " + dtcCount);
			FileLog.writeFile("Number dtcs returned " + dtcCount);
			if (dtcCount == 0) {

				dtcList = new ArrayList<String>();

				dbService.insertArrayDTCInDTCData(dtcList);

				queueJob(new ObdCommandJob(new TroubleCodesObdCommand()));
				queueJob(new ObdCommandJob(new StoredTroubleCodesObdCommand()));

				
			} else {

				dtcList = new ArrayList<String>();
				queueJob(new ObdCommandJob(new TroubleCodesObdCommand()));
				queueJob(new ObdCommandJob(new StoredTroubleCodesObdCommand()));
				
			}
			
		} else if (cmd.getName().equals(AvailableCommandNames.TROUBLE_CODES.getValue())) {

			// Replaces the list with the trouble-code answer, which is also stored without
			// updating existing rows.
			dtcList = ((TroubleCodesObdCommand) cmd).getDtcList();
			
			ArrayList<String> listDTCCodes = ((TroubleCodesObdCommand) cmd).getDtcList();
			dbService.insertArrayDTCDataWithoutUpdate(listDTCCodes, false);
	
		} else if (cmd.getName().equals(AvailableCommandNames.STORED_DTC.getValue())) {
			
			// Return if there are already the ones obtained in the previous query
			if (dtcCount == dtcList.size()) {
				return;
			}
			
			// Stored codes are appended to the trouble-code list, so the merged list is what gets
			// saved and checked.
			ArrayList<String> dtcListAux = ((StoredTroubleCodesObdCommand) cmd).getDtcList();
			
			for (int i = 0; i < dtcListAux.size(); i++) {
				dtcList.add(dtcListAux.get(i));
			}

			ArrayList<DTCRealTime> listDTCRealTime = new ArrayList<DTCRealTime>();

			// Every merged code is stored as a real-time DTC for this track, with the current
			// server id, which may still be null.
			for (String codeDTC : dtcList) {
				
				DTCRealTime dtcRealTime = new DTCRealTime();
				dtcRealTime.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
				dtcRealTime.setRouteIdServer(globalRouteIdServer);
				dtcRealTime.setDtcCode(codeDTC);
				listDTCRealTime.add(dtcRealTime);
				
				listDTCsForMixpanel.add(codeDTC);

			}
			
			if (listDTCsForMixpanel.size() != 0) {
				MixpanelHelper.addListDTCs(this, "obd_errors", listDTCsForMixpanel);
			}

			dbService.insertArrayDTCRealTime(idTrack, listDTCRealTime);
			
			// Codes that are not in the merged list can be marked solved in the database.
			dbService.findAndUpdateSolvedDTCs(dtcList);
			
			// Only the stored-code answer is written with the true flag.
			dbService.insertArrayDTCDataWithoutUpdate(dtcListAux, true);

			// An empty merged list returns early, skipping the value-PID step below.
			if (dtcList.size() == 0) {
				return;
			}

		} else if (cmd.getName().equals(AvailableCommandNames.VIN_CODE.getValue())) {
			String vin = ((VinObdCommand) cmd).getVin();

			// Whitespace is trimmed before the VIN is stored in the current track, the Track and
			// config.
			vin =  vin.trim();
			
			FileLog.writeFile("VIN result in the updCommand " + cmd);
			dbService.updateCTValue("vin", vin);
			currentTrack.setVin(vin);
			dbService.updateConfigParameter("lastvin", vin);
			
			MixpanelHelper.addPropertyToUser(this,"vin", ((VinObdCommand) cmd).getVin());

		} else if (cmd.getName().equals(AvailableCommandNames.ASK_PROTOCOL_OBD.getValue())) {

			try {
                // Keeps the second ", "-separated token of the answer: "X, Y" gives "Y". With
                // fewer tokens the index throws, which is handled as no data and ends the route
                // without upload.
                String[] tokens = cmd.getResult().split(", ");

                dbService.updateConfigParameter("obdprotocolbeinguse", tokens[1]);
                ObdProtocol.protocol = tokens[1];

                ObdProtocol.processProtocol();
            } catch(Exception e) {
                // Case for no data when asking for the protocol
                FileLog.writeFile("[OBD GENERAL] ==> NoData before starting the route, so ending it");
                Log.d("GeneralOBD", "[OBD GENERAL] ==> NoData before starting the route, so ending it");
                shouldUpdateToServer = false;
                endRoute();
                return;
            }
		} else if (cmd.getName().equals(AvailableCommandNames.MASS_AIR_FLOW.getValue())) {

			// Fuel-type config 0 selects the gasoline formula; any other value selects diesel.
			int fuel_opt = dbService.getConfigParameter("configfueltype");

			if (fuel_opt == 0) {

				// A speed of 0 would be a division by zero in the formula, so the sample is
				// skipped.
				if (lastSpeed != 0) {
					//obtain fuel for gasoline
					getFuelNewFormulaGasoline(((MassAirFlow) cmd).getValue());
				}

			} else {

				// Diesel also needs a nonzero load, which multiplies the fuel flow.
				if (lastSpeed != 0 && lastCalculatedLoad != 0) {
					//obtain fuel for diesel
					getFuelNewFormulaDiesel(((MassAirFlow) cmd).getValue());
				}
			}

		} else if (cmd.getName().equals(AvailableCommandNames.LOAD_VALUE.getValue())) {

			lastCalculatedLoad = ((CalculatedLoadValueObdCommand) cmd).getPercentage();
		}
		
		// Only commands flagged as value PIDs are stored, with the launcher's last position and
		// the current server id.
		if (cmd.getValuePid()) {
			PID pid = getPidFromCmd(cmd);

			pid.setLat(lastLat);
			pid.setLng(lastLng);
			pid.setRouteIdServer(globalRouteIdServer);
			pid.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
			dbService.insertPIDRealTime(idTrack, pid);
		}

	}

	/**
	 * Analyze given the data, the different ecusn at a parent or children route scenario
	 * 
	 * @param cmd the
	 *            input from te car
	 */
	protected void proccessSupportedPIDsAnswer(ObdCommand cmd) {

		// The first answer while initializing records the ECU baseline, starts the track, queues
		// protocol, DTC-count and VIN requests and starts both looping threads.
		if (isInitializing) {
			numEcusAnswering = ((SupportedPidsObdCommand) cmd).getNumEcus() - 2;
			isInitializing = false;

			// initNewTrack runs before the threads are created because it clears their stop flag.
			initNewTrack();
			Log.e("Calling", "Calling OBD answer 0100 parent");

			// These three requests go behind whatever setup jobs are still queued.
			queueJob(new ObdCommandJob(new AskProtocolObdCommand()));
			queueJob(new ObdCommandJob(new DtcNumberObdCommand()));
			queueJob(new ObdCommandJob(new VinObdCommand()));

			createObdPoolingThread();
			
			// To send all the pids requested before the init (Adding vin code, which
			// is mandatory)
			createPidLauncherThread();

			numDiffEcusForStopping = 0;

		} else {

			// Later answers are compared as getNumEcus() minus 1 against the baseline, which the
			// first answer set as getNumEcus() minus 2.
			int numEcusNow = ((SupportedPidsObdCommand) cmd).getNumEcus() - 1;

			if (numEcusAnswering != numEcusNow) {

				// Mismatches count only while consecutive; a match resets the count, so with a
				// baseline of 1 five answers of 2 in a row end the route with upload.
				numDiffEcusForStopping++;

				FileLog.writeFile("Different number ecus expected " + numDiffEcusForStopping);
				Log.d("GeneralOBD", "Different number ecus expected");

				// End the route after too many answers with a different number of ECUs
				if (numDiffEcusForStopping >= MAX_TRIES_BEFORE_ENDING_WITH_ECUS) {

					FileLog.writeFile("[OBD GENERAL] ==> Finish route with different ECUS");
					Log.d("GeneralOBD", "Finished route!!");
					shouldUpdateToServer = true;
					endRoute();

				}

			} else {
				numDiffEcusForStopping = 0;
			}

		}

	}
	

	/**
	 * Adds the distance since the previous speed sample, then checks over-speed and acceleration
	 * or braking.
	 */
	private void checkSpeedAlerts(int speed) {
		
		// A timeDiff of 1 s stands for the first sample, which has no previous time.
		double timeDiff = 1f;
		
		if (timeLastDistance == 0) {
			timeLastDistance = System.currentTimeMillis();
			FileLog.writeFile("First init speed");
		} else {
			
			long newTimeDistance = System.currentTimeMillis();
			
			// Elapsed time in seconds: 72 km/h = 20 m/s held for 2 s adds 40 m, i.e. 0.04 km.
			timeDiff = (double) (newTimeDistance - timeLastDistance) / 1000f;		
			float speedMetersSecond = ((float) speed) * KMH_TO_MS_FACTOR;
			// dividing for 1000, because kms.
			float toKms = (float) (speedMetersSecond * timeDiff) / 1000f;
			totalKms += toKms;
			
			// One decimal, with commas replaced by points for locales that write decimal commas.
			dbService.updateCTValue("stringkm", String.format("%.1f", totalKms).replace(",", "."));
			currentTrack.setKmServer(String.format("%.1f", totalKms).replace(",", "."));
			
			FileLog.writeFile("New distance: " + speed + "km/h -- " + timeDiff + "s -- " + 
			String.format("%.1f", toKms).replace(",", ".") + " calculated -- " + String.format("%.1f", totalKms).replace(",", ".") + " total");
			timeLastDistance = newTimeDistance;
		}
		
		
		// Counts only an upward crossing of 125 km/h, and at most one per 180000 ms (3 minutes):
		// 120→130 at t counts, a dip and return at t+2 min does not, one at t+4 min does.
		if (lastSpeed <= 125 && speed > 125) {

			long timeNow = System.currentTimeMillis();

			if (timeNow - timeSinceLastSpeedAlert >= 180000L) {
				currentTrack.addNumSpeedAlarms();
				dbService.updateCTValue("nspeedalarm", currentTrack.getNumSpeedalarms());
				currentTrack.addScore();
				dbService.updateCTValue("score", currentTrack.getScore());

				saveEventRoute("limit_speed");
				playNotification();
				Intent intent = new Intent("ctc_bluetoothservice_broadcast");
				intent.putExtra("type_broadcast",
						"ctc_alert_broadcast");
				intent.putExtra("type", "speed");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

				timeSinceLastSpeedAlert = timeNow;
			}

		}

		// Calculating acceleration using a delta:
		float acceleration = calculateAcceleration(speed, timeDiff);


		// Each sample beyond ±2.9 m/s² adds one acceleration or braking alert, a score update and
		// an event.
		if (acceleration > ACCELERATION_FACTOR_TO_UPDATE_ALERTS) { 	
			
			
			currentTrack.addNumAccelerations();
			dbService.updateCTValue("naccalarm",
					currentTrack.getNumAccelerations());
			currentTrack.addScore();
			dbService.updateCTValue("score", currentTrack.getScore());
			saveEventRoute("acc");
			
		} else if (acceleration < -ACCELERATION_FACTOR_TO_UPDATE_ALERTS) { 	
			
			
			currentTrack.addNumBreaks();
			dbService.updateCTValue("nbreakalarm", currentTrack.getNumBreaks());
			currentTrack.addScore();
			dbService.updateCTValue("score", currentTrack.getScore());
			saveEventRoute("break");
			
			
			// Hard braking that ends at 0 km/h also broadcasts the crash event.
			if (speed == 0) {
				Intent intent = new Intent("ctc_bluetoothservice_broadcast");
				intent.putExtra("type_broadcast", "ctc_crash_broadcast");
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
			
		}		
	}
	
	
	/**
	 * Returns (v − v_prev) / Δt in m/s²: 36 to 54 km/h over 2 s is (15 − 10) / 2 = 2.5, under the
	 * threshold.
	 */
	private float calculateAcceleration(int speed, double timeDiff) {
		
		float lastSpeedConv = lastSpeed * KMH_TO_MS_FACTOR; 
		float speedConv = speed * KMH_TO_MS_FACTOR; 

		return (speedConv - lastSpeedConv) / (float) timeDiff;
		
	}


	/**
	 * Get the internal evt information and insert it into the correct database bd - to be trainsformed in atomic
	 * parameters to the other arhce
	 * 
	 * @param type
	 *            the type of the event
	 */
	private void saveEventRoute(String type) {

		// Stores an event at the position currently saved in config, tagged with the track id and
		// current server id.
		EventRoute evt = new EventRoute();

		double lat = dbService.getDoubleConfigParameter("lastpositionknownlat");
		double lng = dbService.getDoubleConfigParameter("lastpositionknownlng");
		
		Location evtLocation = new Location("");
		evtLocation.setLatitude(lat);
		evtLocation.setLongitude(lng);


		evt.setRoute(idTrack);
		evt.setType(type);
		evt.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
		evt.setRouteIdServer(globalRouteIdServer);
		// If copying the coordinates throws, the event is not stored.
		try {
			evt.setLat(evtLocation.getLatitude());
			evt.setLng(evtLocation.getLongitude());

			
		} catch (Exception e) {
			return;
		}

		dbService.insertEvent(evt);
	}
	
	
	/**
	 * Get the internal evt information and insert it into the correct database bd - to be trainsformed in atomic
	 * parameters to the other arhce
	 * 
	 * @param type
	 *            the type of the event
	 */
	private void saveEventRoute(String type, double lat, double lng) {

		// Same as the other saveEventRoute but with the coordinates given by the caller.
		EventRoute evt = new EventRoute();

		Location evtLocation = new Location("");
		evtLocation.setLatitude(lat);
		evtLocation.setLongitude(lng);
		

		evt.setRoute(idTrack);
		evt.setType(type);
		evt.setCreated_at(RealTimeRoutesMethods.getFormatDateForRealTime());
		evt.setRouteIdServer(globalRouteIdServer);
		
		try {
			evt.setLat(evtLocation.getLatitude());
			evt.setLng(evtLocation.getLongitude());

			
		} catch (Exception e) {
			return;
		}

		dbService.insertEvent(evt);
	}
	
	
	/**
	 * Plays the default notification sound through notification id 0, so each call replaces the
	 * last; exceptions are only printed.
	 */
	private void playNotification() {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Notification n = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.ic_notificaciones_auto)
                    .setSound(notification).build();
            // Only the sound and the icon the platform requires are set on this notification.
            notificationManager.notify(0, n);
        } catch (Exception e) {
            e.printStackTrace();
        }
	}
	
	@SuppressWarnings("deprecation")
	private void generateNotification() {
        // Shows the connection-error notification; tapping it opens PrincipalActivity with its
        // parent stack, and it cancels itself when tapped.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent resultIntent = new Intent(this, PrincipalActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(PrincipalActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
            BLUETOOTH_ERROR_NOTIFICATION_ID,PendingIntent.FLAG_UPDATE_CURRENT
        );

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_notificaciones_err)
            .setContentTitle("Drive Pro OBD")
            .setDefaults(Notification.DEFAULT_SOUND)
            .setLights(Color.RED, 500, 4000).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.bt_error)))
            .setOnlyAlertOnce(true)
            .setContentText(getString(R.string.bt_error));

        mBuilder.setContentIntent(resultPendingIntent);
        mNotificationManager.notify(BLUETOOTH_ERROR_NOTIFICATION_ID, mBuilder.build());
	}
	
	
	@SuppressWarnings("deprecation")
	private void createNotification() {

		
		// Shows the DTC notification under id 1; tapping opens AvisoObdErrorActivity with its
		// parent stack.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Intent resultIntent = new Intent(this, AvisoObdErrorActivity.class);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the back stack
		stackBuilder.addParentStack(AvisoObdErrorActivity.class);
		// Adds the Intent to the top of the stack
		stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);

		
		NotificationCompat.Builder mBuilder = 
		        new NotificationCompat.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.ic_notificaciones_err)
				.setContentTitle("Drive Pro OBD")
				.setDefaults(Notification.DEFAULT_SOUND)
				.setLights(Color.RED, 500, 4000)
				.setStyle(
						new NotificationCompat.BigTextStyle()
								.bigText(getString(R.string.notification_msg)))
				.setOnlyAlertOnce(true)
				.setContentText(getString(R.string.context_text_dtc));


		mBuilder.setContentIntent(resultPendingIntent);
		int mId = 1;
		mNotificationManager.notify(mId, mBuilder.build());

	}

	/**
	 * Send the data of a route to the server.
	 * 
	 * @throws NullPointerException
	 */
	@SuppressWarnings("deprecation")
	private void sendRouteData() throws NullPointerException {
		
		// Obtaining the route points
		dbService.updateConfigParameter("isbluetoothreceiving", 0);

		// Send time is recorded before the point id is advanced.
		dbService.updateConfigParameter("last_route_sent_time", System.currentTimeMillis());
				
		// Clears the stored server route id; the id is kept in routeIdServerSave below.
		dbService.updateConfigParameter("configrouteidserver", null);
		
		// The points of the ending route are read under the old id after the id is advanced, so
		// new points go to a fresh id.
		int routeId = dbService.getConfigParameter("idroutepoints");
		dbService.updateConfigParameter("idroutepoints", routeId+1);
		// Snapshot of the server id, used for all later decisions in this method.
		String routeIdServerSave = globalRouteIdServer;
		ArrayList<RoutePointRealTime> listRealTimePoints = dbService.getRouteById(routeId);
		ArrayList<LatLng> pointList = RealTimeRoutesMethods.getCoordinatesFromRoutePoints(listRealTimePoints);
		
		//obtaining information to send to mixpanel
		MixpanelHelper.addPropertyToUser(this, "sin_obd", "false");
		MixpanelHelper.addPropertyToUser(this, "tipo_obd", dbService.getStringConfigParameter("obdname"));
		MixpanelHelper.addPropertyToUser(this, "bluetooth_activo", "true");
		// Stores a parked position only when some location provider has a last known fix.
		updateCarParkLocation();

		currentTrack.setRoutePointsId(routeId);
		currentTrack.setId(idTrack);
				
		// A distance such as "0.9" is under the 1 km minimum: the server route, if any, is deleted
		// and all local data for the track is removed before the service stops.
		if(Float.parseFloat(currentTrack.getKmServer())<MIN_KM_TO_SAVE_ROUTE){
			//delete route and stop service, the route is not valid.
            if(routeIdServerSave != null) {
                deleteRouteInServer(routeIdServerSave);
            }
            	dbService.insertEventInfo(context.getString(R.string.event_1km));
				dbService.deletePIDs(idTrack);
				dbService.deleteDTC(idTrack);
				dbService.deleteUpload(idTrack);
				dbService.deleteEvents(idTrack);
				dbService.deleteRoutePoints(routeId);
				FileLog.writeFile("[OBD General] ==> Route ignored since it was less than 1km");
				Log.d("obd_general", "[OBD General] ==> Route ignored since it was less than 1km");
				stopSelf();
				return;			
		}
		
		Log.d("BluetoothService", "Ended route with ID: " + routeId);

		// With no GPS points, start and end coordinates are sent as 0.0.
		if (pointList.size() == 0) {
			
			currentTrack.setStartLatitude(0.0);
			currentTrack.setStartLongitude(0.0);
			currentTrack.setEndLatitude(0.0);
			currentTrack.setEndLongitude(0.0);
			MixpanelHelper.addPropertyToUser(this, "gps_activo", "false");
			
			
		} else {
			
			currentTrack.setStartLatitude(pointList.get(0).latitude);
			currentTrack.setStartLongitude(pointList.get(0).longitude);
	
			currentTrack.setEndLatitude(pointList.get(pointList.size() - 1).latitude);
			currentTrack.setEndLongitude(pointList.get(pointList.size() - 1).longitude);
			MixpanelHelper.addPropertyToUser(this, "gps_activo", "true");
			
		}
		
		

		// End date uses the same minute-precision format as the start date.
		SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmm");
		Date now = new Date();
		String date = formatDate.format(now);
		currentTrack.setEndDate(date);

		List<NameValuePair> url = new LinkedList<NameValuePair>();
		
		FileLog.writeFile("/****************************************/");		
		FileLog.writeFile("/****************************************/");
		FileLog.writeFile("Incoming Fuel results");
		FileLog.writeFile("/****************************************/");
		FileLog.writeFile("/****************************************/");

		FileLog.writeFile("Total Fuel4 (XTOOL): ");
		FileLog.writeFile("Kms: " + currentTrack.getKmServer());
		
		FileLog.writeFile("[Total fuel with accumulation] => " + accumuationFuel);

		// accumuationFuel of 1.236 becomes "1.24"; the comma replacement covers locales that
		// format with a decimal comma.
		stringConsumption = String.format("%.2f", accumuationFuel);
		stringConsumption = stringConsumption.replaceAll(",", ".");
		
		currentTrack.setFuel(Float.parseFloat(stringConsumption));		

		
		// Type 1 for a logged user on an accurate route, 3 for a logged user otherwise, 2 when no
		// user is logged in.
		if (dbService.getBooleanConfigParameter("isuserlogged")) {
			if (isAccurateRoute) {
				currentTrack.setType(1);								
			} else {
				currentTrack.setType(3);
			}
		} else {
			currentTrack.setType(2);			
		}
		
		FileLog.writeFile("Sending end route for route " + routeIdServerSave);
		Log.e("app", "Sending point to server");
		
		// With a server id the route is updated at its own URL, otherwise a new route is created.
		if (routeIdServerSave != null) {
			url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + routeIdServerSave));
		} else {
			url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes"));
		}

        if(!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }

        String token = CTCSecurity.generateToken();
        if(token == null) {
            Log.d("app", "Error al crear el token de seguridad");
            stopSelf();
            return;
        }

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("sec", token));
        params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
        params.add(new BasicNameValuePair("origin_latitude", "" + currentTrack.getStartLatitude()));
        params.add(new BasicNameValuePair("origin_longitude", "" + currentTrack.getStartLongitude()));
        params.add(new BasicNameValuePair("destination_latitude", "" + currentTrack.getEndLatitude()));
        params.add(new BasicNameValuePair("destination_longitude", "" + currentTrack.getEndLongitude()));
        params.add(new BasicNameValuePair("begin_date", currentTrack.getStartDate()));
        params.add(new BasicNameValuePair("end_date", currentTrack.getEndDate()));
        params.add(new BasicNameValuePair("obd_link", "" + currentTrack.getType()));
        params.add(new BasicNameValuePair("fuel_consumption", stringConsumption + ""));
        params.add(new BasicNameValuePair("total_kilometers", currentTrack.getKmServer()));
        params.add(new BasicNameValuePair("num_speeding", "" + currentTrack.getNumSpeedalarms()));
        params.add(new BasicNameValuePair("num_sudden_acceleration", "" + currentTrack.getNumAccelerations()));
        params.add(new BasicNameValuePair("num_halt", "" + currentTrack.getNumBreaks()));
        params.add(new BasicNameValuePair("avg_speed", currentTrack.getAvgSpeed() + ""));                
        params.add(new BasicNameValuePair("obd_device_reference", currentTrack.getObdId()));

        params.add(new BasicNameValuePair("vin", currentTrack.getVin()));
        params.add(new BasicNameValuePair("score", currentTrack.getScore() + ""));

        FileLog.writeFile("[OBD General] ==> Loaded all the route parameters to send to the server");

        // Getting the streets through geolocation - this parameters are null if the gps is not given
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        // Up to three geocoder tries per end; each failed try adds another null begin_address pair
        // before the successful one, if any.
        List<Address> addressesStart = null;
        for (int k = 0; k < 3; k++) {
            try {
                addressesStart = geocoder.getFromLocation(currentTrack.getStartLatitude(), currentTrack.getStartLongitude(), 1);
            } catch (IOException e1) {
            }

            if (addressesStart != null && addressesStart.size() > 0) {
                params.add(new BasicNameValuePair("begin_address", addressesStart.get(0).getAddressLine(0)));
                break;
            } else {
                params.add(new BasicNameValuePair("begin_address", null));
            }
        }

        List<Address> addressesEnd = null;
        // Same three-try lookup for the end address.
        for (int k = 0; k < 3; k++) {
            try {
                addressesEnd = geocoder.getFromLocation(currentTrack.getEndLatitude(), currentTrack.getEndLongitude(), 1);
            } catch (Exception e1) {
            }

            if (addressesEnd != null && addressesEnd.size() > 0) {
                params.add(new BasicNameValuePair("end_address", addressesEnd.get(0).getAddressLine(0)));
                break;
            } else {
                params.add(new BasicNameValuePair("end_address", null));
            }
        }


        FileLog.writeFile("[OBD General] ==> Loaded all the obd notifications to send to the server");
		FileLog.writeFile("Preparing variables to send route");

		HttpRouteRegister routeRegister = null;
		
		// Without a server id everything goes in one POST: points, then DTCs, PIDs and events,
		// numbered by one running index, so 2 points and 1 DTC use indexes 0, 1 and 2.
		if (routeIdServerSave == null) {
			
			Log.e("app", "Old way to send route");
			FileLog.writeFile("Sending the route in the old way style");
			routeRegister = new HttpRouteRegister(this, "post");

			// Getting the DTCList
			ArrayList<String> dtcList = dbService.getDTCs(idTrack);
			// Getting the pidList
			ArrayList<PID> pidList = dbService.getPIDs(idTrack);
			// Getting the eventList
			ArrayList<EventRoute> eventList = dbService.getEventsByRoute(idTrack);
			
			int i = 0;
			
			// Child
			for (i = 0; i < pointList.size(); i++) {
				params.add(new BasicNameValuePair("obd_notifications["
						+ i + "][obd_notification_type_id]",
						"1"));
				params.add(new BasicNameValuePair("obd_notifications["
						+ i + "][latitude]",
						pointList.get(i).latitude + ""));
				params.add(new BasicNameValuePair("obd_notifications["
						+ i + "][longitude]",
						pointList.get(i).longitude + ""));

			}
			
			// DTC
			if (dtcList != null) {
				for (int j = 0; j < dtcList.size(); j++) {
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][obd_notification_type_id]",
							"2"));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][obd_str_code]",
							dtcList.get(j)));
					i++;
				}
			}
			
			// extraPid
			if (pidList != null) {
				for (int j = 0; j < pidList.size(); j++) {
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][obd_notification_type_id]",
							"3"));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][obd_hex_code]",
							pidList.get(j).getType() + ""));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][value]",
							pidList.get(j).getValue() + ""));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][latitude]",
							pidList.get(j).getLat() + ""));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][longitude]",
							pidList.get(j).getLng() + ""));
					i++;
				}
			}
			
			// Event
			if (eventList != null) {
				for (int j = 0; j < eventList.size(); j++) {
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][obd_notification_type_id]",
							"4"));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][event_type]",
							eventList.get(j).getType() + ""));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][latitude]",
							eventList.get(j).getLat() + ""));
					params.add(new BasicNameValuePair("obd_notifications["
							+ i + "][longitude]",
							eventList.get(j).getLng() + ""));
					i++;
				}
			}
			
		} else {
			
			Log.e("app", "New way to update route");
			FileLog.writeFile("Sending the update route in the new way style");
			// With a server id, only the route summary is sent by PUT; points, DTCs, PIDs and
			// events go separately through sendNotifications.
			routeRegister = new HttpRouteRegister(this, "put");
			
		}

		routeRegister.setRouteId(idTrack);
		routeRegister.setRouteIdForPoints(routeId);
		// Next local counter is the track's own counter plus one: idTrack 80000012 stores 13.
		int idToAdd = idTrack-80000000+1;

		FileLog.writeFile("Updating parameter of next ID");
		dbService.updateConfigParameter("idroutegeneralobd", idToAdd);
				
		routeRegister.setContext(this);
		currentTrack.setId(idTrack);
		currentTrack.setRouteIdServer(routeIdServerSave);
		// The pending track is saved before the request so it stays in the database if the upload
		// fails; the success callback deletes it.
		dbService.insertPendingTrack(currentTrack);
		routeRegister.setTrack(currentTrack);

		FileLog.writeFile("[OBD General] => Saved route in database for pending");
		routeRegister.execute(url, params);

		FileLog.writeFile("[OBD General] ==> Route sent ------");
		Log.d("obd", "route sent");

		if (routeIdServerSave != null) {
			// Only routes already registered on the server send their items one by one.
			sendNotifications(routeId, routeIdServerSave);
		}
		
		//clean all points that where sent
		dbService.deleteSentPointsInRoute(routeId);

		
		FileLog.writeFile("Stopping for sleep");
		
		try {
			// Blocks the calling thread 10 s after starting the upload.
			Thread.sleep(10000);
		} catch (Exception e) {
		}
		

	}
	
	private void deleteRouteInServer(String routeIdServerSave) {

		// Records the pending delete in the database before the request; the success callback
		// removes the record and an error leaves it stored.
		FileLog.writeFile("Deleting the route ID on server");
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + routeIdServerSave));

        if(!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }

        String token = CTCSecurity.generateToken();
        if(token == null) {
            Log.d("app", "Error al crear el token de seguridad");
            stopSelf();
        } else {

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));

            ContentValues cv = new ContentValues();
            cv.put("api_key", dbService.getStringConfigParameter("api_key"));
            cv.put("server_id_route", routeIdServerSave);

            dbService.insertRouteToDelete(cv);

            HttpDeleteRoute deleteRouteRequest = new HttpDeleteRoute(this, "delete");
            deleteRouteRequest.setId(routeIdServerSave);
            deleteRouteRequest.execute(url, params);

        }
			
		}
	/**
	 * Sends each unsent point, each real-time DTC, each PID and each event of the track as its own
	 * POST with its own token; a success callback deletes the row by its type 1 to 4.
	 */
	private void sendNotifications(int routeId, String routeIdServerSave) {
		
		ArrayList<DTCRealTime> dtcList = dbService.getDTCsRealTime(idTrack);
		ArrayList<PID> pidList = dbService.getPIDs(idTrack);
		ArrayList<EventRoute> eventList = dbService.getEventsByRoute(idTrack);
		
		//Obtaining the points
		ArrayList<RoutePointRealTime> routeList = dbService.getRouteByIdAndNotSent(routeId);

		Log.e("app", "Requesting in " + routeId);
		Log.e("app", "POINTS WITHOUT SENDING " + routeList.size());
		
		FileLog.writeFile("Points to send: " + routeList.size());
		FileLog.writeFile("DTC to send: " + dtcList.size());
		FileLog.writeFile("PIDs to send: " + pidList.size());
		FileLog.writeFile("Events to send: " + eventList.size());
		
		Log.e("app", "Points to send: " + routeList.size());
		Log.e("app", "DTC to send: " + dtcList.size());
		Log.e("app", "PIDs to send: " + pidList.size());
		Log.e("app", "Events to send: " + eventList.size());
		
		String routeIdServer = routeIdServerSave;
		
		if (routeIdServer == null) {
			
			FileLog.writeFile("Route still without an ID, not sending the update of end route");
			Log.e("app", "Route still null");
			
		} else {
			
			
			// for points
			if(routeList!=null){					
				// A null token in any loop stops the service and skips every item not yet sent.
				for (RoutePointRealTime routePoint : routeList) {

                    if(!CTCSecurity.isInit()) {
                        CTCSecurity.generateCipher();
                    }

                    String token = CTCSecurity.generateToken();
                    if(token == null) {
                        Log.d("app", "Error al crear el token de seguridad");
                        FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                        stopSelf();
                        return;
                    }

					// update the point
                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("sec", token));
                    params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
                    params.add(new BasicNameValuePair("obd_notification_type_id", "1"));
                    params.add(new BasicNameValuePair("latitude", routePoint.getPointRoute().latitude + ""));
                    params.add(new BasicNameValuePair("longitude", routePoint.getPointRoute().longitude + ""));
                    params.add(new BasicNameValuePair("mobile_created_at", routePoint.getCreated_at()));


					HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
					request.setContext(this);

					LinkedList<NameValuePair> url = new LinkedList<NameValuePair>();
					url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + 
							routeIdServer + "/obd_notifications"));

					// Type 1 tells the success callback to delete a route point by its internal
					// id.
					request.setType(1);
					request.setInternalId(routePoint.getId());
					request.setServerRouteId(routeIdServer);
					
					FileLog.writeFile("-_-_-_Sending point with id " + request.getInternalId());
					request.execute(url, params);

				}
			}
			
			// for DTC
			if(dtcList!=null){					
				for (int i = 0; i < dtcList.size(); i++) {

                    if(!CTCSecurity.isInit()) {
                        CTCSecurity.generateCipher();
                    }

                    String token = CTCSecurity.generateToken();
                    if(token == null) {
                        Log.d("app", "Error al crear el token de seguridad");
                        FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                        stopSelf();
                        return;
                    }

                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("sec", token));
                    params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
                    params.add(new BasicNameValuePair("obd_notification_type_id", "2"));
                    params.add(new BasicNameValuePair("obd_str_code", dtcList.get(i).getDtcCode()));

					HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
					request.setContext(this);

					LinkedList<NameValuePair> url = new LinkedList<NameValuePair>();
					url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + 
							routeIdServer + "/obd_notifications"));

					// Type 2 marks a DTC row for deletion on success.
					request.setType(2);
					request.setInternalId(dtcList.get(i).getId());
					request.setServerRouteId(routeIdServer);

					FileLog.writeFile("-_-_-_Sending dtc with id " + request.getInternalId());
					
					request.execute(url, params);
					
				}
			}
			
			// for pids
			if(pidList!=null){					
				for (int i = 0; i < pidList.size(); i++) {

                    if(!CTCSecurity.isInit()) {
                        CTCSecurity.generateCipher();
                    }

                    String token = CTCSecurity.generateToken();
                    if(token == null) {
                        Log.d("app", "Error al crear el token de seguridad");
                        FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                        stopSelf();
                        return;
                    }


                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("sec", token));
                    params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
                    params.add(new BasicNameValuePair("obd_notification_type_id", "3"));
                    params.add(new BasicNameValuePair("obd_hex_code", pidList.get(i).getType() + ""));
                    params.add(new BasicNameValuePair("value", pidList.get(i).getValue() + ""));
                    params.add(new BasicNameValuePair("latitude", pidList.get(i).getLat() + ""));
                    params.add(new BasicNameValuePair("longitude", pidList.get(i).getLng() + ""));
                    params.add(new BasicNameValuePair("mobile_created_at", pidList.get(i).getCreated_at()));

					HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
					request.setContext(this);

					LinkedList<NameValuePair> url = new LinkedList<NameValuePair>();
					url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + 
							routeIdServer + "/obd_notifications"));

					// Type 3 marks a PID row for deletion on success.
					request.setType(3);
					request.setInternalId(pidList.get(i).getId());
					request.setServerRouteId(routeIdServer);

					FileLog.writeFile("-_-_-_Sending pid with id " + request.getInternalId());
					
					request.execute(url, params);
					
				}
			}
			
			
			// for events
			if(eventList!=null){					
				for (int j = 0; j < eventList.size(); j++) {

                    if(!CTCSecurity.isInit()) {
                        CTCSecurity.generateCipher();
                    }

                    String token = CTCSecurity.generateToken();
                    if(token == null) {
                        Log.d("app", "Error al crear el token de seguridad");
                        FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                        stopSelf();
                        return;
                    }

                    List<NameValuePair> params = new LinkedList<NameValuePair>();
                    params.add(new BasicNameValuePair("sec", token));
                    params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
                    params.add(new BasicNameValuePair("obd_notification_type_id", "4"));
                    params.add(new BasicNameValuePair("event_type", eventList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("latitude", eventList.get(j).getLat() + ""));
                    params.add(new BasicNameValuePair("longitude", eventList.get(j).getLng() + ""));
                    params.add(new BasicNameValuePair("mobile_created_at", eventList.get(j).getCreated_at()));

					HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
					request.setContext(this);

					LinkedList<NameValuePair> url = new LinkedList<NameValuePair>();
					url.add(new BasicNameValuePair("url", "https://routes-api.example/api/obd_routes/" + 
							routeIdServer + "/obd_notifications"));

					// Type 4 marks an event row for deletion on success.
					request.setType(4);
					request.setInternalId(eventList.get(j).getId());
					request.setServerRouteId(routeIdServer);

					FileLog.writeFile("-_-_-_Sending event with id " + request.getInternalId());
					request.execute(url, params);
					
				}
			}
			
			
		}
	}
	

	
	public void getFuelNewFormulaGasoline(float MAF) {
		
		// Density, stoichiometric ratio and long-term trim come from config. With MAF 10, ratio
		// 14.7, trim 0, density 740 and 50 km/h: FF 36000, AFR 14.7, FC = 36000 / 10878 × 100 / 50
		// ≈ 6.62, logged as l/100.
		float density =  dbService.getDoubleConfigParameter("gasolinedensity").floatValue();
		float stoichiometric = dbService.getDoubleConfigParameter("gasolinestoi").floatValue();
		float ltft = dbService.getDoubleConfigParameter("gasolineltft").floatValue();
		
		float FF = MAF * 3600;
		float AFR = stoichiometric * (1 + ltft);
		float FC = FF / (AFR * density) * 100 / lastSpeed;
		
		Log.d("app", "FC : " + FC);
		
		FileLog.writeFile("[Inst Fuel Gasoline l/100] => " + FC);
		
		// A 0 distance base only records totalKms; if totalKms is still 0 the next call records
		// the base again.
		if (distanceFromLastFuelValue == 0) {
			
			distanceFromLastFuelValue = totalKms;
			
		} else {
			
		
			
			// Fuel added is km since the last MAF sample × FC / 100: 0.5 km at 6.62 adds 0.0331.
			float differenceKms = totalKms - distanceFromLastFuelValue;
			float result = differenceKms * FC;
			result = result / 100;
			accumuationFuel += result;
			
			distanceFromLastFuelValue = totalKms;
			FileLog.writeFile("[Fuel accumulation] => " + accumuationFuel);
			
			FileLog.writeFile("[Km diff] => " + differenceKms);
		}
		
	}
	
	public void getFuelNewFormulaDiesel(float MAF) {
		
		float density =  dbService.getDoubleConfigParameter("dieseldensity").floatValue();
		float stoichiometric = dbService.getDoubleConfigParameter("dieselstoi").floatValue();
		float ltft = dbService.getDoubleConfigParameter("dieselltft").floatValue();

		
		// The diesel flow also multiplies by engine load, and FC is divided by 100 once more
		// before accumulation.
		float FF = lastCalculatedLoad * MAF * 3600;
		float AFR = stoichiometric * (1 + ltft);
		float FC = FF / (AFR * density) * 100 / lastSpeed;
		
		FC = FC / 100;
		
		Log.d("app", "FC : " + FC);
		
		FileLog.writeFile("[Inst Fuel Diesel l/100] => " + FC);
		
		// Same base-then-accumulate rule as the gasoline formula.
		if (distanceFromLastFuelValue == 0) {
			
			distanceFromLastFuelValue = totalKms;
			
		} else {
			
			float differenceKms = totalKms - distanceFromLastFuelValue;
			float result = differenceKms * FC;
			result = result / 100;
			accumuationFuel += result;
			
			distanceFromLastFuelValue = totalKms;
			
			FileLog.writeFile("[Fuel accumulation] => " + accumuationFuel);
			
			FileLog.writeFile("[Km diff] => " + differenceKms);
		}

		
	}
	
	private void updateCarParkLocation()
	{
		// The provider location is only a presence check; the stored parking coordinates come from
		// the config's last known position.
		Location location = getLastKnownLocation();

		if (location != null) {
			double lat = dbService.getDoubleConfigParameter("lastpositionknownlat");
			double lng = dbService.getDoubleConfigParameter("lastpositionknownlng");			
			dbService.updateConfigParameter("parkedcarlat", lat);
			dbService.updateConfigParameter("parkedcarlng", lng);
		}
	}

	/**
	 * Returns the enabled provider's last fix with the smallest accuracy radius, or null when no
	 * enabled provider has one.
	 */
	private Location getLastKnownLocation()
	{
	    LocationManager mLocationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
	    List<String> providers = mLocationManager.getProviders(true);
	    Location bestLocation = null;
	    for (String provider : providers) {
	        Location l = mLocationManager.getLastKnownLocation(provider);
	        if (l == null) {
	            continue;
	        }
	        if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
	            bestLocation = l;
	        }
	    }
	    return bestLocation;
	}

	/**
	 * Dispatches on the request type: delete, real-time registration, single item or full route.
	 */
	@Override
	public void onHttpTaskDataComplete(HttpTask task, String message) {

		if (task instanceof HttpDeleteRoute) {
			
			FileLog.writeFile("Route Deleted ---");
			
			String routeIdServer = ((HttpDeleteRoute) task).getId();
			// A confirmed server delete removes the pending-delete record.
			dbService.deleteRouteToSend(routeIdServer);
			
		} else 	if (task instanceof HttpRegisterRouteRealTime) {

			String routeIdServer = ((HttpRegisterRouteRealTime) task).getRouteIdServer();
			// Once the server id is known, later events, PIDs and DTCs carry it, and items already
			// stored for this track are updated with it.
			globalRouteIdServer = routeIdServer;
			
			dbService.updateConfigParameter("configrouteidserver", routeIdServer);
			dbService.updateAllNotificationsWithIdServer(idTrack, routeIdServer);
			
			FileLog.writeFile("The route ID will be " + routeIdServer);
			Log.e("app", "The route ID will be " + routeIdServer);
		} else if (task instanceof HttpUpdatePointRealTime) {
			
			int type = ((HttpUpdatePointRealTime) task).getType();
			long id = ((HttpUpdatePointRealTime) task).getInternalId();
			
			// Removes the row just accepted by the server, picking the table by the type set in
			// sendNotifications.
			switch (type) {
			case 1:
				boolean pointDeleted = dbService.deletePointById(id);
				
				if (pointDeleted) {
					Log.e("app", "point deleted");
				} else {
					Log.e("app", "point NOT deleted");
				}
				
				break;
			case 2:
				boolean dtcDeleted = dbService.deleteDtcById(id);
				
				if (dtcDeleted) {
					Log.e("app", "dtc deleted");
				} else {
					Log.e("app", "dtc NOT deleted");
				}
				
				break;
			case 3:
				boolean pidDeleted = dbService.deletePidById(id);
				
				if (pidDeleted) {
					Log.e("app", "pid deleted");
				} else {
					Log.e("app", "pid NOT deleted");
				}
				
				break;
			case 4:
				boolean eventDeleted = dbService.deleteEventById(id);
				
				if (eventDeleted) {
					Log.e("app", "event deleted");
				} else {
					Log.e("app", "event NOT deleted");
				}
				
				break;
			}
			
			FileLog.writeFile("General: Deleted id " + id + " of type " + type + " and serverId " + ((HttpUpdatePointRealTime) task).getServerRouteId());

			Log.e("app", "Deleted id " + id + " of type " + type);

			
		} else if (task instanceof HttpRouteRegister) {

			FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
			FileLog.writeFile("Ruta Enviada Satisfactoriamente");
			FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
			
			dbService.insertEventInfo(context.getString(R.string.event_successful));
			MixpanelHelper.addNewRouteToUser(this, currentTrack);
			
			// The pending track is removed only after the server accepts the route.
			dbService.deletePendingNormalTrack(idTrack);

			// delete all data of this one only if it is not a partial route
			Track track = ((HttpRouteRegister) task).getTrack();
			// A null server id means the route was sent by POST with every item included, so its
			// local PIDs, DTCs, uploads, events and points are deleted.
			if (track.getRouteIdServer() == null) {
				dbService.deletePIDs(idTrack);
				dbService.deleteDTC(idTrack);
				dbService.deleteUpload(idTrack);
				dbService.deleteEvents(idTrack);
				dbService.deleteRoutePoints(currentTrack.getRoutePointsId());
			}		
			
			
			// A successful route upload ends the service.
			stopSelf();
		}
	}

	@Override
	public void onHttpTaskDataError(HttpTask task, String message) {

		// Delete errors return quietly, leaving the pending-delete record in the database.
		if (task instanceof HttpDeleteRoute) {
			
			return;
			
		} else if (task instanceof HttpUpdatePointRealTime) {
			
			FileLog.writeFile("Notification with ID " + ((HttpUpdatePointRealTime) task).getInternalId() + 
					" type " + ((HttpUpdatePointRealTime) task).getType() + " failed");
			
			Log.e("app", "No se pudo crear RUTTAEEAAAAA en el servidor, se intentara más tarde+++");
			
		}
		FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
		FileLog.writeFile("ERROR al enviar ruta con mensaje => " + message);
		FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
		// A failed real-time registration is only logged; the poller retries a minute after the
		// last attempt.
		if(task instanceof HttpRegisterRouteRealTime) {
			 Log.e("app", "No se pudo crear ruta en el servidor, se intentara más tarde+++");
			 FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
			 FileLog.writeFile("No route create real time, it will be tried later.");
			 FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");

		}
		
	}
	
	
	/**
	 * Stops both loops, clears the receiving flag, unregisters both receivers, cancels the alarm,
	 * stops GPS and deletes the points under the current point id after advancing it.
	 */
	@Override
	public void onDestroy() {
		
		stopObdPoolThread = true;
		
		stopThread = true;
		
		FileLog.writeFile("BLUETOOTH RECEIVING 0 IN DESTROY");
		dbService.updateConfigParameter("isbluetoothreceiving", 0);
		unregisterReceiver(mReceiver);
		unregisterReceiver(AlarmReceiver);
		
		if (alarmMgr != null) {
			alarmMgr.cancel(alarmIntent);
		}
		
		Intent iGPS = new Intent(this, GPSTracker.class);
		stopService(iGPS);
		
		int routeId = dbService.getConfigParameter("idroutepoints");
		dbService.updateConfigParameter("idroutepoints", routeId+1);
		dbService.deleteRoutePoints(routeId);
		
		Intent intent = new Intent("auto_clear_main_window");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		Log.d("obd", "GeneralOBD Finished");
		FileLog.writeFile("[[[[[]]]]]] General OBD Finished");
		Log.e("obd", "DestroyED+++++****");
		stopForeground(true);
		
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service can only be started, not bound.
		return null;
	}
	
	/**
	 * Each start command doubles as a watchdog: more than 180 s connecting, or more than 60 s
	 * since the last handled answer, ends the route with upload.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		long now = System.currentTimeMillis();
		FileLog.writeFile("onStartCommandOBdGeneral");
		
		if (timeStartConnectingObd != 0) {        
	      
			Log.d("obd", "Obd Still Connecting");

			if((now - timeStartConnectingObd) > 180000L) {
				FileLog.writeFile("Stopping service because connectionNnnnnNnnN timeout -.-.-.-.-***");
				Log.d("obd", "stopped on command timeout");

				FileLog.writeFile("[OBD GENERAL] ==> Finish route because timeout.");
				Log.e("GeneralOBD", "Finished route!! because RPM");
				shouldUpdateToServer = true;
				endRoute();
			} 
		}
		
		if (timeLastCommandExecuted != 0) {
			Log.d("obd", "Last command?");
			if((now - timeLastCommandExecuted) > 60000L) {
				FileLog.writeFile("Stopping service because command timeout -.-.-.-.-***");
				Log.d("obd", "stopped on command timeout");

				FileLog.writeFile("[OBD GENERAL] ==> Finish route because timeout.");
				Log.e("GeneralOBD", "Finished route!! because RPM");
				shouldUpdateToServer = true;
				endRoute();
			} 
		}
	
		Log.e("connecting", "onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}


	/**
	 * Returns the command for the given PID code, marked as a value PID, or null if the code is not handled.
	 */
	private ObdCommand getObdCommandByCode(String code) {

		ObdCommand cmd = null;

		// The switch compares exact strings, so codes must be uppercase as listed: "010c" matches
		// nothing and returns null.
		switch (code) {
		case "0103": cmd = new FuelSystemStatus(); break;
		case "0104": cmd = new CalculatedLoadValueObdCommand(); break;
		case "0105": cmd = new EngineCoolantTemperature(); break;
		case "0106": cmd = new ShortTermFuelTrimBank1(); break;
		case "0107": cmd = new LongTermFuelTrimBank1(); break;
		case "0108": cmd = new ShortTermFuelTrimBank2(); break;
		case "0109": cmd = new LongTermFuelTrimBank2(); break;
		case "010A": cmd = new FuelPressure(); break;
		case "010B": cmd = new IntakeManifoldAbsolutePressure(); break;
		case "010C": cmd = new EngineRPMObdCommand(); break;
		case "010D": cmd = new SpeedObdCommand(); break;
		case "010E": cmd = new TimingAdvance(); break;
		case "010F": cmd = new IntakeAirTemperature(); break;
		case "0110": cmd = new MassAirFlow(); break;
		case "0111": cmd = new ThrottlePositionObdCommand(); break;
		case "0114": cmd = new OxygenSensorVoltageBank1Sensor1(); break;
		case "0115": cmd = new OxygenSensorVoltageBank1Sensor2(); break;
		case "0116": cmd = new OxygenSensorVoltageBank1Sensor3(); break;
		case "0117": cmd = new OxygenSensorVoltageBank1Sensor4(); break;
		case "0118": cmd = new OxygenSensorVoltageBank2Sensor1(); break;
		case "0119": cmd = new OxygenSensorVoltageBank2Sensor2(); break;
		case "011A": cmd = new OxygenSensorVoltageBank2Sensor3(); break;
		case "011B": cmd = new OxygenSensorVoltageBank2Sensor4(); break;
		case "011C": cmd = new ObdProtocolStandars(); break;
		case "011F": cmd = new RunTimeEngine(); break;
		case "0121": cmd = new DistanceTraveledWithMalfunction(); break;
		case "0122": cmd = new FuelRailPressureRelative(); break;
		case "0123": cmd = new FuelRailPressureDirectInject(); break;
		case "0124": cmd = new O2S1_WR_Voltage(); break;
		case "0125": cmd = new O2S2_WR_Voltage(); break;
		case "0126": cmd = new O2S3_WR_Voltage(); break;
		case "0127": cmd = new O2S4_WR_Voltage(); break;
		case "0128": cmd = new O2S5_WR_Voltage(); break;
		case "0129": cmd = new O2S6_WR_Voltage(); break;
		case "012A": cmd = new O2S7_WR_Voltage(); break;
		case "012B": cmd = new O2S8_WR_Voltage(); break;
		case "012C": cmd = new CommandedEGR(); break;
		case "012E": cmd = new EvaporativePurgeObdCommand(); break;
		case "012F": cmd = new FuelLevelInput(); break;
		case "0132": cmd = new SystemVaporPressure(); break;
		case "0133": cmd = new BarometricPressureObdCommand(); break;
		case "0134": cmd = new O2S1_WR_Current(); break;
		case "0135": cmd = new O2S2_WR_Current(); break;
		case "0136": cmd = new O2S3_WR_Current(); break;
		case "0137": cmd = new O2S4_WR_Current(); break;
		case "0138": cmd = new O2S5_WR_Current(); break;
		case "0139": cmd = new O2S6_WR_Current(); break;
		case "013A": cmd = new O2S7_WR_Current(); break;
		case "013B": cmd = new O2S8_WR_Current(); break;
		case "013C": cmd = new CatalystTemperatureBank1Sensor1(); break;
		case "013D": cmd = new CatalystTemperatureBank2Sensor1(); break;
		case "013E": cmd = new CatalystTemperatureBank1Sensor2(); break;
		case "013F": cmd = new CatalystTemperatureBank2Sensor2(); break;
		case "0142": cmd = new ControlModuleVoltage(); break;
		case "0143": cmd = new AbsoluteLoadValue(); break;
		case "0144": cmd = new FuelAirCommandedEquivalence(); break;
		case "0145": cmd = new RelativeThrottlePosition(); break;
		case "0146": cmd = new AmbientAirTemperatureObdCommand(); break;
		case "014C": cmd = new CommandedThrottleActuator(); break;
		case "014D": cmd = new TimeRunMilOn(); break;
		case "014E": cmd = new TimeSinceDtcCleared(); break;
		case "0151": cmd = new FuelType(); break;
		case "0152": cmd = new EthanolFuel(); break;
		case "0153": cmd = new AbsoluteEvapSystemVaporPressure(); break;
		case "0159": cmd = new FuelRailPressureAbsolute(); break;
		case "015A": cmd = new RelativeAcceleratorPositionObdCommand(); break;
		case "015B": cmd = new HybridBatteryRemainingLife(); break;
		case "015C": cmd = new EngineOilTemperature(); break;
		case "015E": cmd = new EngineFuelRate(); break;
		default: break;
		}

		if (cmd != null) {
			// Only a found command is flagged, so the caller's null check still works.
			cmd.setValuePid(true);
		}

		return cmd;
	}


	/**
	 * Queues every known PID, interleaving RPM and speed requests so they keep being updated.
	 */
	private void queueAllPids() {

		// Besides the one in the main list, seven more RPM and speed pairs are spread through it,
		// for eight of each in all.
		ObdCommand[] cmds = new ObdCommand[] {
				new FuelSystemStatus(),
				new CalculatedLoadValueObdCommand(),
				new EngineCoolantTemperature(),
				new ShortTermFuelTrimBank1(),
				new LongTermFuelTrimBank1(),
				new ShortTermFuelTrimBank2(),
				new LongTermFuelTrimBank2(),
				new FuelPressure(),
				new IntakeManifoldAbsolutePressure(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new TimingAdvance(),
				new IntakeAirTemperature(),
				new MassAirFlow(),
				new ThrottlePositionObdCommand(),
				new OxygenSensorVoltageBank1Sensor1(),
				new OxygenSensorVoltageBank1Sensor2(),
				new OxygenSensorVoltageBank1Sensor3(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new OxygenSensorVoltageBank1Sensor4(),
				new OxygenSensorVoltageBank2Sensor1(),
				new OxygenSensorVoltageBank2Sensor2(),
				new OxygenSensorVoltageBank2Sensor3(),
				new OxygenSensorVoltageBank2Sensor4(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new ObdProtocolStandars(),
				new RunTimeEngine(),
				new DistanceTraveledWithMalfunction(),
				new FuelRailPressureRelative(),
				new FuelRailPressureDirectInject(),
				new O2S1_WR_Voltage(),
				new O2S2_WR_Voltage(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new O2S3_WR_Voltage(),
				new O2S4_WR_Voltage(),
				new O2S5_WR_Voltage(),
				new O2S6_WR_Voltage(),
				new O2S7_WR_Voltage(),
				new O2S8_WR_Voltage(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new CommandedEGR(),
				new EvaporativePurgeObdCommand(),
				new FuelLevelInput(),
				new SystemVaporPressure(),
				new BarometricPressureObdCommand(),
				new O2S1_WR_Current(),
				new O2S2_WR_Current(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new O2S3_WR_Current(),
				new O2S4_WR_Current(),
				new O2S5_WR_Current(),
				new O2S6_WR_Current(),
				new O2S7_WR_Current(),
				new O2S8_WR_Current(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new CatalystTemperatureBank1Sensor1(),
				new CatalystTemperatureBank2Sensor1(),
				new CatalystTemperatureBank1Sensor2(),
				new CatalystTemperatureBank2Sensor2(),
				new ControlModuleVoltage(),
				new AbsoluteLoadValue(),
				new FuelAirCommandedEquivalence(),
				new RelativeThrottlePosition(),
				new CommandedThrottleActuator(),
				new RelativeAcceleratorPositionObdCommand(),
				new EngineRPMObdCommand(),
				new SpeedObdCommand(),
				new TimeRunMilOn(),
				new TimeSinceDtcCleared(),
				new FuelType(),
				new EthanolFuel(),
				new AbsoluteEvapSystemVaporPressure(),
				new FuelRailPressureAbsolute(),
				new HybridBatteryRemainingLife(),
				new EngineOilTemperature(),
				new EngineFuelRate()
		};

		// Every command is flagged before any is queued, so the consumer never gets an unflagged
		// one, and RPM and speed answers from this list are stored as PIDs too.
		for (ObdCommand cmd : cmds) {
			cmd.setValuePid(true);
		}

		// Queued in array order behind any jobs already waiting.
		for (ObdCommand cmd : cmds) {
			queueJob(new ObdCommandJob(cmd));
		}
	}


	/**
	 * Builds the PID to store from the answer of a command.
	 */
	private PID getPidFromCmd(ObdCommand cmd) {

		PID pid = new PID();
		// The command code, with CR and LF removed, must split on spaces into at least two tokens;
		// a code such as "01 0C" gives the type "0x210C".
		pid.setType(cmd.getCodeCommand().replaceAll("\\r|\\n", ""));
		String[] tokens = pid.getType().split(" ");
		pid.setType("0x21" + tokens[1]);
		// Commands not matched below keep an empty value.
		pid.setValue("");

		String name = cmd.getName();

		// These commands use their typed getters for the value.
		if (name.equals(AvailableCommandNames.LOAD_VALUE.getValue())) {
			pid.setValue("" + ((CalculatedLoadValueObdCommand) cmd).getPercentage());
		} else if (name.equals(AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue())) {
			pid.setValue("" + ((EngineCoolantTemperature) cmd).getTemperature());
		} else if (name.equals(AvailableCommandNames.ENGINE_RPM.getValue())) {
			pid.setValue("" + ((EngineRPMObdCommand) cmd).getRPM());
		} else if (name.equals(AvailableCommandNames.SPEED.getValue())) {
			pid.setValue("" + ((SpeedObdCommand) cmd).getMetricSpeed());
		} else if (name.equals(AvailableCommandNames.INTAKE_AIR_TEMPERATURE.getValue())) {
			pid.setValue("" + ((IntakeAirTemperature) cmd).getTemperature());
		} else if (name.equals(AvailableCommandNames.THROTTLE_POS.getValue())) {
			pid.setValue("" + ((ThrottlePositionObdCommand) cmd).getPercentage());
		} else if (name.equals(AvailableCommandNames.EVAPORATIVE_PURGE.getValue())) {
			pid.setValue("" + ((EvaporativePurgeObdCommand) cmd).getPercentage());
		} else if (name.equals(AvailableCommandNames.FUEL_LEVEL_INPUT.getValue())) {
			pid.setValue("" + ((FuelLevelInput) cmd).getPercentage());
		} else if (name.equals(AvailableCommandNames.BAROMETRIC_PRESSURE.getValue())) {
			pid.setValue("" + ((BarometricPressureObdCommand) cmd).getPressure());
		} else if (name.equals(AvailableCommandNames.AMBIENT_AIR_TEMP.getValue())) {
			pid.setValue("" + ((AmbientAirTemperatureObdCommand) cmd).getTemperature());
		} else if (name.equals(AvailableCommandNames.RELATIVE_ACCELERATOR_POSITION.getValue())) {
			pid.setValue("" + ((RelativeAcceleratorPositionObdCommand) cmd).getPercentage());
		} else {

			// Commands whose value is their formatted result with decimal commas turned into points
			AvailableCommandNames[] formattedNames = new AvailableCommandNames[] {
					AvailableCommandNames.FUEL_SYSTEM_STATUS,
					AvailableCommandNames.SHORT_TERM_FUEL_TRIM_BANK1,
					AvailableCommandNames.LONG_TERM_FUEL_TRIM_BANK1,
					AvailableCommandNames.SHORT_TERM_FUEL_TRIM_BANK2,
					AvailableCommandNames.LONG_TERM_FUEL_TRIM_BANK2,
					AvailableCommandNames.FUEL_PRESSURE,
					AvailableCommandNames.INTAKE_MANIFOLD_ABSOLUTE_PRESSURE,
					AvailableCommandNames.TIMING_ADVANCE,
					AvailableCommandNames.MASS_AIR_FLOW,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR1,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR2,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR3,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR4,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR1,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR2,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR3,
					AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR4,
					AvailableCommandNames.OBD_PROTOCOL_STANDARS,
					AvailableCommandNames.RUN_TIME_ENGINE,
					AvailableCommandNames.DISTANCE_TRAVELED_WITH_MALFUNCTION,
					AvailableCommandNames.FUEL_RAIL_PRESSURE_RELATIVE,
					AvailableCommandNames.FUEL_RAIL_PRESSURE_DIRECT_INJECT,
					AvailableCommandNames.O2S1_WR_VOLTAGE,
					AvailableCommandNames.O2S2_WR_VOLTAGE,
					AvailableCommandNames.O2S3_WR_VOLTAGE,
					AvailableCommandNames.O2S4_WR_VOLTAGE,
					AvailableCommandNames.O2S5_WR_VOLTAGE,
					AvailableCommandNames.O2S6_WR_VOLTAGE,
					AvailableCommandNames.O2S7_WR_VOLTAGE,
					AvailableCommandNames.O2S8_WR_VOLTAGE,
					AvailableCommandNames.COMMANDED_EGR,
					AvailableCommandNames.SYSTEM_VAPOR_PRESSURE,
					AvailableCommandNames.O2S1_WR_CURRENT,
					AvailableCommandNames.O2S2_WR_CURRENT,
					AvailableCommandNames.O2S3_WR_CURRENT,
					AvailableCommandNames.O2S4_WR_CURRENT,
					AvailableCommandNames.O2S5_WR_CURRENT,
					AvailableCommandNames.O2S6_WR_CURRENT,
					AvailableCommandNames.O2S7_WR_CURRENT,
					AvailableCommandNames.O2S8_WR_CURRENT,
					AvailableCommandNames.CATALYST_TEMPERATURE_BANK1_SENSOR1,
					AvailableCommandNames.CATALYST_TEMPERATURE_BANK2_SENSOR1,
					AvailableCommandNames.CATALYST_TEMPERATURE_BANK1_SENSOR2,
					AvailableCommandNames.CATALYST_TEMPERATURE_BANK2_SENSOR2,
					AvailableCommandNames.FUEL_AIR_COMMANDED_EQUIVALENCE,
					AvailableCommandNames.CONTROL_MODULE_VOLTAGE,
					AvailableCommandNames.ABSOLUTE_LOAD_VALUE,
					AvailableCommandNames.RELATIVE_THROTTLE_POSITION,
					AvailableCommandNames.COMMANDED_THROTTLE_ACTUATOR,
					AvailableCommandNames.TIME_RUN_MIL_ON,
					AvailableCommandNames.TIME_SINCE_DTC_CLEARED,
					AvailableCommandNames.FUEL_TYPE,
					AvailableCommandNames.ETHANOL_FUEL,
					AvailableCommandNames.ABSOLUTE_EVAP_SYSTEM_VAPOR_PRESSURE,
					AvailableCommandNames.FUEL_RAIL_PRESSURE_ABSOLUTE,
					AvailableCommandNames.HYBRID_BATTERY_REMAINING_LIFE,
					AvailableCommandNames.ENGINE_OIL_TEMPERATURE,
					AvailableCommandNames.ENGINE_FUEL_RATE
			};

			// The other listed commands take their formatted result, with commas turned into
			// points.
			for (AvailableCommandNames formattedName : formattedNames) {
				if (name.equals(formattedName.getValue())) {
					pid.setValue(cmd.getFormattedResult().replace(",", "."));
					break;
				}
			}
		}

		return pid;
	}


	/**
	 * Removes codes the database does not allow from the given list itself and returns that same
	 * list.
	 */
	private ArrayList<String> checkIfAllowed(ArrayList<String> codes) {
		Iterator<String> iterator = codes.iterator();
		while (iterator.hasNext()) {
			String code = iterator.next();
			if (!dbService.isCodeAllowed(code)) {
				iterator.remove();
			}
		}
		return codes;
	}
	
	
	
	/**
	 * While no route is running, reconnects when discovery finds the stored adapter.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Any broadcast during a route is ignored, so discovery cannot start a second
			// connection.
			if(dbService.getBooleanConfigParameter("isbluetoothreceiving"))return;
			
		    String action = intent.getAction();
		    
		    if(BluetoothDevice.ACTION_FOUND.equals(action)){
		    	
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If logging the name throws NullPointerException, for example when the extra
                // holds no device, the broadcast is ignored.
                try {
                    Log.d("general_service", device.getName());
                } catch (NullPointerException e) {
                    return;
                }

		    	// The address must equal the stored string exactly; state-change broadcasts match
		    	// no branch and do nothing.
		    	if (device.getAddress().equals(macOBD)) {
		    		
		    		Log.d("general_service", "Device found");

		    		// Discovery is cancelled before connecting, since an ongoing discovery slows
		    		// down RFCOMM connections.
		    		BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
		    		
		    		connectToOBD(device);
		    	}
		    }
		}
	};

}
