/*
 * Sends a real-time point update and reports only whether the server accepted it; the response
 * body is not parsed. internalId, serverRouteId and type are only stored here and read back
 * through the getters by whoever handles the callback; type starts at 0.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;

public class HttpUpdatePointRealTime extends HttpTask {
	
	//Internal id for database
	private long internalId;
	private String serverRouteId;
	private int type;
	
	private HttpDataTaskListener listener;

	public HttpUpdatePointRealTime(HttpDataTaskListener listener, String method) {
		super(method);
		this.listener = listener;
		this.type = 0;		
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		if (result) {
			if (this.httpParser.hasError()) {
				FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
				FileLog.writeFile("ERROR CODE IN ROUTE REGISTER ==> " + this.httpParser.getErrorCode());
				FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
				if (this.httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
					// A parameter error is reported with the fixed text
					// "remove-route-from-pending" instead of a localized message, and a failed
					// send is reported with "result is false".
					this.listener.onHttpTaskDataError(this, "remove-route-from-pending");
				} else if (this.httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
					this.listener.onHttpTaskDataError(this, this.httpParser.getResponse());
				} else {
					this.listener.onHttpTaskDataError(this, null);
				}

			} else {				
				this.listener.onHttpTaskDataComplete(this, null); // OK
			}
		} else {
			this.listener.onHttpTaskDataError(this, "result is false");
		}
	}

	public long getInternalId() {
		return internalId;
	}

	public void setInternalId(long internalId) {
		this.internalId = internalId;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getServerRouteId() {
		return serverRouteId;
	}

	public void setServerRouteId(String serverRouteId) {
		this.serverRouteId = serverRouteId;
	}

}
