/*
 * Fetches the current terms-and-conditions version and maps its terms_version object onto a
 * TermsAndConditions model. After the background send, onPostExecute routes parser errors to the
 * listener, parses a non-null response, and then reports completion. Id, description, terms type
 * and locale each fall back to 0 or null on their own when unreadable.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.TermsAndConditions;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpTermsAndConditions extends HttpTask {
	private HttpDataTaskListener listener;
	private String error;
	private TermsAndConditions terms;

	public HttpTermsAndConditions(HttpDataTaskListener listener, String method) {
		super(method);
		this.listener = listener;
	}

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
				// With no response body nothing is parsed, so getTermsAndConditions returns null.
				if(this.httpParser.getResponse() != null){
					parse(this.httpParser.getResponse());
				}				
				this.listener.onHttpTaskDataComplete(this, null); // OK
			}
		} else {
			this.listener.onHttpTaskDataError(this, null);
		}
	}

	private String parse(String json) {
		String response = null;

		JSONObject reader;
		try {
			reader = new JSONObject(json);
			// A missing terms_version object throws here, which leaves terms unset and reports the
			// error to the listener.
			JSONObject data = reader.getJSONObject("terms_version");

			this.terms = new TermsAndConditions();
			
			try {
				this.terms.setId(data.getInt("id"));
			} catch (Exception e) {
				this.terms.setId(0);
			}
			
			try {
				this.terms.setDescription(data.getString("description"));
			} catch (Exception e) {
				this.terms.setDescription(null);
			}
			
			try {
				this.terms.setTermsType(data.getString("terms_type"));
			} catch (Exception e) {
				this.terms.setTermsType(null);
			}
			
			try {
				this.terms.setLocale(data.getString("locale"));
			} catch (Exception e) {
				this.terms.setLocale(null);
			}

			response = "OK";
		} catch (JSONException e1) {
			GlobalData.printConsole("JSON error en terms and conditions");
			GlobalData.printConsole(e1.toString());
			this.listener.onHttpTaskDataError(this, null);
		}

		return response;
	}

	public TermsAndConditions getTermsAndConditions() {
		return this.terms;
	}
}
