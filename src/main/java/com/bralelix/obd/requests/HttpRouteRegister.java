package com.bralelix.obd.requests;

import android.util.Log;

import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.Track;

import org.json.JSONObject;

/**
 * Clase para registrar una nueva ruta.
 */
public class HttpRouteRegister extends HttpTask {
	/**
	 * The listener receives this task, so the route ids and track set by the caller can be read
	 * back in the callback.
	 */
	private HttpDataTaskListener listener;
	private String error;
	private int routeId; // Variable to save the route ID.
	private int routeIdForPoints; // Variable to save the route ID.
	private String stringRouteId; // Id route for device like a String.
	private Track track;
	
	public HttpRouteRegister(HttpDataTaskListener listener, String method) {
		super(method);
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			if (this.httpParser.hasError()) {
				FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
				FileLog.writeFile("ERROR CODE IN ROUTE REGISTER ==> " + this.httpParser.getErrorCode());
				FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
				// Code 4 sends the marker text "remove-route-from-pending" instead of a message,
				// for the listener to match on.
				if (this.httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
					this.listener.onHttpTaskDataError(this, "remove-route-from-pending");
				} else if (this.httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
					this.listener.onHttpTaskDataError(this, this.httpParser.getResponse());
				} else {
					this.listener.onHttpTaskDataError(this, null);
				}

			} else {
				if (parse(this.httpParser.getResponse()) != null) // Parse JSON response.
					this.listener.onHttpTaskDataComplete(this, null); // OK
			}
		} else {
			// Sent when the request could not be sent or an exception occurred in sendData.
			this.listener.onHttpTaskDataError(this, "result is false");
		}
	}

	private String parse(String json) {
		String response = null;

		/*
		 * If json == " " with a 200 response, that means an OK. In the other
		 * hand, if json is null with a 200 response that also means an OK.
		 */
		if (json == null && this.httpResponse.getStatusLine().getStatusCode() == 200) {
			response = "OK";
		} else {
			if (json.equals(" ") && this.httpResponse.getStatusLine().getStatusCode() == 200) {
				response = "OK";
			} else {
				// Any other body must parse as JSON with an obd_route object. Otherwise the
				// listener gets an error.
				JSONObject reader;
				try {
					reader = new JSONObject(json);

					JSONObject obdRoute = reader
							.getJSONObject("obd_route");

					response = "OK"; // Everything is ok.
				} catch (Exception e) {
					Log.d("response", "reponse" + json + "jjj");
					e.printStackTrace();
					this.listener.onHttpTaskDataError(this, null);
				}
			}
		}

		return response;
	}

	public void setRouteId(int routeId) {
		this.routeId = routeId;
	}

	public int getRouteId() {
		return this.routeId;
	}

	public String getStringRouteId() {
		return stringRouteId;
	}

	public void setStringRouteId(String stringRouteId) {
		this.stringRouteId = stringRouteId;
	}

	public int getRouteIdForPoints() {
		return routeIdForPoints;
	}

	public void setRouteIdForPoints(int routeIdForPoints) {
		this.routeIdForPoints = routeIdForPoints;
	}

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}

	
}
