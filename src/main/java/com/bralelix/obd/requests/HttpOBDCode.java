/*
 * Fetches the description of an OBD code: on success, parse reads description from the obd_code
 * object, the listener is told the task is complete, and getDescription then returns that text.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.interfaces.HttpDataTaskListener;

import org.json.JSONObject;

public class HttpOBDCode extends HttpTask {

    private HttpDataTaskListener listener;
    private String description;

    private String error;

    /**
     *
     * @param listener the HTTP task listener
     */
    public HttpOBDCode(HttpDataTaskListener listener, String method) {
        super(method);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            if (httpParser.hasError()) {
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    listener.onHttpTaskDataError(this, getErrorMsgForParams());
                } else if (httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
                    listener.onHttpTaskDataError(this,httpParser.getResponse());
                }
                else {
                    listener.onHttpTaskDataError(this, null);
                }
            } else {

                // Completion is sent whatever parse returns, so a body without
                // obd_code.description gives the listener an error callback followed by a
                // completion callback, with getDescription still null.
                parse(httpParser.getResponse());
                listener.onHttpTaskDataComplete(this, null);
            }
        }else {

            listener.onHttpTaskDataError(this, null);
        }
    }

    /**
     * Parse.
     *
     * @param response the response
     */
    private String parse(String response) {
        String msg = null;

        try {

            JSONObject jObject = new JSONObject(response);
            jObject = jObject.getJSONObject("obd_code");

            description = jObject.getString("description");

            msg = "OK";
        } catch (Exception e) {

            // Any failure, including a body that is not JSON, is reported with a null message.
            listener.onHttpTaskDataError(this, null);
        }
        return msg;
    }

    public String getDescription(){
        return this.description;
    }

}
