package com.bralelix.obd.stubs.drivepro;

import com.bralelix.obd.stubs.elm327.StandInBluetooth;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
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
public class DrivePro implements StandInBluetooth.LinkFactory, StandInBluetooth.Link {

	public static final String VERSION = "IDD-212B v1.0";

	private final List<JSONObject> trips = new ArrayList<JSONObject>();
	private final List<String> faults = new ArrayList<String>();
	private final ByteArrayOutputStream request = new ByteArrayOutputStream();
	private byte[] reply = new byte[0];
	private int replyPos;
	private boolean open;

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
	public synchronized StandInBluetooth.Link open() throws IOException {
		if (open) {
			throw new IOException("read failed, socket might closed or timeout, read ret: -1");
		}
		open = true;
		request.reset();
		reply = new byte[0];
		replyPos = 0;
		return this;
	}

	@Override
	public synchronized void close() {
		open = false;
		notifyAll();
	}

	@Override
	public InputStream getInputStream() {
		return in;
	}

	@Override
	public OutputStream getOutputStream() {
		return out;
	}

	private final InputStream in = new InputStream() {
		@Override
		public int read() throws IOException {
			synchronized (DrivePro.this) {
				try {
					while (open && replyPos == reply.length) {
						DrivePro.this.wait();
					}
				} catch (InterruptedException e) {
					throw new InterruptedIOException();
				}
				return open ? reply[replyPos++] & 0xFF : -1;
			}
		}
	};

	private final OutputStream out = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			synchronized (DrivePro.this) {
				if (!open) {
					throw new IOException("Broken pipe");
				}
				if (b != '\n') {
					request.write(b);
					return;
				}
				try {
					answer(new JSONObject(new String(request.toByteArray(), StandardCharsets.UTF_8)));
				} catch (JSONException e) {
					// not a message of this protocol: no answer
				}
				request.reset();
			}
		}
	};

	private void answer(JSONObject message) throws JSONException {
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		answer.write(reply, replyPos, reply.length - replyPos);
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
		reply = answer.toByteArray();
		replyPos = 0;
		DrivePro.this.notifyAll();
	}

	private static void send(ByteArrayOutputStream answer, JSONObject message) {
		byte[] bytes = (message.toString() + "\n").getBytes(StandardCharsets.UTF_8);
		answer.write(bytes, 0, bytes.length);
	}
}
