/*
 * Uploads locally stored driving data to the route server each time the broadcast arrives, then
 * deletes each row once its request succeeds. onReceive allows at most one run per five minutes
 * and loads the API key. It then sends each pending track as a new route (POST) or as an update
 * (PUT), depending on whether the track already has a server route ID, and after that sends loose
 * notifications, standalone DTC codes and route deletions. Every request carries a fresh token
 * from CTCSecurity and names this receiver as its listener. onHttpTaskDataComplete and
 * onHttpTaskDataError choose which rows to delete from the fields each request object carries, and
 * they use the context and dbService fields set in onReceive, so onReceive must run first.
 */
package com.bralelix.obd.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.AutoEventRoute;
import com.bralelix.obd.models.DTCRealTime;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.RouteToDelete;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpDeleteRoute;
import com.bralelix.obd.requests.HttpNotRegister;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.requests.HttpUpdatePointRealTime;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts both as the broadcast entry point and as the HttpDataTaskListener for every request it
 * starts, so one instance receives the results of all the uploads started by a broadcast.
 */
public class PendingTrackReceiver extends BroadcastReceiver implements HttpDataTaskListener {

    /**
     * Kept from onReceive so that requests, and MixpanelHelper calls made from the callbacks, have
     * a context.
     */
    private Context context;
    /**
     * Opened anew on every broadcast. The HTTP callbacks delete rows through this same instance,
     * so they depend on onReceive having set it.
     */
    private DatabaseStorage dbService;
    /**
     * Read once per broadcast in onReceive and sent by the route and notification requests.
     * sendDeleteRoute uses each row's own key instead, and the event loop and sendDTCToTheServer
     * reread the key from the database.
     */
    private String api_key;
    private Track tmpTrack;

    /**
     * Runs the whole upload pass in a fixed order: throttle check, API key, pending tracks, then
     * notifications and cleanup only when not receiving, then standalone DTCs and route deletions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        dbService = new DatabaseStorage(context);
        long dateNow = System.currentTimeMillis();

        // Milliseconds since the stored last send time. This class only reads that value and never
        // writes it.
        long diff = dateNow - dbService.getLongConfigParameter("last_route_sent_time");
        Log.e("app", "diff " + diff);
        Log.e("app", "last send route: " + dbService.getLongConfigParameter("last_route_sent_time"));

        // Five minutes is 300000 ms, and a gap of exactly 300000 still counts as too soon.
        // Example: a last send at 1,000,000 and a current time of 1,240,000 give a diff of 240000,
        // so the whole pass is skipped.
        if (diff <= (5 * 60 * 1000)) {
            Log.e("app", "Pendings are way too fast");
            // The time is less than 5 min
            FileLog.writeFile("The routes will not be sent, as the time is less than 5 mins");
            return;
        }

        // Without a stored key nothing at all is sent, including notifications, DTCs and route
        // deletions. A null key and an empty one are treated alike.
        api_key = dbService.getStringConfigParameter("api_key");
        if (api_key == null || api_key.equals(""))
            return;

        //APIKEY OBTAINED
        ArrayList<Track> list = dbService.getPendingTrackList();
        // Two lists of IDs already seen, one for each kind of key, so a track listed twice is
        // uploaded only once per broadcast.
        ArrayList<Integer> processedTrackId = new ArrayList<Integer>();
        ArrayList<String> processedStringTrackId = new ArrayList<String>();

        FileLog.writeFile("[OBD Sino] ==> Enviando rutas pendientes... " + list.size());
        Log.e("app", "Enviando pending size!!! " + list.size());
        FileLog.writeFile(dbService.getDatabaseInfo());

        // Tracks with a string ID are deduplicated by that ID, and all others by their numeric ID.
        // Example: rows with string IDs a, a, b send a and b, and the second a is skipped before
        // any request is built.
        for (Track track : list) {
            tmpTrack = track;
            if (track.getStringTrackId() != null) {
                if (processedStringTrackId.contains(track.getStringTrackId()))
                    continue;
                processedStringTrackId.add(track.getStringTrackId());
            } else {
                if (processedTrackId.contains(track.getId()))
                    continue;
                processedTrackId.add(track.getId());
            }

            // A track that was never given a server route ID is created with a POST carrying all
            // its points and notifications. A track that already has one gets a PUT with its
            // summary fields only.
            if (track.getRouteIdServer() == null) {
                FileLog.writeFile("Sending route on block");

                sendPendingTrack(track);

            } else {
                FileLog.writeFile("Sending route with ID: " + track.getRouteIdServer());
                updatePendingTrack(track);
            }
        }

        // Loose notifications and the null-notification cleanup run only while the
        // isbluetoothreceiving flag is false. The DTC and route deletion steps below run either
        // way.
        boolean isRealTime = dbService.getBooleanConfigParameter("isbluetoothreceiving");
        if (!isRealTime) {
            sendNotifications();
            cleanUpRoutesAndNotifications();
        }

        // The codes returned for the -2 key are posted on their own, not tied to a route. Each
        // code is deleted by the callback once its request succeeds.
        ArrayList<String> listDTCs = dbService.getDTCs(-2);
        sendDTCToTheServer(listDTCs);

        // Each stored route deletion becomes its own DELETE request, and the callback removes the
        // row by its server route ID.
        ArrayList<RouteToDelete> listRouteToDelete = dbService.getRoutesToDelete();
        for (RouteToDelete rtd : listRouteToDelete) {
            sendDeleteRoute(rtd);
        }
    }

    /**
     * Builds one POST for a track that has no server route ID. The summary fields come first,
     * followed by a single obd_notifications array holding the track's points, DTCs, PIDs and
     * events. Nothing is sent if no token can be made.
     */
    private void sendPendingTrack(Track track) {

        List<NameValuePair> url = new LinkedList<>();
        url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes"));

        // The cipher is set up lazily before the first token is made, and the same check appears
        // before every token in this class.
        if (!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }

        String token = CTCSecurity.generateToken();
        if (token != null) {

            ArrayList<LatLng> pointList;
            // Read for every track, although for type 6 the points come from the auto route table
            // instead and this list goes unused.
            ArrayList<RoutePointRealTime> listRealTimePoints = dbService.getRouteById(track.getRoutePointsId());

            ArrayList<EventRoute> eventList = null;
            ArrayList<AutoEventRoute> autoEventList = null;

            // Type 6 takes points and events from the tables keyed by string IDs, and every other
            // type uses the real-time points and events keyed by numeric IDs. Only one of
            // eventList and autoEventList gets filled, which the else-if further down relies on.
            if (track.getType() != 6) {
                pointList = RealTimeRoutesMethods.getCoordinatesFromRoutePoints(listRealTimePoints);
                eventList = dbService.getEventsByRoute(track.getId());
            } else {
                pointList = dbService.getAutoRouteById(track.getRoutePointsStringId());
                autoEventList = dbService.getAutoEventsByRoute(track.getStringTrackId());
                Log.e("App", "Point size: " + pointList.size());
            }

            // DTCs and PIDs are looked up by numeric track ID for every type, including type 6.
            ArrayList<String> dtcList = dbService.getDTCs(track.getId());
            ArrayList<PID> pidList = dbService.getPIDs(track.getId());

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("origin_latitude", track.getStartLatitude() + ""));
            params.add(new BasicNameValuePair("origin_longitude", track.getStartLongitude() + ""));
            params.add(new BasicNameValuePair("destination_latitude", track.getEndLatitude() + ""));
            params.add(new BasicNameValuePair("destination_longitude", track.getEndLongitude() + ""));
            params.add(new BasicNameValuePair("num_speeding", track.getNumSpeedalarms() + ""));
            params.add(new BasicNameValuePair("num_sudden_acceleration", track.getNumAccelerations() + ""));
            params.add(new BasicNameValuePair("num_halt", track.getNumBreaks() + ""));
            params.add(new BasicNameValuePair("avg_speed", track.getAvgSpeedCalculated() + ""));
            params.add(new BasicNameValuePair("obd_link", track.getType() + ""));
            params.add(new BasicNameValuePair("fuel_consumption", track.getFuel() + ""));
            // A missing VIN is sent as an empty value, so the vin field is always present in the
            // POST.
            if (track.getVin() == null) {
                params.add(new BasicNameValuePair("vin", ""));
            } else {
                params.add(new BasicNameValuePair("vin", track.getVin()));
            }

            params.add(new BasicNameValuePair("score", track.getScore() + ""));

            // Dates, kilometres, device reference and addresses are sent only when set. A null
            // field is left out of the form instead of being sent empty.
            if (track.getStartDate() != null) {
                params.add(new BasicNameValuePair("begin_date", track.getStartDate()));
            }

            if (track.getEndDate() != null) {
                params.add(new BasicNameValuePair("end_date", track.getEndDate()));
            }

            if (track.getKmServer() != null) {
                params.add(new BasicNameValuePair("total_kilometers", track.getKmServer()));
            }

            if (track.getObdId() != null)
                params.add(new BasicNameValuePair("obd_device_reference", track.getObdId()));

            if (track.getStartAddress() != null)
                params.add(new BasicNameValuePair("begin_address", track.getStartAddress()));

            if (track.getEndAddress() != null)
                params.add(new BasicNameValuePair("end_address", track.getEndAddress()));

            Log.e("app", "start address: " + track.getStartAddress());
            Log.e("app", "end address: " + track.getEndAddress());

            // i is declared outside the loop because it keeps counting through the DTC, PID and
            // event sections, which gives them one unbroken index sequence. Example: 3 points use
            // 0 to 2, 2 DTCs use 3 and 4, 1 PID uses 5, and 2 events use 6 and 7.
            int i;
            for (i = 0; i < pointList.size(); i++) {
                // Type 1 entries are route points and carry coordinates only.
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "1" + ""));//1 tipo rutas
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", pointList.get(i).latitude + ""));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", pointList.get(i).longitude + ""));
            }

            // Type 2 entries carry the DTC string code. A null DTC or PID list is skipped, while
            // the points list above is assumed to be non-null.
            if (dtcList != null) {
                for (int j = 0; j < dtcList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "2" + ""));//2  tipo DTCs
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_str_code]", dtcList.get(j)));
                    i++;
                }
            }

            // Type 3 entries carry the PID type as the hex code, together with its value and
            // position.
            if (pidList != null) {
                for (int j = 0; j < pidList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "3" + ""));//3  tipo PID
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_hex_code]", pidList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][value]", pidList.get(j).getValue() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", pidList.get(j).getLat() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", pidList.get(j).getLng() + ""));
                    i++;
                }
            }

            // Type 4 events come from whichever of the two lists the type branch filled.
            if (eventList != null) {
                for (int j = 0; j < eventList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "4" + ""));//4  tipo Event
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][event_type]", eventList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", eventList.get(j).getLat() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", eventList.get(j).getLng() + ""));
                    i++;
                }
            } else if (autoEventList != null) {
                for (int j = 0; j < autoEventList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "4" + ""));//4  tipo Event
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][event_type]", autoEventList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", autoEventList.get(j).getLat() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", autoEventList.get(j).getLng() + ""));
                    i++;
                }
            }

            // The request keeps the track and its IDs so the callbacks know which rows to delete,
            // with this receiver as the listener.
            HttpRouteRegister routeRegister = new HttpRouteRegister(this, "post");
            routeRegister.setRouteId(track.getId());
            routeRegister.setStringRouteId(track.getStringTrackId());
            routeRegister.setRouteIdForPoints(track.getRoutePointsId());
            Log.e("app", "Route pointttttt ID " + track.getRoutePointsStringId());
            routeRegister.setTrack(track);
            routeRegister.setContext(context);
            routeRegister.execute(url, params);
        } else {
            FileLog.writeFile("Error to send create security token");
            return;
        }
    }

    /**
     * Sends a PUT to the track's existing server route. It carries the same summary fields as the
     * POST but no obd_notifications array, and it returns without sending if no token can be made.
     */
    private void updatePendingTrack(Track track) {

        List<NameValuePair> url = new LinkedList<>();
        // The server route ID is the last path segment of the route URL.
        url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + track.getRouteIdServer()));

        if (!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }

        String token = CTCSecurity.generateToken();
        if (token == null) {
            FileLog.writeFile("Error to send create security token");
            return;
        } else {

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("origin_latitude", track.getStartLatitude() + ""));
            params.add(new BasicNameValuePair("origin_longitude", track.getStartLongitude() + ""));
            params.add(new BasicNameValuePair("destination_latitude", track.getEndLatitude() + ""));
            params.add(new BasicNameValuePair("destination_longitude", track.getEndLongitude() + ""));
            params.add(new BasicNameValuePair("num_speeding", track.getNumSpeedalarms() + ""));
            params.add(new BasicNameValuePair("num_sudden_acceleration", track.getNumAccelerations() + ""));
            params.add(new BasicNameValuePair("num_halt", track.getNumBreaks() + ""));
            params.add(new BasicNameValuePair("avg_speed", track.getAvgSpeedCalculated() + ""));
            params.add(new BasicNameValuePair("obd_link", track.getType() + ""));
            params.add(new BasicNameValuePair("fuel_consumption", track.getFuel() + ""));
            params.add(new BasicNameValuePair("vin", track.getVin()));
            params.add(new BasicNameValuePair("score", track.getScore() + ""));

            if (track.getStartDate() != null) {
                params.add(new BasicNameValuePair("begin_date", track.getStartDate()));
            }

            if (track.getEndDate() != null) {
                params.add(new BasicNameValuePair("end_date", track.getEndDate()));
            }

            if (track.getKmServer() != null)
                params.add(new BasicNameValuePair("total_kilometers", track.getKmServer()));

            if (track.getObdId() != null)
                params.add(new BasicNameValuePair("obd_device_reference", track.getObdId()));

            if (track.getStartAddress() != null)
                params.add(new BasicNameValuePair("begin_address", track.getStartAddress()));

            if (track.getEndAddress() != null)
                params.add(new BasicNameValuePair("end_address", track.getEndAddress()));

            // A PUT still comes back through the HttpRouteRegister branch of
            // onHttpTaskDataComplete, carrying this track.
            HttpRouteRegister routeRegister = new HttpRouteRegister(this, "put");
            routeRegister.setRouteId(track.getId());
            routeRegister.setRouteIdForPoints(track.getRoutePointsId());
            routeRegister.setTrack(track);
            routeRegister.setContext(context);
            FileLog.writeFile("Sending put");

            routeRegister.execute(url, params);
        }

    }

    /**
     * Posts each pending route point, DTC, PID and event for the configured server route as a
     * separate request to the notifications URL of its route. Each request is tagged with a type
     * from 1 to 4 and the row's internal ID, so the success callback deletes just that row.
     */
    private void sendNotifications() {

        FileLog.writeFile("Sending notifications with ID server");
        Log.e("app", "Sending notification ID server");

        // All four queries use this one server route ID taken from config.
        String routeIdServer = dbService.getStringConfigParameter("configrouteidserver");
        StringBuilder lineToFile = new StringBuilder();


        ArrayList<RoutePointRealTime> listPoints = dbService.getPointsToSendInPending(routeIdServer);
        Log.e("app", "Points: " + listPoints.size());
        lineToFile.append("Points: " + listPoints.size() + " ;; ");

        // A failed token ends the whole method, so the remaining rows and the later categories
        // wait for the next broadcast.
        for (RoutePointRealTime routePoint : listPoints) {

            if (!CTCSecurity.isInit()) {
                CTCSecurity.generateCipher();
            }
            String token = CTCSecurity.generateToken();

            if (token == null) {
                Log.d("app", "Error al crear el token de seguridad");
                FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                return;
            }

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("obd_notification_type_id", "1"));
            params.add(new BasicNameValuePair("latitude", routePoint.getPointRoute().latitude + ""));
            params.add(new BasicNameValuePair("longitude", routePoint.getPointRoute().longitude + ""));
            params.add(new BasicNameValuePair("mobile_created_at", routePoint.getCreated_at()));

            HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
            request.setContext(context);
            LinkedList<NameValuePair> url = new LinkedList<>();
            // The URL uses the route ID stored on the row itself, not the config value used for
            // the query.
            url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + routePoint.getRouteIdServer() + "/obd_notifications"));
            // The type must match the switch in onHttpTaskDataComplete, where 1 deletes a point, 2
            // a DTC, 3 a PID and 4 an event.
            request.setType(1);
            request.setInternalId(routePoint.getId());
            request.setServerRouteId(routePoint.getRouteIdServer());
            request.execute(url, params);

        }

        //Obtaining the DTCS which you don't have routeid
        ArrayList<DTCRealTime> listDTCs = dbService.getDTCsRealTimePending(routeIdServer);
        lineToFile.append("DTCS: " + listDTCs.size() + " ;; ");
        Log.e("app", "DTCs: " + listDTCs.size());
        for (DTCRealTime dtc : listDTCs) {
            if (!CTCSecurity.isInit()) {
                CTCSecurity.generateCipher();
            }
            String token = CTCSecurity.generateToken();
            if (token == null) {
                Log.d("app", "Error al crear el token de seguridad");
                FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                return;
            }

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("obd_notification_type_id", "2"));
            // DTC notifications carry only the code, with no position or timestamp.
            params.add(new BasicNameValuePair("obd_str_code", dtc.getDtcCode()));

            HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
            request.setContext(context);
            LinkedList<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + dtc.getRouteIdServer() + "/obd_notifications"));
            request.setType(2);
            request.setInternalId(dtc.getId());
            request.setServerRouteId(dtc.getRouteIdServer());
            request.execute(url, params);
        }

        //Obtaining the PIDs which you don't have routeid
        ArrayList<PID> listPids = dbService.getPIDsForPending(routeIdServer);
        lineToFile.append("PIDs: " + listPids.size() + " ;; ");
        Log.e("app", "PIDs: " + listPids.size());
        for (PID pid : listPids) {
            if (!CTCSecurity.isInit()) {
                CTCSecurity.generateCipher();
            }
            String token = CTCSecurity.generateToken();
            if (token == null) {
                Log.d("app", "Error al crear el token de seguridad");
                FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                return;
            }

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("obd_notification_type_id", "3"));
            params.add(new BasicNameValuePair("obd_hex_code", pid.getType() + ""));
            params.add(new BasicNameValuePair("value", pid.getValue() + ""));
            params.add(new BasicNameValuePair("latitude", pid.getLat() + ""));
            params.add(new BasicNameValuePair("longitude", pid.getLng() + ""));
            params.add(new BasicNameValuePair("mobile_created_at", pid.getCreated_at()));

            HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
            request.setContext(context);
            LinkedList<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + pid.getRouteIdServer() + "/obd_notifications"));
            request.setType(3);
            request.setInternalId(pid.getId());
            request.setServerRouteId(pid.getRouteIdServer());
            request.execute(url, params);
        }

        //Obtaining the EVENTS which you don't have routeid

        ArrayList<EventRoute> listEvents = dbService.getEventsByRouteForPending(routeIdServer);
        // The count summary is written to the file log only here, so a return in an earlier loop
        // leaves it unwritten.
        lineToFile.append("Events: " + listEvents.size());
        FileLog.writeFile(lineToFile.toString());
        Log.e("app", "Events: " + listEvents.size());
        for (EventRoute evt : listEvents) {
            if (!CTCSecurity.isInit()) {
                CTCSecurity.generateCipher();
            }
            String token = CTCSecurity.generateToken();
            if (token == null) {
                Log.d("app", "Error al crear el token de seguridad");
                FileLog.writeFile("Error while creating the security token --- -- - - - -- -");
                return;
            }

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            // Unlike in the other loops, the key is reread from the database for each event
            // instead of being taken from the api_key field.
            params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
            params.add(new BasicNameValuePair("obd_notification_type_id", "4"));
            params.add(new BasicNameValuePair("event_type", evt.getType() + ""));
            params.add(new BasicNameValuePair("latitude", evt.getLat() + ""));
            params.add(new BasicNameValuePair("longitude", evt.getLng() + ""));
            params.add(new BasicNameValuePair("mobile_created_at", evt.getCreated_at()));

            HttpUpdatePointRealTime request = new HttpUpdatePointRealTime(this, "post");
            request.setContext(context);
            LinkedList<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + evt.getRouteIdServer() + "/obd_notifications"));
            request.setType(4);
            request.setInternalId(evt.getId());
            request.setServerRouteId(evt.getRouteIdServer());
            request.execute(url, params);
        }
    }

    /**
     * Posts each code to the general notifications endpoint with no route attached.
     * HttpNotRegister remembers the code so the callback can delete it. An empty list sends
     * nothing, and a failed token stops the remaining codes.
     */
    private void sendDTCToTheServer(ArrayList<String> codes) {
        for (String code : codes) {
            List<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_notifications"));

            if (!CTCSecurity.isInit()) {
                CTCSecurity.generateCipher();
            }
            String token = CTCSecurity.generateToken();

            if (token == null) {
                Log.d("app", "Error al crear el token de seguridad");
                FileLog.writeFile("Error to send create security token");
                return;
            }

            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", dbService.getStringConfigParameter("api_key")));
            params.add(new BasicNameValuePair("obd_notification_type_id", "2"));
            params.add(new BasicNameValuePair("obd_str_code", code));

            HttpNotRegister notificationRegister = new HttpNotRegister(this, "post");
            notificationRegister.setDtcCode(code);
            notificationRegister.setContext(context);
            notificationRegister.execute(url, params);
        }
    }

    /**
     * Chooses the cleanup from the request's class: route deletions, loose notifications and
     * standalone DTCs each have a branch, and everything else is treated as a route upload. Any
     * other HttpTask subclass would fail the cast in the last branch.
     */
    @Override
    public void onHttpTaskDataComplete(HttpTask task, String data) {
        if (task instanceof HttpDeleteRoute) {
            FileLog.writeFile("Route Deleted ---");
            // The server route ID set in sendDeleteRoute identifies the stored deletion row.
            String routeIdServer = ((HttpDeleteRoute) task).getId();
            dbService.deleteRouteToSend(routeIdServer);
        } else if (task instanceof HttpUpdatePointRealTime) {

            int type = ((HttpUpdatePointRealTime) task).getType();
            long id = ((HttpUpdatePointRealTime) task).getInternalId();

            // Types outside 1 to 4 delete nothing but are still logged as deleted.
            switch (type) {
                case 1:
                    dbService.deletePointById(id);
                    break;
                case 2:
                    dbService.deleteDtcById(id);
                    break;
                case 3:
                    dbService.deletePidById(id);
                    break;
                case 4:
                    dbService.deleteEventById(id);
                    break;
            }
            FileLog.writeFile("Pending: Deleted id " + id + " of type " + type + " and serverId " + ((HttpUpdatePointRealTime) task).getServerRouteId());
            Log.e("app", "Deleted id " + id + " of type " + type);
        } else if (task instanceof HttpNotRegister) {
            String code = ((HttpNotRegister) task).getDtcCode();
            // The row is found by code alone, since this request carries no row ID.
            dbService.deleteDTCWithCode(code);
            Log.e("dtc", "deleted " + code);
        } else {
            // Only HttpRouteRegister tasks are expected here. The track is the object that was
            // handed to the request, for both POST and PUT uploads.
            Track track = ((HttpRouteRegister) task).getTrack();

            // When the track has a server route ID, only the pending track row is deleted, and its
            // DTCs, PIDs, points and events are left in place.
            if (track.getRouteIdServer() != null) {
                // Tracks of type 1 or 3 are reported to MixpanelHelper, and other types are not.
                if (track.getType() == 1 || track.getType() == 3) {
                    MixpanelHelper.addNewRouteToUser(context, track);
                }
                dbService.deletePendingNormalTrack(track.getId());

            } else {
                // Autodetected tracks are keyed by their string ID and keep points and events in
                // separate tables, each cleared by its own ID. They are never reported to Mixpanel.
                if (track.getStringTrackId() != null) {
                    FileLog.writeFile("Deleting track ID: " + track.getStringTrackId());
                    Log.e("app", "Deleting track ID: " + track.getStringTrackId());
                    dbService.deletePendingAutodetectedTrack(track.getStringTrackId());
                    dbService.deleteAutoRoutePoints(track.getRoutePointsStringId());
                    dbService.deleteAutoEvents(track.getStringTrackId());
                } else {

                    // A track with neither a server ID nor a string ID is cleared together with
                    // everything stored under its numeric IDs.
                    if (track.getType() == 1 || track.getType() == 3) {
                        MixpanelHelper.addNewRouteToUser(context, track);
                    }

                    dbService.deletePendingNormalTrack(track.getId());
                    dbService.deleteDTC(track.getId());
                    dbService.deletePIDs(track.getId());
                    dbService.deleteRoutePoints(track.getRoutePointsId());
                    dbService.deleteEvents(track.getId());
                }
            }
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String data) {

        // Only this marker from the server, answering a route upload, drops a route. Any other
        // error, or none (null), leaves the rows in place, so the route is tried again on the
        // next broadcast.
        if ("remove-route-from-pending".equals(data) && task instanceof HttpRouteRegister) {
            // The server asked to drop this route from the pending list
            Track track = ((HttpRouteRegister) task).getTrack();
            // Same cleanup as the success path uses for a track without a server ID, chosen here
            // by the string ID alone.
            if (track.getStringTrackId() != null) {
                dbService.deletePendingAutodetectedTrack(track.getStringTrackId());
                dbService.deleteAutoRoutePoints(track.getRoutePointsStringId());
                dbService.deleteAutoEvents(track.getStringTrackId());
            } else {
                // Types 1 and 3 are still reported to MixpanelHelper even though the server
                // refused the upload.
                if (track.getType() == 1 || track.getType() == 3) {
                    MixpanelHelper.addNewRouteToUser(context, track);
                }
                dbService.deletePendingNormalTrack(track.getId());
                dbService.deleteDTC(track.getId());
                dbService.deletePIDs(track.getId());
                dbService.deleteRoutePoints(track.getRoutePointsId());
                dbService.deleteEvents(track.getId());
            }
        }

    }

    /**
     * Deletes the notifications that have a null route only once no track is left without a server
     * ID. While any such track remains, those notifications are kept.
     */
    private void cleanUpRoutesAndNotifications() {

        int countPendingTracks = dbService.getNumberNotIDServerTracks();
        FileLog.writeFile("Pending tracks with id null " + countPendingTracks);
        Log.e("app", "Pending tracks with id null " + countPendingTracks);

        // Example: with two tracks still lacking a server ID the count is 2, so nothing is
        // deleted.
        if (countPendingTracks == 0) {
            dbService.deleteAllNotificationsWithNull();
        }
    }

    /**
     * Sends a DELETE for one stored route, using the API key saved with that row rather than the
     * current one.
     */
    private void sendDeleteRoute(RouteToDelete rtd) {
        FileLog.writeFile("Deleting the route ID on server");
        Log.e("app", "send delete route");
        List<NameValuePair> url = new LinkedList<>();
        url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_routes/" + rtd.getRouteIdServer()));

        if (!CTCSecurity.isInit()) {
            CTCSecurity.generateCipher();
        }
        String token = CTCSecurity.generateToken();

        // A failed token is only logged to logcat. The row stays in place and is tried again on
        // the next broadcast that passes the throttle.
        if (token == null) {
            Log.d("app", "Error al crear el token de seguridad");
            return;
        }

        List<NameValuePair> params = new LinkedList<>();
        params.add(new BasicNameValuePair("sec", token));
        params.add(new BasicNameValuePair("api_key", rtd.getApiKey()));

        HttpDeleteRoute deleteRouteRequest = new HttpDeleteRoute(this, "delete");
        // The ID set here comes back in the callback, which uses it to delete the stored row.
        deleteRouteRequest.setId(rtd.getRouteIdServer());
        deleteRouteRequest.execute(url, params);
    }

}
