/*
 * Handles the server's answer to a route registration and writes progress to a log file as it
 * goes. A parameter error reaches the listener as the tag remove-route-from-pending. A successful
 * body is either null, a single space, or carries obd_route.id, which parse stores for
 * getRouteIdServer. setRouteIdServer lets the caller set or replace that id.
 */
package com.bralelix.obd.requests;

import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;

import org.json.JSONObject;

public class HttpRegisterRouteRealTime extends HttpTask {

    private HttpDataTaskListener listener;
    private String routeIdServer;

    public HttpRegisterRouteRealTime(HttpDataTaskListener listener, String method) {
        super(method);
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        FileLog.writeFile("Answer recived");
        if (result) {
            if (httpParser.hasError()) {
                FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
                FileLog.writeFile("ERROR CODE IN ROUTE REGISTER ==> "+httpParser.getErrorCode());
                FileLog.writeFile("-_-_-_-_-_-_-_-_-_-");
                // A 422 reaches the listener as the fixed tag remove-route-from-pending instead of
                // a message.
                if (httpParser.getErrorCode() == HttpParser.ERROR_PARAMS) {
                    listener.onHttpTaskDataError(this, "remove-route-from-pending");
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
            listener.onHttpTaskDataError(this, "result is false");
        }


    }

    private String parse(String stringResponse) {
        String msg = null;
        // A null or single-space body with status 200 counts as success with no id, so
        // routeIdServer keeps any value set through setRouteIdServer.
        if(stringResponse == null && httpResponse.getStatusLine().getStatusCode() == 200){
            msg = "OK";

            return msg;
        }
        else if(stringResponse.equals(" ") && httpResponse.getStatusLine().getStatusCode() == 200){
            msg = "OK";
            return msg;
        }
        try {
            JSONObject jObject = new JSONObject(stringResponse);
            JSONObject obdRoute = jObject.getJSONObject("obd_route");
            // id is read with getString, so a numeric id arrives as its text form; 42 becomes
            // "42".
            routeIdServer = obdRoute.getString("id");
            msg ="OK";

        } catch (Exception e) {
            e.printStackTrace();
            listener.onHttpTaskDataError(this, null);
        }

        return msg;
    }

    public String getRouteIdServer() {
        return routeIdServer;
    }

    public void setRouteIdServer(String routeIdServer) {
        this.routeIdServer = routeIdServer;
    }
}
