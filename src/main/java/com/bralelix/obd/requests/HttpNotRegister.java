/*
 * Reports the outcome of a request that registers an OBD notification. On success the body only
 * has to contain an obd_notification object, and its contents are not read. dtcCode is only stored
 * and returned, so it can be read from the task passed back to the listener.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.interfaces.HttpDataTaskListener;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpNotRegister extends HttpTask {

    private HttpDataTaskListener listener;
    private String error;
    private String dtcCode;


    /**
     *
     * @param listener the HTTP task listener
     */
    public HttpNotRegister(HttpDataTaskListener listener, String method) {
        super(method);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            if (httpParser.hasError()) {
                // Parameter errors use the inherited message builder, login errors use the
                // parser's prepared text, and any other code is reported with null.
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    listener.onHttpTaskDataError(this, getErrorMsgForParams());
                } else if (httpParser.getErrorCode() == HttpParser.ERROR_LOGIN) {
                    listener.onHttpTaskDataError(this,httpParser.getResponse());
                }
                else {
                    listener.onHttpTaskDataError(this, null);
                }
            } else {
                if (parse(httpParser.getResponse()) != null)
                    listener.onHttpTaskDataComplete(this, null);
            }
        }else {
            // A false result is reported with the fixed text "result is false" rather than null.
            listener.onHttpTaskDataError(this, "result is false");
        }


    }

    private String parse(String response) {
        String msg = null;

        try {
            JSONObject jObject = new JSONObject(response);
            // Only checks that the notification object is present
            jObject.getJSONObject("obd_notification");
             msg ="OK";

        } catch (JSONException e) {
            e.printStackTrace();
            listener.onHttpTaskDataError(this, null);
        }

        return msg;
    }

    public void setDtcCode(String code){
        this.dtcCode = code;
    }

    public String getDtcCode(){
        return this.dtcCode;
    }

}
