/*
 * Fetches one route's detail from the server and turns its JSON into a Track summary, a list of
 * route points, a list of events, and groups of OBD PID readings keyed by position. HttpTask sends
 * the request in the background. onPostExecute then checks the parser's error state, calls parse,
 * and reports success or failure to the listener. Callers read the results through the getters
 * after completion. getListPids changes state on its first call, because that is when it closes
 * the last PID group.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.ListPids;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para obtener el detalle de una ruta.
 */
public class HttpRouteDetail extends HttpTask {
	private HttpDataTaskListener listener;
	private ArrayList<LatLng> route; // Arraylist of points
	private ArrayList<EventRoute> events; // Arraylist of events
	private Track track; // Route information.
	/**
	 * Finished PID groups in arrival order; null until the first PID row is seen.
	 */
	ArrayList<ListPids> listPids; //List of pids for each LatLng
	/**
	 * PID group still being filled; it joins listPids only when the coordinates change or
	 * getListPids is called.
	 */
	ListPids lp;
	private String error;

	public HttpRouteDetail(HttpDataTaskListener listener, String method) {
		super(method);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// result is false when sending failed; httpParser may then be unset, so it is read only
		// inside this branch.
		if (result) {
			if (this.httpParser.hasError()) {
				if (this.httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
					this.listener.onHttpTaskDataError(this, getErrorMsgForParams());
				} else if (this.httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
					// On a login error the raw response body is handed to the listener instead of
					// a message.
					this.listener.onHttpTaskDataError(this, this.httpParser.getResponse());
				} else {
					this.listener.onHttpTaskDataError(this, null);
				}

			} else {
				// parse reports its own JSON failure to the listener and returns null, so
				// completion is signalled only when it returns "OK".
				if (parse(this.httpParser.getResponse()) != null) // Parse JSON response.
					this.listener.onHttpTaskDataComplete(this, null); // OK
			}
		} else {
			this.listener.onHttpTaskDataError(this, null);
		}
	}

	private String parse(String json) {
		String response = null;
		this.route = new ArrayList<LatLng>();
		this.events = new ArrayList<EventRoute>();

		JSONObject reader;
		try {
			reader = new JSONObject(json);

			JSONObject data = reader.getJSONObject("obd_route");

			this.track = new Track();

			// A total given as the text "null" is stored as "0" instead.
			if (data.getString("total_kilometers").equals("null")) {
				this.track.setKmServer("0");
			} else {
				this.track.setKmServer(data.getString("total_kilometers"));
			}

			// Type and the four coordinates have no fallback: if missing they keep the new Track's
			// values, and a failure on one coordinate skips the coordinate setters after it.
			try {
				this.track.setType(data.getInt("obd_link"));
			} catch (Exception e) {
			}

			try {
				this.track.setStartLatitude(data.getDouble("origin_latitude"));
				this.track.setStartLongitude(data.getDouble("origin_longitude"));
				this.track.setEndLatitude(data.getDouble("destination_latitude"));
				this.track.setEndLongitude(data.getDouble("destination_longitude"));
			} catch (Exception e) {
			}

			try {
				this.track.setSpeedServer(data.getInt("avg_speed"));
			} catch (Exception e) {
				this.track.setSpeedServer(0);
			}

			try {
				this.track.setScore(data.getInt("score"));
			} catch (Exception e) {
				this.track.setScore(0);
			}

			try {
				this.track.setFuel(Float.parseFloat(data.getString("fuel_consumption")));
			} catch (Exception e) {
				this.track.setFuel(0);
			}
			try {
				this.track.setNumSpeedAlarms(data.getInt("num_speeding"));
			} catch (Exception e) {
				this.track.setNumSpeedAlarms(0);
			}
			try {
				this.track.setNumAccelerations(data.getInt("num_sudden_acceleration"));
			} catch (Exception e) {
				this.track.setNumAccelerations(0);
			}
			try {
				this.track.setNumBreaks(data.getInt("num_halt"));
			} catch (Exception e) {
				this.track.setNumBreaks(0);
			}
			// Unlike the fields above, both addresses are required: a missing key throws
			// JSONException and the whole parse fails.
			this.track.setStartAddress(data.getString("begin_address"));
			this.track.setEndAddress(data.getString("end_address"));
			
			this.listPids = null;
			// Sentinel coordinates meaning no PID group has been opened yet.
			double latAux = 999999999999d;
			double lngAux = 999999999999d;
			lp = null;
			
			JSONArray jsonArray = data.getJSONArray("obd_notifications");

			// Rows are sorted by obd_notification_type; types other than the three below are
			// skipped.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject row = jsonArray.getJSONObject(i);

				if (row.getString("obd_notification_type").equalsIgnoreCase("Route point")) {
					this.route.add(new LatLng(row.getDouble("latitude"), row.getDouble("longitude")));
				}

				if (row.getString("obd_notification_type").equalsIgnoreCase("Event route point")) {
					EventRoute evt = new EventRoute();
					evt.setLat(row.getDouble("latitude"));
					evt.setLng(row.getDouble("longitude"));
					evt.setType(row.getString("event_type"));
					this.events.add(evt);
				}

				 // PID rows are grouped by runs of identical coordinates. For example, rows at
				 // (1,2) with codes 0C and 0D, then (3,4) with 0C, give a finished (1,2) group
				 // holding 0c and 0d in listPids and an open (3,4) group in lp. A later return to
				 // (1,2) starts a new group.
				 if(row.getString("obd_notification_type").equalsIgnoreCase("OBD PID Notification")){
					 if((latAux == 999999999999d && lngAux == 999999999999d) || 
						 (latAux != row.getDouble("latitude") || lngAux != row.getDouble("longitude"))){						 
						 // The first group only creates the list; each later change of position
						 // first files the previous group.
						 if(listPids == null){
							 listPids = new ArrayList<ListPids>();
						 }else{
							 listPids.add(lp);
						 }
						 lp = new ListPids();
						 latAux = row.getDouble("latitude");
						 lngAux = row.getDouble("longitude");
						 PID pid = new PID();
						 pid.setLat(row.getDouble("latitude"));
						 pid.setLng(row.getDouble("longitude"));
						 pid.setValue(row.getString("value"));
						 // Hex codes are lower-cased so the key inside the group does not depend
						 // on the server's letter case.
						 pid.setType(row.getString("obd_hex_code").toLowerCase());
						 lp.setLat(latAux);
						 lp.setLng(lngAux);
						 lp.addToHash(pid.getType(), pid);
					 }else{
						 PID pid = new PID();
						 pid.setLat(row.getDouble("latitude"));
						 pid.setLng(row.getDouble("longitude"));
						 pid.setValue(row.getString("value"));
						 pid.setType(row.getString("obd_hex_code").toLowerCase());
						 lp.addToHash(pid.getType(), pid);
					 }
				 }
			}
			
			response = "OK";
		} catch (JSONException e1) {
			GlobalData.printConsole("JSON error en detail route");
			GlobalData.printConsole(e1.toString());
			this.listener.onHttpTaskDataError(this, null);
		}

		return response;
	}

	public Track getTrack() {
		return this.track;
	}

	public ArrayList<LatLng> getRoute() {
		return this.route;
	}

	public ArrayList<EventRoute> getEvents() {
		return this.events;
	}
	
	/**
	 * Adds the group still open in lp before returning, once. The result is null when the response
	 * had no PID rows.
	 */
	public ArrayList<ListPids> getListPids() {
		if(lp!=null){
			listPids.add(lp);
			lp = null;
		}
		return this.listPids;
	}
}
