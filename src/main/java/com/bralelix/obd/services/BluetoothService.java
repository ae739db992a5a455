/*
 * onCreate reads the stored MAC and starts one reader thread. From then on, every callback
 * (onSuccess, onRecv, saveTrip and the failure paths) runs on that thread, not the main one.
 * Control moves in a fixed order: connect, ask for the version, ask for data once the version
 * arrives, take a trip count, then take trips one by one. Progress is shared with the rest of the
 * app only through config flags (isbluetoothdoingconnection, isbluetoothreceiving, issavingdata,
 * loadedroute, datanum), GlobalData.isBluetoothConnecting and local broadcasts. Every exit path
 * ends in stopSelf, and onDestroy then clears the flags.
 */
package com.bralelix.obd.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.storage.DatabaseStorage;
import com.calsavan.Application.JSonNative;
import com.calsavan.Application.OBD_Listener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Service for the DrivePro S adapters (names starting with IDD- or 212B, or "drivepro s"). It
 * connects over a Bluetooth RFCOMM socket to the adapter whose MAC is stored in config, asks for
 * its version and for the trips it stored from config "datanum" on, stores each trip as a pending
 * track (PendingTrackReceiver uploads it) and hands the faults it reports to the error screen.
 * Every message is turned from bytes into JSON and back by JSonNative.
 */
public class BluetoothService extends Service implements OBD_Listener {

	/**
	 * Set by the reader thread once connectToOBD runs. It stays null if the service stops before
	 * that point.
	 */
	private BluetoothSocket sock;
	private String macOBD;
	private DatabaseStorage dbService;
	private Context context;
	/**
	 * Version the adapter answered with. It is stored in each trip as its device reference.
	 */
	private String obdID;
	/**
	 * Number of stored trips the adapter announced for this load, and how many arrived so far.
	 */
	private int tripsToLoad;
	private int tripsLoaded;
	/**
	 * The service UUID passed to createRfcommSocketToServiceRecord. The adapter has to offer the
	 * same record, or connect fails.
	 */
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Connects to the adapter whose MAC is stored in config. A missing or invalid MAC stops the
	 * service.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		FileLog.writeFile("[OBD Sino] ==> BluetoothService created -.-.-.-.-.-.-.-.-.-.-");
		dbService = new DatabaseStorage(this);
		context = this;
		// The stored value is used as it is. getRemoteDevice throws on a malformed address, and
		// getDefaultAdapter returns null when the device has no Bluetooth; both cases land in the
		// catch below.
		macOBD = dbService.getStringConfigParameter("macaddress");

		try {
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macOBD);
			connectToOBD(device);
		} catch (Exception e) {
			stopSelf();
		}
	}

	/**
	 * Opens the socket on a new thread, because connect and read block. Once the socket is open
	 * the connecting state is shown, the version is asked for and each line read is one message.
	 */
	private void connectToOBD(final BluetoothDevice device) {

		new Thread(new Runnable() {
			public void run() {
				try {
					FileLog.writeFile("[OBD Sino] ==> Connecting...");
					sock = device.createRfcommSocketToServiceRecord(MY_UUID);
					sock.connect();
				} catch (Exception e) {
					FileLog.writeFile("[OBD Sino] Connection error -> " + Log.getStackTraceString(e));
					// onConnectFailed stops the service, and the return keeps this thread away
					// from a socket that never opened.
					onConnectFailed();
					return;
				}

				// Marks the state as connecting before any reply arrives. onSuccess clears both
				// flags when the version comes in, and onDestroy clears them if it never does.
				dbService.insertEventInfo(context.getString(R.string.event_connected));
				GlobalData.isBluetoothConnecting = true;
				dbService.updateConfigParameter("isbluetoothdoingconnection", 1);
				sendBroadcastType("ctc_bt_broadcast");

				try {
					JSONObject request = new JSONObject();
					request.put("type", "version");
					// Only the version is requested here. The data request waits for onSuccess, so
					// it goes out only after the adapter has answered.
					write(request);

					InputStream in = sock.getInputStream();
					ByteArrayOutputStream frame = new ByteArrayOutputStream();
					int b;
					// One message ends with a line feed, which stays in the frame handed over.
					while ((b = in.read()) != -1) {
						frame.write(b);
						if (b == '\n') {
							// The whole frame is decoded, line feed included. If the text is not
							// JSON or has no "type", it throws and ends the loop the same way a
							// lost link does.
							JSONObject message = new JSONObject(JSonNative.ByteToJSON(frame.toByteArray()));
							// Reset right after decoding, so the next byte starts a new frame.
							frame.reset();
							if (message.getString("type").equals("version")) {
								onSuccess(message.getString("version"));
							} else {
								onRecv(message);
							}
						}
					}
				} catch (Exception e) {
					FileLog.writeFile("[OBD Sino] Connection lost -> " + e.getMessage());
				}
				// Reached when read returns -1 or when any step above throws, so every way out of
				// the loop stops the service.
				onConnectLost();
			}
		}).start();
	}

	/**
	 * Writes one message to the adapter.
	 */
	private void write(JSONObject message) {
		// Called only from the reader thread, after connect has set sock. Any failure goes to
		// onWriteFailed, which stops the service, and onWriteRecv only logs once the flush has
		// succeeded.
		try {
			OutputStream out = sock.getOutputStream();
			out.write(JSonNative.JSONToByte(message.toString()));
			out.flush();
			onWriteRecv(message.toString());
		} catch (Exception e) {
			onWriteFailed();
		}
	}

	private void sendBroadcastType(String type) {
		// Every status change goes out under this one action, and receivers tell them apart by the
		// type_broadcast extra.
		Intent intent = new Intent("ctc_bluetoothservice_broadcast");
		intent.putExtra("type_broadcast", type);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	@Override
	public void onConnectFailed() {
		dbService.insertEventInfo(context.getString(R.string.event_error_connect_obd));
		stopSelf();
	}

	/**
	 * The adapter answered with its version: the connection is up. The current track is started
	 * as a non-general OBD one, the route start is broadcast, and the trips stored from config
	 * "datanum" on are asked for.
	 */
	@Override
	public void onSuccess(String sVer) {
		FileLog.writeFile("[OBD Sino] ==> Connected to version " + sVer);
		// Kept so that saveTrip can stamp every trip of this connection with the same value.
		obdID = sVer;
		GlobalData.isBluetoothConnecting = false;
		dbService.updateConfigParameter("isbluetoothdoingconnection", 0);

		dbService.resetCT();
		// resetCT runs before this write, so the new start time goes into the fresh current track.
		// String.format("%d") writes the epoch milliseconds as plain digits.
		dbService.updateCTValue("initdateepochtime", String.format("%d", new Date().getTime()));
		dbService.updateConfigParameter("isgeneralobd", 0);
		dbService.updateConfigParameter("isbluetoothreceiving", 1);
		sendBroadcastType("ctc_startroute_broadcast");

		try {
			JSONObject request = new JSONObject();
			request.put("type", "data");
			// datanum is the first trip not yet loaded. onRecv raises it after each stored trip,
			// so a later connection asks only for trips from there on.
			request.put("datanum", dbService.getConfigParameter("datanum"));
			write(request);
		} catch (JSONException e) {
			FileLog.writeFile("[OBD Sino] " + e.getMessage());
		}
	}

	/**
	 * Messages from the adapter: "trips" announces how many stored trips follow, "trip" is one of
	 * them and "fault" lists the trouble codes the car reports.
	 */
	@Override
	public void onRecv(JSONObject JObj) {
		try {
			String type = JObj.getString("type");
			if (type.equals("trips")) {
				// A count of 0 ends the load at once. Otherwise the popup stays open until that
				// many "trip" messages have arrived.
				tripsToLoad = JObj.getInt("count");
				tripsLoaded = 0;
				dbService.updateConfigParameter("loadedroute", 0);
				if (tripsToLoad > 0) {
					dbService.updateConfigParameter("issavingdata", 1);
					sendBroadcastType("ctc_showsavingroutespopup");
				} else {
					endSavingData();
				}
			} else if (type.equals("trip")) {
				// saveTrip runs first, so a trip missing a key throws before the counters and
				// datanum move. The next data request then starts from that same trip again.
				saveTrip(JObj);
				tripsLoaded++;
				dbService.updateConfigParameter("loadedroute", tripsLoaded);
				// The next load starts after the last trip stored.
				dbService.updateConfigParameter("datanum", JObj.getInt("datanum") + 1);
				sendBroadcastType("ctc_newloadroute");
				// The check is >= rather than ==, so a trip arriving after the announced count
				// still ends the load; with a count of 3, the third trip closes the popup.
				if (tripsLoaded >= tripsToLoad) {
					endSavingData();
				}
			} else if (type.equals("fault")) {
				ArrayList<String> faults = getStrings(JObj.getJSONArray("fault"));
				// Stored codes, listed in the errors screen as GeneralOBDService lists them, and sent
				// without a route by PendingTrackReceiver.
				dbService.insertArrayDTCDataWithoutUpdate(faults, true);
				dbService.insertArrayDTC(-2, faults);

				// Built by hand instead of through sendBroadcastType, because the codes have to
				// travel as the "fault" extra.
				Intent intent = new Intent("ctc_bluetoothservice_broadcast");
				intent.putExtra("type_broadcast", "ctc_obderror_broadcast");
				intent.putStringArrayListExtra("fault", faults);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
			}
		} catch (JSONException e) {
			// A message that is missing a key is logged and dropped, and the reader loop keeps
			// going.
			FileLog.writeFile("[OBD Sino] Wrong message " + JObj + " -> " + e.getMessage());
		}
	}

	/**
	 * Stores one trip of the adapter with its PIDs and trouble codes as a pending track under the
	 * next OBD route id, the counter GeneralOBDService uses too.
	 */
	private void saveTrip(JSONObject trip) throws JSONException {
		// Reads the shared counter and stores it plus one. For example, a counter of 7 gives track
		// 80000007 and writes 8 back, so each trip gets its own id.
		int idTrack = 80000000 + dbService.getConfigParameter("idroutegeneralobd");
		dbService.updateConfigParameter("idroutegeneralobd", idTrack - 80000000 + 1);

		Track track = new Track();
		track.setId(idTrack);
		track.setStartDate(trip.getString("begin_date"));
		track.setEndDate(trip.getString("end_date"));
		track.setStartLatitude(trip.getDouble("origin_latitude"));
		track.setStartLongitude(trip.getDouble("origin_longitude"));
		track.setEndLatitude(trip.getDouble("destination_latitude"));
		track.setEndLongitude(trip.getDouble("destination_longitude"));
		track.setKmServer(trip.getString("total_kilometers"));
		track.setFuel((float) trip.getDouble("fuel_consumption"));
		// One sample, so the average speed reads back as given.
		track.setSpeed(trip.getInt("avg_speed"));
		track.setNumSpeedAlarms(trip.getInt("num_speeding"));
		track.setNumAccelerations(trip.getInt("num_sudden_acceleration"));
		track.setNumBreaks(trip.getInt("num_halt"));
		track.setVin(trip.getString("vin"));
		// Logged out gives type 2. Logged in gives 1 when high accuracy is on or power is
		// connected, and 3 otherwise.
		track.setObdId(obdID);

		// Same track type rule as GeneralOBDService.
		if (dbService.getBooleanConfigParameter("isuserlogged")) {
			if (dbService.getBooleanConfigParameter("isroutehighaccuracy") || dbService.getBooleanConfigParameter("ispowerconnected")) {
				track.setType(1);
			} else {
				track.setType(3);
			}
		} else {
			track.setType(2);
		}

		ArrayList<PID> listPIDs = new ArrayList<PID>();
		JSONArray pids = trip.getJSONArray("pids");
		for (int i = 0; i < pids.length(); i++) {
			JSONObject reading = pids.getJSONObject(i);
			PID pid = new PID();
			// A PID byte of "0C" gives the type "0x210C", as in GeneralOBDService.
			pid.setType("0x21" + reading.getString("pid"));
			pid.setValue(reading.getString("value"));
			pid.setLat(reading.getDouble("latitude"));
			pid.setLng(reading.getDouble("longitude"));
			listPIDs.add(pid);
		}
		// All three writes use idTrack, which ties the readings and codes to the pending track
		// row.
		dbService.insertArrayPID(idTrack, listPIDs);
		dbService.insertArrayDTC(idTrack, getStrings(trip.getJSONArray("dtcs")));
		dbService.insertPendingTrack(track);
		FileLog.writeFile("[OBD Sino] ==> Stored trip " + trip.getInt("datanum") + " as route " + idTrack);
	}

	/**
	 * Copies the array element by element in order; an empty array gives an empty list.
	 */
	private ArrayList<String> getStrings(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/**
	 * Closes the saving popup.
	 */
	private void endSavingData() {
		// Clears issavingdata first, so that onDestroy's check does not close the popup a second
		// time.
		dbService.updateConfigParameter("issavingdata", 0);
		sendBroadcastType("ctc_savingdata_broadcast");
	}

	@Override
	public void onWriteFailed() {
		FileLog.writeFile("[OBD Sino] Write failed");
		stopSelf();
	}

	@Override
	public void onWriteRecv(String sData) {
		FileLog.writeFile("[OBD Sino] ==> Sent " + sData);
	}

	@Override
	public void onConnectLost() {
		dbService.insertEventInfo(context.getString(R.string.event_finish));
		stopSelf();
	}

	/**
	 * Closes the socket and clears the connection flags. A load cut short closes its popup.
	 */
	@Override
	public void onDestroy() {
		try {
			// The empty catch absorbs both close errors and a sock that was never set.
			sock.close();
		} catch (Exception e) {
		}
		GlobalData.isBluetoothConnecting = false;
		dbService.updateConfigParameter("isbluetoothdoingconnection", 0);
		dbService.updateConfigParameter("isbluetoothreceiving", 0);
		// Runs only when a load was still open, so the popup gets closed even if the link dropped
		// halfway through.
		if (dbService.getBooleanConfigParameter("issavingdata")) {
			endSavingData();
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("auto_clear_main_window"));
		FileLog.writeFile("[OBD Sino] ==> BluetoothService finished");
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Later starts (CheckObdAvailable's alarm) find the running connection and do nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY makes the system recreate the service after the process is killed, and the
		// new onCreate reconnects.
		return START_STICKY;
	}
}
