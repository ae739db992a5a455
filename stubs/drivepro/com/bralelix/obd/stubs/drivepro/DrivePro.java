package com.bralelix.obd.stubs.drivepro;

import com.bralelix.obd.stubs.elm327.StandInBluetooth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a DrivePro S OBD-II adapter (IDD-212B; a device), reached through
 * StandInBluetooth (one connection at a time). It keeps the trips it recorded, numbered from 1
 * in the order they were added, and the trouble codes the car reports, and speaks the form of the
 * stand-in libProtocolv1 (stubs/protocolv1): one JSON text in UTF-8 per line, both ways.
 * Asked {"type":"version"} it answers {"type":"version","version":VERSION}. Asked
 * {"type":"data","datanum":N} it answers {"type":"trips","count":K}, then its K trips numbered N
 * or more, each {"type":"trip","datanum":n} with the trip's own keys, then, when the car reports
 * any code, {"type":"fault","fault":[codes]}.
 */
public class DrivePro extends StandInBluetooth.LineDevice {

	public static final String VERSION = "IDD-212B v1.0";

	private final List<JSONObject> trips = new ArrayList<JSONObject>();
	private final List<String> faults = new ArrayList<String>();

	public DrivePro() {
		super('\n');
	}

	/** Records a trip: begin_date, end_date, origin_/destination_latitude/longitude,
	 * total_kilometers, fuel_consumption, avg_speed, num_speeding, num_sudden_acceleration,
	 * num_halt, vin, pids [{pid, value, latitude, longitude}] and dtcs [codes]. */
	public synchronized void addTrip(JSONObject trip) throws JSONException {
		trip.put("type", "trip");
		trip.put("datanum", trips.size() + 1);
		trips.add(trip);
	}

	public synchronized void addFault(String code) {
		faults.add(code);
	}

	@Override
	protected byte[] answer(byte[] request) {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		try {
			JSONObject message = new JSONObject(new String(request, StandardCharsets.UTF_8));
			String type = message.getString("type");
			if (type.equals("version")) {
				send(answer, new JSONObject().put("type", "version").put("version", VERSION));
			} else if (type.equals("data")) {
				int from = message.getInt("datanum");
				List<JSONObject> stored = trips.subList(Math.max(0, Math.min(from - 1, trips.size())), trips.size());
				send(answer, new JSONObject().put("type", "trips").put("count", stored.size()));
				for (JSONObject trip : stored) {
					send(answer, trip);
				}
				if (!faults.isEmpty()) {
					send(answer, new JSONObject().put("type", "fault").put("fault", new JSONArray(faults)));
				}
			}
		} catch (JSONException e) {
			// not a message of this protocol: no answer
		}
		return answer.toByteArray();
	}

	private static void send(ByteArrayOutputStream answer, JSONObject message) {
		byte[] bytes = (message.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		answer.write(bytes, 0, bytes.length);
	}
}
