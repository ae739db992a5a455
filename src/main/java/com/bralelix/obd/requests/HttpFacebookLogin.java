/*
 * Handles the response of a Facebook login request. onPostExecute checks the raw HTTP status for
 * 401 first and then the parser's error code. On success it calls parse to read api_key and the
 * two dates from the customer object. When those fields are missing, parse instead reads an errors
 * array and maps known server texts to the tags invalid_oauth and invalid_user for the listener.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.interfaces.HttpDataTaskListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpFacebookLogin extends HttpTask {

    private HttpDataTaskListener listener;
    private String api_key;
    private String keyValue;
    private String confirmed_at;
    private String created_at;
    private String error;

	/**
	 * Instantiates a new Facebook login task.
	 * 
	 * @param listener
	 *            the HTTP task listener
	 */
	public HttpFacebookLogin(HttpDataTaskListener listener, String keyValue, String method) {
        super(method);
		this.listener = listener;
        this.keyValue = keyValue;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

        created_at = "";
        confirmed_at = "";

		if (result) {
            // A 401 is reported with the tag invalid_user before hasError is checked, so the
            // listener never receives the parser's login message for it.
            if (httpResponse.getStatusLine().getStatusCode() == 401) {
                listener.onHttpTaskDataError(this, "invalid_user");
            }
            else if (httpParser.hasError()) {
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    // A parameter-error body goes through parse; when it has no customer object,
                    // parse reports each entry of its errors array itself.
                    error = parse(httpParser.getResponse());
                }
                else if (httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
                    listener.onHttpTaskDataError(this, httpParser.getResponse());
				} 
                else {
					listener.onHttpTaskDataError(this, null);
				}
			} 
            else {
                if (parse(httpParser.getResponse()) != null)
					listener.onHttpTaskDataComplete(this, null);
			}
		}
        else {
			listener.onHttpTaskDataError(this, null);
		}
	}

	/**
	 * Parse.
	 * 
	 * @param response
	 *            the response
	 */
	private String parse(String response) {
		String msg = null;

		try {
            JSONObject jObject = new JSONObject(response);
            jObject = jObject.getJSONObject("customer");
            api_key = jObject.getString("api_key");
            confirmed_at = jObject.getString("confirmed_at");
            created_at = jObject.getString("created_at");
            msg = "OK";
        }
        catch (Exception e) {
            try {
                JSONObject jObject = new JSONObject(response);
                JSONArray json = jObject.getJSONArray("errors");
                // One callback is made per array entry, so two entries notify the listener twice,
                // and an empty array does not notify it at all.
                for (int i = 0; i < json.length(); i++) {
                    String line = json.getString(i);
                    // The match ignores case but needs the whole Spanish server text word for
                    // word.
                    if (line.equalsIgnoreCase("Token de acceso OAuth inválido."))
                    {
                        listener.onHttpTaskDataError(this, "invalid_oauth");
                    }
                    else if (line.equalsIgnoreCase("Usuario existente. La autentificación del proveedor no se encuentra asociada al usuario.")) {
                        listener.onHttpTaskDataError(this, "invalid_user");
                    }
                    else {
                        listener.onHttpTaskDataError(this, null);
                    }
                }
            }
            catch (Exception e2) {
                // Reached when the body has neither the customer fields nor an errors array, or is
                // not JSON.
                listener.onHttpTaskDataError(this, null);
            }
		}
		return msg;
	}

    public String getApiKey() {
        return api_key;
    }

    public String getConfirmedAt() {
        return confirmed_at;
    }

    public String getCreatedAt() {
        return created_at;
    }
}
