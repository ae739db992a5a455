package com.bralelix.obd.requests;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Pagination;
import com.bralelix.obd.models.Track;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase para obtener las rutas de un usuario.
 */
public class HttpRouteLists extends HttpTask {
	
	private static final int LIMIT_TRIPS_TO_SHOW = 5;
	private HttpDataTaskListener listener;
	private ArrayList<Track> listTrack; // Variable for list with all the tracks
										// (routes).
	private Pagination pag; // Pagination for the tracks
	private String error;

	public HttpRouteLists(HttpDataTaskListener listener, String method) {
		super(method);
		this.listener = listener;
	}

	/**
	 * httpParser exists only when result is true. Code 4 gives a localized parameter message, 3
	 * passes the server body through, and any other code reports no message.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			if (this.httpParser.hasError()) {
				if (this.httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
					this.listener.onHttpTaskDataError(this, getErrorMsgForParams());
				} else if (this.httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
					this.listener.onHttpTaskDataError(this, this.httpParser.getResponse());
				} else {
					this.listener.onHttpTaskDataError(this, null);
				}

			} else {
				if (parse(this.httpParser.getResponse()) != null) // Parse JSON response
					this.listener.onHttpTaskDataComplete(this, null); // OK
			}
		} else {
			this.listener.onHttpTaskDataError(this, null);
		}
	}

	/**
	 * listTrack and pag are rebuilt on every call. Tracks parsed before a JSON error stay in the
	 * list. Pagination is read in a separate try, so it is still attempted after a route error.
	 */
	private String parse(String json) {
		String response = null;
		this.listTrack = new ArrayList<Track>();
		this.pag = new Pagination();

		JSONObject reader; // JSON object Reader
		try {
			reader = new JSONObject(json);

			JSONArray jsonArray = reader.getJSONArray("obd_routes");

			for (int i = 0; i < jsonArray.length(); i++) {
				Track track = new Track();

				JSONObject row = jsonArray.getJSONObject(i);
				
				// obd_link, id, dates and addresses are required. A missing one stops the loop,
				// and earlier rows are kept.
				track.setType(row.getInt("obd_link")); // Type
				track.setObdLink(row.getInt("obd_link"));
				track.setId(row.getInt("id")); // ID
				track.setStartDate(row.getString("begin_date")); // Start Date
				track.setEndDate(row.getString("end_date")); // End Date
				track.setStartAddress(row.getString("begin_address")); // Start Address
				track.setEndAddress(row.getString("end_address")); // End Address
				try {
					track.setFuel(Float.parseFloat(row.getString("fuel_consumption")));// fuel consumption
				} catch (Exception e) {
					track.setFuel(0); // If this information wasn't set, fuel consumption is set in 0
				}
				try {
					track.setNumSpeedAlarms(row.getInt("num_speeding"));// speed alarms
				} catch (Exception e) {
					track.setNumSpeedAlarms(0); // If this information wasn't set, speed alarms is set in 0
				}
				try {
					track.setNumAccelerations(row.getInt("num_sudden_acceleration"));// accelerations
				} catch (Exception e) {
					track.setNumAccelerations(0); // If this information wasn't set, accelerations is set in 0
				}
				try {
					track.setNumBreaks(row.getInt("num_halt")); // breaks
				} catch (Exception e) {
					track.setNumBreaks(0); // If this information wasn't set, breaks is set in 0
				}
				// Required field. A JSON null arrives as the text "null" and is stored as "0".
				if (row.getString("total_kilometers").equals("null")) {
					track.setKmServer("0"); // Kilometers
				} else {
					track.setKmServer(row.getString("total_kilometers")); // Kilometers
				}
				try {
					track.setSpeedServer(row.getInt("avg_speed")); // Average speed
				} catch (Exception e) {
					track.setSpeedServer(0); // If this information wasn't set, avg speed is set in 0
				}
				
				try {
					track.setScore(row.getInt("score"));// score
				} catch (Exception e) {
					track.setScore(0); // If this information wasn't set, score is set in 0
				}
				
				this.listTrack.add(track);
			}
			response = "OK";
		} catch (JSONException e1) {
			GlobalData.printConsole("JSON error");
			GlobalData.printConsole(e1.toString());
			this.listener.onHttpTaskDataError(this, null);
		}

		// Retrieve pagination.
		try {
			reader = new JSONObject(json);

			JSONObject json_paginator = reader
					.getJSONObject("pagination");

			this.pag.setTotal(json_paginator.getString("total"));
			
			// Keeps the text after the first "=", for example ".../routes?page=3" gives "3".
			String nextPage = json_paginator.getString("next_page");
			String [] nextSplittedPage = nextPage.split("=");
			
			this.pag.setNext(nextSplittedPage[1]);

		} catch (Exception e1) {
			// A missing pagination object or next_page, or one without a page number, leaves next
			// null, meaning there is no further page. total may already be set.
			pag.setNext(null);
		}

		return response;
	}

	public ArrayList<Track> getTracks() {
		return this.listTrack;
	}

	public Pagination getPagination() {
		return this.pag;
	}
}
