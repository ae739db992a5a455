/*
 * Started service that uploads routes left in local storage to the routes API and deletes their
 * rows once the server accepts them. onCreate reads the api_key and calls
 * sendSavedAutodetectedRoute for each stored upload of type 0. sendNormalRoute and
 * sendSavedOBDData build the same kind of POST for numeric-id routes and for OBD-only data. Each
 * sender obtains a token from CTCSecurity, flattens the data into form pairs and hands them to an
 * HttpRouteRegister, which reports back through onHttpTaskDataComplete or onHttpTaskDataError.
 * countSenders tracks requests still outstanding, and the service stops itself when the count
 * returns to zero.
 */
package com.bralelix.obd.services;

import android.app.Service;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.util.Log;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.helpers.RealTimeRoutesMethods;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.models.TrackUpload;
import com.bralelix.obd.requests.HttpRouteRegister;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.DatabaseStorage;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SendDatabaseRoutes extends Service implements HttpDataTaskListener {

    /**
     * Read once in onCreate and sent with every request, so it must be loaded before any sender
     * runs.
     */
    private String api_key;
    private int countSenders;
    /**
     * Local storage handle created in onCreate; most other reads and deletes go through the shared
     * GlobalData.databaseStorage instead.
     */
    private DatabaseStorage dbService;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All work is launched from onCreate, so a start request while the service is already
        // running sends nothing new, and the system does not recreate the service after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // countSenders counts requests in flight. It goes up before each execute and down when
        // the request reports back, in onHttpTaskDataComplete or onHttpTaskDataError.
        countSenders = 0;

        // Created before any sender runs, because sendNormalRoute and the completion callback both
        // use it.
        dbService = new DatabaseStorage(this);
        api_key = dbService.getStringConfigParameter("api_key");

        // An empty api_key skips every upload, leaving countSenders at zero so the check below
        // stops the service at once.
        if (!api_key.equals("")) {
            ArrayList<TrackUpload> uploadArrayList = GlobalData.databaseStorage.getUploads();
            for (TrackUpload up : uploadArrayList) {
                // Only uploads of type 0 are sent from here; their string route id leads to an
                // autodetected track.
                if (up.getType() == 0) {
                    GlobalData.printConsole("onCreate2323");
                    sendSavedAutodetectedRoute(up);
                }
            }
        }
        // With nothing sent no callback comes, so the service stops here.
        if (countSenders == 0) {
            stopSelf();
        }
    }

    // Metodo que envia una ruta grabada en la base de datos y que no se ha podido enviar
    // para luego borrarla
    private void sendNormalRoute(Track track) {
        // Obtenemos los puntos de la ruta y demas informacion de su interior
        ArrayList<RoutePointRealTime> listRealTimePoints = dbService.getRouteById(track.getRoutePointsId());
        // Route points come from the local dbService by the track's points id, while DTCs, PIDs
        // and events come from the shared storage keyed by the track id; all four lists feed the
        // obd_notifications entries below.
        ArrayList<LatLng> pointList = RealTimeRoutesMethods.getCoordinatesFromRoutePoints(listRealTimePoints);
        ArrayList<String> dtcList = GlobalData.databaseStorage.getDTCs(track.getId());
        ArrayList<PID> pidList = GlobalData.databaseStorage.getPIDs(track.getId());
        ArrayList<EventRoute> eventList = GlobalData.databaseStorage.getEventsByRoute(track.getId());
        // Url de la api a la que se llama
        List<NameValuePair> url = new LinkedList<>();
        url.add(new BasicNameValuePair("url", "https://routes.example/api/obd_routes"));
        // Feature basica para la seguridad de la app
        if (!(CTCSecurity.isInit())) {
            // The cipher is generated only when not yet initialised; generateToken can still
            // return null, in which case nothing is sent and countSenders is unchanged.
            CTCSecurity.generateCipher();
        }
        String token = CTCSecurity.generateToken();
        if (token != null) {
            // Añadimos parametros necesarios para registrar una ruta
            List<NameValuePair> params = new LinkedList<>();
            // Every request starts with the token and api_key pairs; the remaining pairs describe
            // the track.
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("origin_latitude", track.getStartLatitude() + ""));
            params.add(new BasicNameValuePair("origin_longitude", track.getStartLongitude() + ""));
            params.add(new BasicNameValuePair("destination_latitude", track.getEndLatitude() + ""));
            params.add(new BasicNameValuePair("destination_longitude", track.getEndLongitude() + ""));
            params.add(new BasicNameValuePair("begin_date", track.getStartDate()));
            params.add(new BasicNameValuePair("end_date", track.getEndDate()));
            params.add(new BasicNameValuePair("obd_link", track.getType() + ""));
            double fuel = track.getFuel();
            // The value sent is the stored fuel times 0.6, e.g. a fuel of 10.0 is sent as "6.0".
            double importe_total = (fuel * 0.6);
            params.add(new BasicNameValuePair("fuel_consumption", importe_total + ""));
            params.add(new BasicNameValuePair("total_kilometers", track.getStringKm()));
            params.add(new BasicNameValuePair("num_speeding", track.getNumSpeedalarms() + ""));
            params.add(new BasicNameValuePair("num_sudden_acceleration", track.getNumAccelerations() + ""));
            params.add(new BasicNameValuePair("num_halt", track.getNumBreaks() + ""));
            params.add(new BasicNameValuePair("avg_speed", track.getAvgSpeed() + ""));
            params.add(new BasicNameValuePair("obd_device_reference", track.getObdId()));
            params.add(new BasicNameValuePair("vin", track.getVin()));
            params.add(new BasicNameValuePair("score", track.getScore() + ""));

            // Se obtiene la direccion desde la geolocalizacion de google
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(this, Locale.getDefault());
            int k;

            // Hasta tres intentos; cada intento fallido añade una direccion vacia
            for (k = 0; k < 3; k++) {
                addresses = null;
                try {
                    addresses = geocoder.getFromLocation(track.getStartLatitude(), track.getStartLongitude(), 1);
                } catch (IOException e) {
                }
                // A failed lookup shows up here as a null or empty list because the IOException is
                // swallowed. Two failures followed by a hit leave three begin_address pairs: null,
                // null and the address line. Three failures leave three null pairs.
                if (addresses != null && addresses.size() > 0) {
                    params.add(new BasicNameValuePair("begin_address", addresses.get(0).getAddressLine(0)));
                    break;
                } else {
                    params.add(new BasicNameValuePair("begin_address", null));
                }
            }

            // Same three-try lookup for the end coordinates, but this one swallows any Exception,
            // not only IOException.
            for (k = 0; k < 3; k++) {
                addresses = null;
                try {
                    addresses = geocoder.getFromLocation(track.getEndLatitude(), track.getEndLongitude(), 1);
                } catch (Exception e) {
                }
                if (addresses != null && addresses.size() > 0) {
                    params.add(new BasicNameValuePair("end_address", addresses.get(0).getAddressLine(0)));
                    break;
                } else {
                    params.add(new BasicNameValuePair("end_address", null));
                }
            }

            // i is shared by all the loops below, so each entry takes the next free
            // obd_notifications index. Example: 2 points, 1 DTC, 1 PID and 1 event give points at
            // 0 and 1, the DTC at 2, the PID at 3 and the event at 4.
            int i, j;
            // Añadimos los puntos de la ruta a la request
            for (i = 0; i < pointList.size(); i++) {
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "1"));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", pointList.get(i).latitude + ""));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", pointList.get(i).longitude + ""));
            }
            // Añadimos los códigos de error y pids encontrados para senderla al servidor
            if (dtcList != null) {
                for (j = 0; j < dtcList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "2"));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_str_code]", dtcList.get(j)));
                    i++;
                }
            }

            if (pidList != null) {
                for (j = 0; j < pidList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "3"));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_hex_code]", pidList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][value]", pidList.get(j).getValue() + ""));
                    i++;
                }
            }

            //Guardamos los eventos ocurridos en la ruta
            if (eventList != null) {
                for (j = 0; j < eventList.size(); j++) {
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "4"));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_str_code]", eventList.get(j).getType() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", eventList.get(j).getLat() + ""));
                    params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", eventList.get(j).getLng() + ""));
                    i++;
                }
            }

            // Enviamos los datos al servidor por una request
            HttpRouteRegister routeRegister = new HttpRouteRegister(this, "post");
            // Both ids travel on the task so onHttpTaskDataComplete can delete this route's rows;
            // the null string id together with a real points id selects its numeric branch.
            routeRegister.setRouteId(track.getId());
            routeRegister.setRouteIdForPoints(track.getRoutePointsId());
            routeRegister.setStringRouteId(null);
            // Incremented before execute; each request has to report back once through a callback
            // for the count to return to zero.
            countSenders++;
            routeRegister.setContext(this);
            routeRegister.execute(url, params);

        } else {
            // With no token this route is not sent, and its rows stay in storage for a later run.
            Log.d("app", "Error al crear el token de seguridad");
        }
    }

    // Metodo que envia los datos leidos por el Dongle que no se hayan podido senderar
    // y que sean datos de interés para el usuario (fallos y PIDs)
    private void sendSavedOBDData(TrackUpload upload) {
        // Obtenemos estos datos de la base de datos
        ArrayList<String> dtcList = GlobalData.databaseStorage.getDTCs(upload.getRouteId());
        // Only DTCs and PIDs are sent, keyed by the upload's route id, with the dates taken from
        // the upload rather than from a track.
        ArrayList<PID> pidList = GlobalData.databaseStorage.getPIDs(upload.getRouteId());
        // Url de la api a la que se llama
        List<NameValuePair> url = new LinkedList<>();
        url.add(new BasicNameValuePair("url", "https://routes.example/api/obd_routes"));
        // Feature basica para la seguridad de la app
        if (!(CTCSecurity.isInit())) {
            CTCSecurity.generateCipher();
        }
        String token = CTCSecurity.generateToken();
        if (token != null) {
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));
            params.add(new BasicNameValuePair("obd_link", "2"));
            params.add(new BasicNameValuePair("begin_date", upload.getStartTime()));
            params.add(new BasicNameValuePair("end_date", upload.getEndTime()));
            int i, j;

            // The DTC loop uses i itself, so PIDs continue from dtcList.size(): 3 DTCs and 2 PIDs
            // give DTC indices 0 to 2 and PID indices 3 and 4.
            for (i = 0; i < dtcList.size(); i++) {
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "2"));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_str_code]", dtcList.get(i)));
            }

            for (j = 0; j < pidList.size(); j++) {
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "3"));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_hex_code]", pidList.get(j).getType() + ""));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][value]", pidList.get(j).getValue() + ""));
                i++;
            }
            // Enviamos los datos al servidor por una request
            HttpRouteRegister routeRegister = new HttpRouteRegister(this, "post");
            routeRegister.setRouteId(upload.getRouteId());
            // onHttpTaskDataComplete checks for -999999 and then deletes only the PIDs, DTCs and
            // upload row, since there are no route points or track to remove.
            routeRegister.setRouteIdForPoints(-999999);
            routeRegister.setStringRouteId(null);
            countSenders++;
            routeRegister.setContext(this);
            routeRegister.execute(url, params);
        } else {
            Log.d("app", "Error al crear el token de seguridad");
        }

    }

    private void sendSavedAutodetectedRoute(TrackUpload upload) {
        Log.d("SENDINGROUTE", "Sending AutoDetected saved in DB");

        // The upload's string id selects the track; its points are then loaded by the track's own
        // points string id.
        Track track = GlobalData.databaseStorage.getTrack(upload.getStringRouteId());

        List<NameValuePair> url = new LinkedList<NameValuePair>();
        url.add(new BasicNameValuePair("url", "https://routes.example/api/obd_routes"));
        // Feature basica para la seguridad de la app
        if (!(CTCSecurity.isInit()))
            CTCSecurity.generateCipher();
        String token = CTCSecurity.generateToken();
        if (token != null) {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", api_key));

            params.add(new BasicNameValuePair("origin_latitude", track.getStartLatitude() + ""));
            params.add(new BasicNameValuePair("origin_longitude", track.getStartLongitude() + ""));
            params.add(new BasicNameValuePair("destination_latitude", track.getEndLatitude() + ""));
            params.add(new BasicNameValuePair("destination_longitude", track.getEndLongitude() + ""));
            params.add(new BasicNameValuePair("begin_date", track.getStartDate()));
            params.add(new BasicNameValuePair("end_date", track.getEndDate()));

            params.add(new BasicNameValuePair("obd_link", track.getType() + ""));
            ArrayList<LatLng> pointList = GlobalData.databaseStorage.getAutoRouteById(track.getRoutePointsStringId());

            for (int i = 0; i < pointList.size(); i++) {
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][obd_notification_type_id]", "1"));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][latitude]", pointList.get(i).latitude + ""));
                params.add(new BasicNameValuePair("obd_notifications[" + i + "][longitude]", pointList.get(i).longitude + ""));
            }

            HttpRouteRegister routeRegister = new HttpRouteRegister(this, "post");
            // Only the string id is set, so on success the string branch of onHttpTaskDataComplete
            // deletes the upload, the track and the auto_ points for this id; no DTCs, PIDs or
            // events are sent for these routes.
            routeRegister.setStringRouteId(track.getStringTrackId());
            countSenders++;
            routeRegister.setContext(this);
            routeRegister.execute(url, params);

        } else {
            Log.d("app", "Error al crear el token de seguridad");
        }
    }


    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {
        if (task instanceof HttpRouteRegister) {
            // Si se ha terminado de enviar una ruta al servidor satisfactoriamente
            // procedemos a borrarla de la base de datos
            int normalRouteId = ((HttpRouteRegister) task).getRouteId();
            int pointsRouteId = ((HttpRouteRegister) task).getRouteIdForPoints();
            String stringRouteId = ((HttpRouteRegister) task).getStringRouteId();

            if (stringRouteId != null) {
                // The id needs an underscore, and the part after the first one names the point
                // set. For example, "a_42_x" gives "42", so points stored under "auto_42" are
                // deleted.
                String idInt = stringRouteId.split("_")[1];
                String stringRoutePointsAutodetected = "auto_" + idInt;

                GlobalData.printConsole("Sending Autodetected Completed");
                GlobalData.printConsole("Deleting Autodetected id " + stringRouteId);
                GlobalData.printConsole("Deleting points id " + stringRoutePointsAutodetected);
                FileLog.writeFile("Sending saved autodetected");
                GlobalData.databaseStorage.deleteUploadString(stringRouteId);
                GlobalData.databaseStorage.deleteTrack(stringRouteId);
                dbService.deleteAutoRoutePoints(stringRoutePointsAutodetected);
            } else if (pointsRouteId != -999999) {
                GlobalData.printConsole(">> Deleting normal route " + normalRouteId + " with points " + pointsRouteId);
                GlobalData.databaseStorage.deletePIDs(normalRouteId);
                GlobalData.databaseStorage.deleteDTC(normalRouteId);
                GlobalData.databaseStorage.deleteUpload(normalRouteId);
                GlobalData.databaseStorage.deleteRoutePoints(pointsRouteId);
                GlobalData.databaseStorage.deleteNormalTrack(normalRouteId);
            } else {
                GlobalData.printConsole(">> Deleting saved route " + normalRouteId + " with points " + pointsRouteId);
                GlobalData.databaseStorage.deletePIDs(normalRouteId);
                GlobalData.databaseStorage.deleteDTC(normalRouteId);
                GlobalData.databaseStorage.deleteUpload(normalRouteId);
            }
        }

        // Decremented for every finished task, including one that is not an HttpRouteRegister.
        countSenders--;

        // Stopping only at zero keeps the service alive until the last outstanding request reports
        // back.
        if (countSenders == 0) {
            stopSelf();
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String error) {
        // A failed upload keeps its rows for the next resend, and counts as reported back.
        countSenders--;

        // Same stop rule as the success path, so a run ending in failures still stops the service
        // once all requests have answered.
        if (countSenders == 0) {
            stopSelf();
        }
    }
}
