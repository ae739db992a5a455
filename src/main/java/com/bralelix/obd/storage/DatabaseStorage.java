package com.bralelix.obd.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.location.Location;
import android.util.Log;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.models.Achievement;
import com.bralelix.obd.models.AutoEventRoute;
import com.bralelix.obd.models.Contact;
import com.bralelix.obd.models.DTC;
import com.bralelix.obd.models.DTCRealTime;
import com.bralelix.obd.models.EventInfo;
import com.bralelix.obd.models.EventRoute;
import com.bralelix.obd.models.GeoUtils;
import com.bralelix.obd.models.ListEventInfo;
import com.bralelix.obd.models.Notification;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Radar;
import com.bralelix.obd.models.RoutePointRealTime;
import com.bralelix.obd.models.RouteToDelete;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.models.TrackUpload;
import com.google.android.gms.maps.model.LatLng;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.joda.time.DateTime;
import org.joda.time.Days;

/**
 * Clase que gestiona los accesos a la base de datos desde el servicio en segundo plano
 */

public class DatabaseStorage {

    private SQLiteDatabase db;
    private DatabaseHelper databaseHelper;

    /**
     * The writable database is opened once here, and every method uses this handle.
     */
    public DatabaseStorage(Context context) {

        databaseHelper = new DatabaseHelper(context);

        db = databaseHelper.getWritableDatabase();
    }

    public void open() throws SQLException { }

    public void close() { }

    /**
     * Insert en la ruta del punto real
     * @param  routeid              id de la ruta
     * @param  realPoint            punto de ruta normal
     * @return                      id del nuevo registro en la base de datos
     */
    public long insertRoutePoint(int routeid, RoutePointRealTime realPoint) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("routeid", routeid);
        values.put("latitude", realPoint.getPointRoute().latitude);
        values.put("longitude", realPoint.getPointRoute().longitude);
        values.put("idserver", realPoint.getRouteIdServer());
        values.put("mobile_created_at", realPoint.getCreated_at());

        try {
            // db.insert returns -1 on failure, and the catch maps any thrown exception to the same
            // value; the other insert methods follow this rule.
            insertId = db.insert("route", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera la lista de puntos asociados a una ruta
     * @param  routeid              id de la ruta
     * @return                      lista de puntos con coordenadas que forman la ruta
     */
    public ArrayList<RoutePointRealTime> getRouteById(int routeid) {

        Cursor cursor = db.rawQuery("SELECT * FROM route WHERE routeid = "+routeid+ " ORDER BY id ASC", null);

        return getCursorDataPoints(cursor);
    }

    /**
     * Elimina todos los puntos asociados a una ruta
     * @param  routeid              id de la ruta
     * @return                      true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteRoutePoints(int routeid) {
        // Returns true only when at least one row was removed; the other delete methods follow the
        // same rule.
        return db.delete("route", "routeid=" + routeid, null) > 0;
    }

    /**
     * Elimina el registro del punto que ha sido enviado.
     * @param  primaryKeyIdDatabase id del punto recibido como parte de la clave primaria
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deletePointById(long primaryKeyIdDatabase) {
        return db.delete("route", "id=" + primaryKeyIdDatabase, null) > 0;
    }

    /**
     * Elimina todos los puntos ya enviados en una ruta
     * @param  routeid routeid              id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteSentPointsInRoute(int routeid) {
        return db.delete("route", "routeid=" + routeid + " and route_has_been_sent=1", null) > 0;
    }

    /**
     * Actualiza el registro del punto que ha sido enviado.
     * @param  primaryKeyIdDatabase id del punto (parte clave primaria)
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean updateToSendPointByInternalId(long primaryKeyIdDatabase) {
        // A route_has_been_sent value of 1 marks a point as sent; deleteSentPointsInRoute later
        // removes those rows.
        boolean result = true;
        ContentValues values = new ContentValues();

        values.put("route_has_been_sent", 1);

        try {
            if (db.update("route", values, "id=" + primaryKeyIdDatabase, null) > 0) {
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Recupera la lista de puntos no enviados asociados a una ruta
     * @param  int routeid              id de la ruta
     * @return lista de puntos con coordenadas que forman la ruta
     */
    public ArrayList<RoutePointRealTime> getRouteByIdAndNotSent(int routeid) {

        // Returns only rows whose route_has_been_sent is 0; insertRoutePoint does not set that
        // column.
        Cursor cursor = db.rawQuery("SELECT * FROM route WHERE routeid = "+routeid+" AND route_has_been_sent = 0 ORDER BY id ASC", null);

        return getCursorDataPoints(cursor);
    }

    /**
     * Recupera la lista de puntos no enviados que tienen id de servidor y no pertenecen a la ruta indicada
     * @param  String routeIdServer              routeIdServer de la ruta en servidor a excluir
     * @return lista de puntos pendientes de enviar
     */
    public ArrayList<RoutePointRealTime> getPointsToSendInPending(String routeIdServer) {

        Cursor cursor;

        // null means there is no route to exclude; otherwise rows of that server route are
        // skipped. Only points that have a server id and are still unsent are returned, oldest
        // first.
        if(routeIdServer == null) {

            cursor = db.rawQuery("SELECT * FROM route WHERE idserver IS NOT null AND route_has_been_sent = 0 ORDER BY id ASC", null);
        } else {

            cursor = db.rawQuery("SELECT * FROM route WHERE idserver <> ? AND idserver IS NOT null AND route_has_been_sent = 0 ORDER BY id ASC", new String[]{routeIdServer});
        }

        return getCursorDataPoints(cursor);
    }

    // recupera los puntos de ruta del cursor
    private ArrayList<RoutePointRealTime> getCursorDataPoints(Cursor cursor) {

        // Builds each point from latitude/longitude, server id, creation time and row id, then
        // closes the cursor. An empty cursor gives an empty list.
        ArrayList<RoutePointRealTime> locationList = new ArrayList<>();
        if (cursor.moveToFirst()) {
            do {
                RoutePointRealTime routePoint = new RoutePointRealTime();
                routePoint.setPointRoute(new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));
                routePoint.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                routePoint.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));
                routePoint.setId(cursor.getLong(cursor.getColumnIndex("id")));

                locationList.add(routePoint);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return locationList;
    }

    /**
     * Muestra en el log el número de puntos de ruta guardados
     */
    public void getAllRoutes() {

        // Only logs the number of rows in route and returns nothing.
        Cursor cursor = db.rawQuery("SELECT * FROM route ORDER BY id ASC", null);
        Log.d("test_db", cursor.getCount() + " <<- route");
        cursor.close();
    }

    /**
     * Agrega un punto en la ruta automatica
     * @param  String routeid              id de la ruta
     * @param  location    localización
     * @return id del nuevo registro en la base de datos
     */
    public long insertAutoRoutePoint(String routeid, Location location) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("routeid", routeid);
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());

        try {
            insertId = db.insert("autoroute", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera la lista de puntos asociados a la ruta automatica, para dibujarla en el mapa
     * @param  String routeid              id de la ruta
     * @return lista de puntos con coordenadas que forman la ruta automatica
     */
    public ArrayList<LatLng> getAutoRouteById(String routeid) {

        ArrayList<LatLng> locationList = new ArrayList<LatLng>();

        // When routeid is null, String.valueOf binds the text "null", so no row with a NULL
        // routeid is matched.
        Cursor cursor = db.rawQuery("SELECT * FROM autoroute WHERE routeid = ? ORDER BY id ASC", new String[]{String.valueOf(routeid)});

        if (cursor.moveToFirst()) {

            do {
                locationList.add(new LatLng(cursor.getDouble(cursor.getColumnIndex("latitude")), cursor.getDouble(cursor.getColumnIndex("longitude"))));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return locationList;
    }

    /**
     * Elimina todos los puntos de la ruta automatica
     * @param  String routeid              id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteAutoRoutePoints(String routeid) {
        return db.delete("autoroute", "routeid=?", new String[]{String.valueOf(routeid)}) > 0;
    }

    /**
     * PIDs
     */

    /**
     * Agrega varios PIDs asociados a una ruta
     * @param routeid   id de la ruta
     * @param listPIDs  lista de PIDs
     * @return true cuando se ha creado el registro correctamente en la base de datos
     */
    public boolean insertArrayPID(int routeid, ArrayList<PID> listPIDs) {

        // Each PID is inserted on its own, and the result is true even when some inserts return
        // -1.
        for (int i = 0; i < listPIDs.size(); i++) {
            PID pid = listPIDs.get(i);
            insertPID(routeid, pid.getType(), pid.getValue(), pid.getLat(), pid.getLng());
        }
        return true;
    }

    /**
     * Inserta el registro
     * @param pidid id de la ruta
     * @param type  tipo de PID (RPM, SPEED, THROTTLE...)
     * @param value valor del PID
     * @return id en la base de datos del punto insertado o -1 si el registro es incorrecto
     */
    public long insertPID(int pidid, String type, String value) {

        // Leaves pidlat and pidlng unset.
        long insertId;

        ContentValues values = new ContentValues();
        values.put("pidid", pidid);
        values.put("type", type);
        values.put("value", value);

        try {
            insertId = db.insert("pid", null, values);
        } catch (Exception e) {
            GlobalData.printConsole(Log.getStackTraceString(e));
            insertId = -1;
        }

        return insertId;
    }

    public long insertPID(int pidid, String type, String value, double lat, double lng) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("pidid", pidid);
        values.put("type", type);
        values.put("value", value);
        values.put("pidlat", lat);
        values.put("pidlng", lng);

        try {
            insertId = db.insert("pid", null, values);
        } catch (Exception e) {
            GlobalData.printConsole(Log.getStackTraceString(e));
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Inserta un PID tiempo real en base de datos
     * @param pidid id de la ruta
     * @param pid   PID real
     * @return id en la base de datos del PID insertado o -1 si el registro es incorrecto
     */
    public long insertPIDRealTime(int pidid, PID pid) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("pidid", pidid);
        values.put("type", pid.getType());
        values.put("value", pid.getValue());
        values.put("pidlat", pid.getLat());
        values.put("pidlng", pid.getLng());
        values.put("idserver", pid.getRouteIdServer());
        values.put("mobile_created_at", pid.getCreated_at());

        try {
            insertId = db.insert("pid", null, values);
        } catch (Exception e) {
            GlobalData.printConsole(Log.getStackTraceString(e));
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera la lista de PID de una ruta
     * @param routeid   id de la ruta
     * @return lista de PIDs
     */
    public ArrayList<PID> getPIDs(int routeid) {

        Cursor cursor = db.rawQuery("SELECT * FROM pid WHERE pidid = " + routeid, null);
        return getDataFromCursorPid(cursor);
    }

    /**
     * Recupera la lista de PID pendientes de enviar
     * @param idServerRoute   id servidor de la ruta
     * @return lista de PIDs pendientes de enviar
     */
    public ArrayList<PID> getPIDsForPending(String idServerRoute) {
        Cursor cursor;
        // Same pattern for PIDs. There is no sent flag here, so rows stay pending until they are
        // deleted by id.
        if(idServerRoute == null){
            cursor = db.rawQuery("SELECT * FROM pid WHERE idserver IS NOT null ORDER BY id ASC", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM pid WHERE idserver <> ? AND idserver IS NOT null ORDER BY id ASC", new String[]{idServerRoute});
        }
        return getDataFromCursorPid(cursor);
    }

    // recupera los PIDs del cursor
    private ArrayList<PID> getDataFromCursorPid(Cursor cursor) {

        ArrayList<PID> pidsList = new ArrayList<>();
        if (cursor.moveToFirst()) {

            do {
                PID dataPID = new PID();
                dataPID.setId(cursor.getLong(cursor.getColumnIndex("id")));
                dataPID.setType(cursor.getString(cursor.getColumnIndex("type")));
                dataPID.setValue(cursor.getString(cursor.getColumnIndex("value")));
                dataPID.setLat(cursor.getDouble(cursor.getColumnIndex("pidlat")));
                dataPID.setLng(cursor.getDouble(cursor.getColumnIndex("pidlng")));

                dataPID.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                dataPID.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));

                pidsList.add(dataPID);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return pidsList;
    }

    /**
     * Elimina todos los PIDs de una ruta
     * @param routeid   id de la ruta
     */
    public boolean deletePIDs(int routeid) {
        return db.delete("pid", "pidid=" + routeid, null) > 0;
    }

    /**
     * Elimina el registro del pid que ha sido enviado.
     * @param selectedId id del pid
     */
    public boolean deletePidById(long selectedId) {
        return db.delete("pid", "id=" + selectedId, null) > 0;
    }

    /**
     * Inserta en los trajayectos enviados
     * @param  routeid routeid              id de la ruta
     * @param  type type              tipo de trajecto
     * @param  start_time start_time              hora de inicio
     * @param  end_time end_time              hora de fin
     * @param stringRouteId stringRouteId              id de la ruta
     * @return                      id de la nueva ruta en la base de datos
     */
    public long insertUpload(int routeid, int type, String start_time, String end_time, String stringRouteId) {

        Log.d("db", ">>> Saving upload of route "+routeid+"<<<");

        long insertId;

        ContentValues values = new ContentValues();
        values.put("routeid", routeid);
        values.put("type", type);
        values.put("start_time", start_time);
        values.put("end_time", end_time);
        values.put("routeidstring", stringRouteId);

        try {
            insertId = db.insert("upload", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera las lista de trayecotrias pendientes de enviar
     * @return lista de id's de rutas a enviar pendientes
     */
    public ArrayList<TrackUpload> getUploads() {

        ArrayList<TrackUpload> uploadList = new ArrayList<TrackUpload>();

        Cursor cursor = db.rawQuery("SELECT * FROM upload", null);

        if (cursor.moveToFirst()) {

            do {
                TrackUpload trackUpload = new TrackUpload();
                trackUpload.setRouteId(cursor.getInt(cursor.getColumnIndex("routeid")));
                trackUpload.setType(cursor.getInt(cursor.getColumnIndex("type")));
                trackUpload.setStartTime(cursor.getString(cursor.getColumnIndex("start_time")));
                trackUpload.setEndTime(cursor.getString(cursor.getColumnIndex("end_time")));
                trackUpload.setStringRouteId(cursor.getString(cursor.getColumnIndex("routeidstring")));

                uploadList.add(trackUpload);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return uploadList;
    }

    /**
     * Elimina la trayectoria de la lista de pendientes
     * @param  routeid routeid              id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteUpload(int routeid) {
        return db.delete("upload", "routeid=" + routeid, null) > 0;
    }

    /**
     * Elimina la trayectoria de la lista de pendientes
     * @param  routeid routeid              id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteUploadString(String routeid) {
        return db.delete("upload", "routeidstring=?", new String[]{String.valueOf(routeid)}) > 0;
    }

    /**
     * DTCs
     */

    /**
     * Agrega varios códigos de aveñia asociados a una ruta
     * @param routeid   id de la ruta
     * @param listDTCs  lista de códigos de avería
     * @return true cuando se han creado los registros correctamente en la base de datos
     */
    public boolean insertArrayDTC(int routeid, ArrayList<String> listDTCs) {

        // Each code is inserted on its own, and the result is always true.
        for (String dtc : listDTCs) {
            insertDTC(routeid, dtc);
        }
        return true;
    }

    /**
     * Agrega varios códigos de avería en tiempo real asociados a una ruta
     * @param routeid   id de la ruta
     * @param listDTCs  lista de códigos de avería
     * @return true cuando se han creado los registros correctamente en la base de datos
     */
    public boolean insertArrayDTCRealTime(int routeid, ArrayList<DTCRealTime> listDTCs) {

        for (DTCRealTime dtc : listDTCs) {
            insertDTCRealTime(routeid, dtc);
        }
        return true;
    }

    /**
     * Inserta el registro
     * @param dtcid id de la ruta
     * @param type  valor del código del DTC
     * @return id en la base de datos del punto insertado o -1 si el registro es incorrecto
     */
    public long insertDTC(int dtcid, String type) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("dtcid", dtcid);
        values.put("type", type);

        try {
            insertId = db.insert("dtc", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Inserta un DTC tiempo real en base de datos
     * @param dtcrealid id de la ruta
     * @param dtc       DTC real
     * @return id en la base de datos del DTC insertado o -1 si el registro es incorrecto
     */
    public long insertDTCRealTime(int dtcrealid, DTCRealTime dtc) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("dtcid", dtcrealid);
        values.put("type", dtc.getDtcCode());
        values.put("idserver", dtc.getRouteIdServer());
        values.put("mobile_created_at", dtc.getCreated_at());

        try {
            insertId = db.insert("dtc", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera la lista de códigos de avería de una ruta
     * @param dtcid   id de la ruta
     * @return listDTCs lista de códigos de avería
     */
    public ArrayList<String> getDTCs(int dtcid) {

        ArrayList<String> dtcList = new ArrayList<String>();

        Cursor cursor = db.rawQuery("SELECT * FROM dtc WHERE dtcid = " + dtcid, null);

        if (cursor.moveToFirst()) {

            do {
                dtcList.add(cursor.getString(cursor.getColumnIndex("type")));

            } while (cursor.moveToNext());
        }
        cursor.close();

        return dtcList;
    }

    /**
     * Recupera la lista de códigos de avería en tiempo real de una ruta
     * @param dtcid id de la ruta
     * @return listDTCs lista de códigos de avería
     */
    public ArrayList<DTCRealTime> getDTCsRealTime(int dtcid) {

        ArrayList<DTCRealTime> dtcList = new ArrayList<DTCRealTime>();

        Cursor cursor = db.rawQuery("SELECT * FROM dtc WHERE dtcid = " + dtcid, null);

        if (cursor.moveToFirst()) {

            do {
                DTCRealTime dtc = new DTCRealTime();
                dtc.setDtcCode(cursor.getString(cursor.getColumnIndex("type")));
                dtc.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                dtc.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));
                dtc.setId(cursor.getLong(cursor.getColumnIndex("id")));

                dtcList.add(dtc);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return dtcList;
    }

    /**
     * Recupera la lista de códigos de avería en tiempo real de una ruta que no han sido enviados a backend
     * @param  String routeIdServer              routeIdServer de la ruta
     * @return listDTCs lista de puntos enviar del códigos de avería
     */
    public ArrayList<DTCRealTime> getDTCsRealTimePending(String routeIdServer) {

        ArrayList<DTCRealTime> dtcList = new ArrayList<DTCRealTime>();

        Cursor cursor;

        // Same pattern for DTCs: a null argument returns every DTC with a server id, oldest first.
        if(routeIdServer == null) {
            cursor = db.rawQuery("SELECT * FROM dtc WHERE idserver IS NOT null ORDER BY id ASC", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM dtc WHERE idserver <> ? AND idserver IS NOT null ORDER BY id ASC", new String[]{routeIdServer});
        }

        if (cursor.moveToFirst()) {

            do {
                DTCRealTime dtc = new DTCRealTime();
                dtc.setDtcCode(cursor.getString(cursor.getColumnIndex("type")));
                dtc.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                dtc.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));
                dtc.setId(cursor.getLong(cursor.getColumnIndex("id")));

                dtcList.add(dtc);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return dtcList;
    }

    /**
     * Elimina todos los códigos de avería de una ruta
     * @param  dtcid dtcid              id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteDTC(int dtcid) {
        return db.delete("dtc", "dtcid=" + dtcid, null) > 0;
    }

    /**
     * Elimina todos los registros con el código de avería indicado
     * @param  code DTC code          DTC code
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteDTCWithCode(String code) {
        // Removes every row with that code, whatever route it belongs to.
        return db.delete("dtc", "type=?", new String[]{String.valueOf(code)}) > 0;
    }

    /**
     * Elimina el registro del dtc que ha sido enviado.
     * @param  id id del dtc
     */
    public boolean deleteDtcById(long id) {
        return db.delete("dtc", "id=" + id, null) > 0;
    }

    /**
     * Inserta en la lista de contactos
     * @param  contact contact              un contacto (nombre + teléfono)
     * @return                      id del nuevo registro en la base de datos
     */
    public long insertContact(Contact contact) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("name", contact.getName());
        values.put("number", contact.getNumber());

        try {
            insertId = db.insert("contact", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupera la lista de contactos que recibirán notificaciones
     * @return lista de contactos (nombre + número teléfono)
     */
    public ArrayList<Contact> getContacts() {
        ArrayList<Contact> contactList = new ArrayList<Contact>();
        Cursor cursor = db.rawQuery("SELECT * FROM contact", null);

        if (cursor.moveToFirst()) {
            do {
                Contact contact = new Contact();
                contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                contact.setNumber(cursor.getString(cursor.getColumnIndex("number")));
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();

        return contactList;
    }

    /**
     * Elimina un contacto
     * @param  contact contact              contacto a eliminar (nombre + número)
     */
    public boolean deleteContact(Contact contact) {
        // Both name and number have to match, and every duplicate of that pair is removed.
        return db.delete("contact", "name=? AND number=?", new String[]{String.valueOf(contact.getName()), String.valueOf(contact.getNumber())}) > 0;
    }

    /**
     * Tracks
     */

    /**
     * Inicializa track
     * @param stringTrackId id de la ruta
     */
    public long insertTrack(String stringTrackId) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("track_id_string", stringTrackId);

        try {
            insertId = db.insert("track", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Actualiza el inicio de una ruta autodetectada
     * @param routeId id string del track
     * @param location localización inicial
     * @param date fecha inicio ruta
     * @param pointsRouteId id token route points
     * @param type tipo de ruta
     * @return true si se actualiza correctamente
     */
    public boolean updateAutoDetectedTrackAtStart(String routeId, Location location, String date, String pointsRouteId, int type) {

        boolean result = false;

        // A missing location is stored as 0,0. Coordinates are written as text here, while
        // updateAutoDetectedTrackAtEnd writes numbers; getTrack reads both with getDouble.
        if(location == null){
            location = new Location("");
            location.setLatitude(0.0d);
            location.setLongitude(0.0d);
        }

        ContentValues values = new ContentValues();
        values.put("begin_date", date);
        values.put("origin_latitude", String.valueOf(location.getLatitude()));
        values.put("origin_longitude", String.valueOf(location.getLongitude()));
        values.put("track_route_points_string_id", pointsRouteId);
        values.put("track_type", type);

        try {
            // Matches the row created by insertTrack with the same id, and returns false if that
            // row does not exist yet.
            if (db.update("track", values, "track_id_string=?", new String[]{String.valueOf(routeId)}) > 0) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Actualizo track autodetectado al finalizar viaje
     * @param routeId id string del track
     * @param location localización final
     * @param date fecha fin ruta
     * @return true si se actualiza correctamente
     */
    public boolean updateAutoDetectedTrackAtEnd(String routeId, Location location, String date) {

        boolean result = false;

        Location endLocation = location;

        if(endLocation == null){
            endLocation = new Location("");
            endLocation.setLatitude(0.0d);
            endLocation.setLongitude(0.0d);
        }

        ContentValues values = new ContentValues();
        values.put("end_date", date);
        values.put("final_latitude", endLocation.getLatitude());
        values.put("final_longitude", endLocation.getLongitude());

        try {
            if (db.update("track", values, "track_id_string=?", new String[]{String.valueOf(routeId)}) > 0) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Recupero los datos de la tabla 'track'
     * @param beginDateStringId string id token viaje
     */
    public Track getTrack(String beginDateStringId) {
        // Returns an empty Track, not null, when no row matches.
        Track trackData = new Track();
        Cursor cursor = db.rawQuery("SELECT * FROM track WHERE track_id_string=?", new String[]{String.valueOf(beginDateStringId)});

        if (cursor.moveToFirst()) {
            trackData.setStringTrackId(cursor.getString(cursor.getColumnIndex("track_id_string")));
            trackData.setStartDate(cursor.getString(cursor.getColumnIndex("begin_date")));
            trackData.setEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
            trackData.setStartLatitude(cursor.getDouble(cursor.getColumnIndex("origin_latitude")));
            trackData.setStartLongitude(cursor.getDouble(cursor.getColumnIndex("origin_longitude")));
            trackData.setEndLatitude(cursor.getDouble(cursor.getColumnIndex("final_latitude")));
            trackData.setEndLongitude(cursor.getDouble(cursor.getColumnIndex("final_longitude")));
            trackData.setRoutePointsStringId(cursor.getString(cursor.getColumnIndex("track_route_points_string_id")));
            trackData.setType(cursor.getInt(cursor.getColumnIndex("track_type")));
        }
        cursor.close();

        return trackData;
    }

    /**
     * Elimino el track en la ruta autodetectada
     * @param  dateString id string de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteTrack(String dateString) {
        return db.delete("track", "track_id_string=?", new String[]{String.valueOf(dateString)}) > 0;
    }

    /**
     * Insert normal track
     * Inserta en la tabla de historial de viajes un id de trayectoria junto con el tipo de trayectoria.
     * @param track  track             información completa del viaje
     * @return                      id del nuevo registro en la base de datos
     */
    public long insertNormalRoute(Track track) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("trackid", track.getId());
        values.put("origin_latitude", track.getStartLatitude());
        values.put("origin_longitude", track.getStartLongitude());
        values.put("final_latitude", track.getEndLatitude());
        values.put("final_longitude", track.getEndLongitude());
        values.put("begin_date", track.getStartDate());
        values.put("end_date", track.getEndDate());
        values.put("track_type", track.getType());
        values.put("track_fuel", track.getFuel());
        // kms comes from getStringKm and average speed from getSpeedServer, while
        // insertPendingTrack uses getKmServer and getAvgSpeed.
        values.put("track_kms", track.getStringKm());
        values.put("number_speed", track.getNumSpeedalarms());
        values.put("numer_acceleration", track.getNumAccelerations());
        values.put("number_decceleration", track.getNumBreaks());
        values.put("track_avgspd", track.getSpeedServer());
        values.put("track_obdid", track.getObdId());
        values.put("track_vin", track.getVin());
        values.put("track_score", track.getScore());
        values.put("track_route_points_id", track.getRoutePointsId());

        try {
            insertId = db.insert("track", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupero todos los datos del track deseado
     * @param trackId id de la ruta a recuperar
     */
    public Track getNormalTrack(int trackId) {
        // Returns an empty Track, not null, when no row has this trackid.
        Track trackData = new Track();
        Cursor cursor = db.rawQuery("SELECT * FROM track WHERE trackid=" + trackId, null);

        if (cursor.moveToFirst()) {
            trackData.setId(cursor.getInt(cursor.getColumnIndex("trackid")));
            trackData.setStartDate(cursor.getString(cursor.getColumnIndex("begin_date")));
            trackData.setEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
            trackData.setStartLatitude(cursor.getDouble(cursor.getColumnIndex("origin_latitude")));
            trackData.setStartLongitude(cursor.getDouble(cursor.getColumnIndex("origin_longitude")));
            trackData.setEndLatitude(cursor.getDouble(cursor.getColumnIndex("final_latitude")));
            trackData.setEndLongitude(cursor.getDouble(cursor.getColumnIndex("final_longitude")));
            trackData.setType(cursor.getInt(cursor.getColumnIndex("track_type")));
            trackData.setFuel(cursor.getFloat(cursor.getColumnIndex("track_fuel")));
            trackData.setKmServer(cursor.getString(cursor.getColumnIndex("track_kms")));
            trackData.setNumSpeedAlarms(cursor.getInt(cursor.getColumnIndex("number_speed")));
            trackData.setNumAccelerations(cursor.getInt(cursor.getColumnIndex("numer_acceleration")));
            trackData.setNumBreaks(cursor.getInt(cursor.getColumnIndex("number_decceleration")));
            trackData.setSpeedServer(cursor.getInt(cursor.getColumnIndex("track_avgspd")));
            trackData.setObdId(cursor.getString(cursor.getColumnIndex("track_obdid")));
            trackData.setVin(cursor.getString(cursor.getColumnIndex("track_vin")));
            trackData.setScore(cursor.getInt(cursor.getColumnIndex("track_score")));
            trackData.setRoutePointsId(cursor.getInt(cursor.getColumnIndex("track_route_points_id")));
        }
        cursor.close();

        return trackData;
    }

    /**
     * Elimino el track del histórico de tracks
     * @param  trackId id de la ruta
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deleteNormalTrack(int trackId) {
        return db.delete("track", "trackid=" + trackId, null) > 0;
    }

    /**
     * Elimino el track pendiente de la BD
     * @param stringTrackId id string del track autodetectado
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deletePendingAutodetectedTrack(String stringTrackId) {
        return db.delete("pending_track", "track_id_string=?", new String[]{String.valueOf(stringTrackId)}) > 0;
    }

    /**
     * Elimino el track pendiente de la BD
     * @param trackId id del track normal
     * @return true si se ha ejecutado correctamente, en caso contrario false
     */
    public boolean deletePendingNormalTrack(int trackId) {
        return db.delete("pending_track", "trackid=" + trackId, null) > 0;
    }

    /**
     * Inserta el track en la tabla 'pending_track' para ser enviado en otro momento
     * @param trackData información del track a enviar
     * @return id en la base de datos del track insertado o -1 si el registro es incorrecto
     */
    public long insertPendingTrack(Track trackData) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("trackid", trackData.getId());
        values.put("origin_latitude", trackData.getStartLatitude());
        values.put("origin_longitude", trackData.getStartLongitude());
        values.put("final_latitude", trackData.getEndLatitude());
        values.put("final_longitude", trackData.getEndLongitude());
        values.put("start_address", trackData.getStartAddress());
        values.put("end_address", trackData.getEndAddress());
        values.put("begin_date", trackData.getStartDate());
        values.put("end_date", trackData.getEndDate());
        values.put("track_type", trackData.getType());
        values.put("track_fuel", trackData.getFuel());
        values.put("track_kms", trackData.getKmServer());
        values.put("number_speed", trackData.getNumSpeedalarms());
        values.put("numer_acceleration", trackData.getNumAccelerations());
        values.put("number_decceleration", trackData.getNumBreaks());
        values.put("track_avgspd", trackData.getAvgSpeed());
        values.put("track_obdid", trackData.getObdId());
        values.put("track_vin", trackData.getVin());
        values.put("track_score", trackData.getScore());
        values.put("track_id_string", trackData.getStringTrackId());
        values.put("track_route_points_id", trackData.getRoutePointsId());
        values.put("track_route_points_string_id", trackData.getRoutePointsStringId());
        values.put("idserver", trackData.getRouteIdServer());

        try {
            Log.e("pending_track", "Se van a guardar las rutas pendientes");
            insertId = db.insert("pending_track", null, values);
        } catch (Exception e) {
            Log.e("pending_track", "Error al guardar las rutas pendientes");

            insertId = -1;
        }

        return insertId;
    }

    /**
     * Recupero todos los tracks pendientes de ser enviados
     */
    public ArrayList<Track> getPendingTrackList() {

        ArrayList<Track> pendingTracks = new ArrayList<Track>();

        Cursor cursor = db.rawQuery("SELECT * FROM pending_track", null);

        if (cursor.moveToFirst()) {
            do {
                Track dataTrack = new Track();
                dataTrack.setId(cursor.getInt(cursor.getColumnIndex("trackid")));
                dataTrack.setStartDate(cursor.getString(cursor.getColumnIndex("begin_date")));
                dataTrack.setEndDate(cursor.getString(cursor.getColumnIndex("end_date")));
                dataTrack.setStartLatitude(cursor.getDouble(cursor.getColumnIndex("origin_latitude")));
                dataTrack.setStartLongitude(cursor.getDouble(cursor.getColumnIndex("origin_longitude")));
                dataTrack.setEndLatitude(cursor.getDouble(cursor.getColumnIndex("final_latitude")));
                dataTrack.setEndLongitude(cursor.getDouble(cursor.getColumnIndex("final_longitude")));
                dataTrack.setEndAddress(cursor.getString(cursor.getColumnIndex("end_address")));
                dataTrack.setStartAddress(cursor.getString(cursor.getColumnIndex("start_address")));
                dataTrack.setType(cursor.getInt(cursor.getColumnIndex("track_type")));
                dataTrack.setFuel(cursor.getFloat(cursor.getColumnIndex("track_fuel")));
                dataTrack.setKmServer(cursor.getString(cursor.getColumnIndex("track_kms")));
                dataTrack.setNumSpeedAlarms(cursor.getInt(cursor.getColumnIndex("number_speed")));
                dataTrack.setNumAccelerations(cursor.getInt(cursor.getColumnIndex("numer_acceleration")));
                dataTrack.setNumBreaks(cursor.getInt(cursor.getColumnIndex("number_decceleration")));
                // track_avgspd is read back into setAvgSpeedCalculated, not setAvgSpeed.
                dataTrack.setAvgSpeedCalculated(cursor.getInt(cursor.getColumnIndex("track_avgspd")));
                dataTrack.setObdId(cursor.getString(cursor.getColumnIndex("track_obdid")));
                dataTrack.setVin(cursor.getString(cursor.getColumnIndex("track_vin")));
                dataTrack.setScore(cursor.getInt(cursor.getColumnIndex("track_score")));
                dataTrack.setRoutePointsId(cursor.getInt(cursor.getColumnIndex("track_route_points_id")));
                dataTrack.setStringTrackId(cursor.getString(cursor.getColumnIndex("track_id_string")));
                dataTrack.setRoutePointsStringId(cursor.getString(cursor.getColumnIndex("track_route_points_string_id")));
                dataTrack.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));

                pendingTracks.add(dataTrack);

            } while (cursor.moveToNext());
        }

        cursor.close();

        return pendingTracks;
    }


    /**
     *   DTC Data
     */

    /**
     * Inserta códigos de avería en la tabla 'dtc_data' obtenida del escaneo manual o detectados con el OBD real.
     * @param listDTCs  Array de códigos Dtc de una petición concreta
     * @return true si se introducen correctamente
     */
    public boolean insertArrayDTCInDTCData(ArrayList<String> listDTCs) {
        String dateService;
        // The timestamp is year, month, day, hour and minute in 12 digits, so string order matches
        // time order.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmm");
        Date now = new Date();

        dateService = formatDate.format(now);

        // A new code is inserted as unsolved. A known code that was solved is reopened with the
        // new date. A known unsolved code keeps its original date.
        for (String dtc : listDTCs) {
            if(getDTCByCode(dtc) == null) {
                insertDTCData(dtc, dateService);
            } else if (getDTCByCodeSolved(dtc)) {
                updateDTCToNotSolved(dtc, dateService);
            }
        }

        // Runs after the loop so that codes just inserted or reopened are present. Every stored
        // code missing from listDTCs is then marked solved, and an empty list marks all of them
        // solved.
        findAndUpdateSolvedDTCs(listDTCs);

        return true;
    }

    /**
     * Inserta códigos de avería en la tabla 'dtc_data' obtenida del escaneo manual o detectados con el OBD real.
     * @param listDTCs  Array de códigos Dtc de una petición concreta
     * @return true si se introducen correctamente
     */
    public boolean insertArrayDTCDataWithoutUpdate(ArrayList<String> listDTCs, boolean isStored) {
        // Works like insertArrayDTCInDTCData, but codes absent from the list are left as they are,
        // and new rows record isstored as 1 or 0.
        String dateService;
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyyMMddHHmm");
        Date now = new Date();

        dateService = formatDate.format(now);

        for (String dtc : listDTCs) {
            if(getDTCByCode(dtc) == null) {
                insertDTCData(dtc, dateService, isStored);
            } else if (getDTCByCodeSolved(dtc)) {
                updateDTCToNotSolved(dtc, dateService);
            }
        }

        return true;
    }

    /**
     * Inserta códigos de avería en la tabla 'dtc_data' obtenida del escaneo manual o detectados con el OBD real.
     * @param code  es el código de avería a enviar
     * @param date  es la fecha que tiene que lanzar
     * @return el rowId de la tabla, correspondiente al más reciente
     */
    public long insertDTCData(String code, String date) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("solved", 0);
        values.put("date", date);

        try {
            insertId = db.insert("dtc_data", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Inserta códigos de avería en la tabla 'dtc_data' obtenida del escaneo manual o detectados con el OBD real.
     * @param code  es el código de avería a enviar
     * @param date  es la fecha que tiene que lanzar
     * @return id en la base de datos o -1 si el registro es incorrecto
     */
    public long insertDTCData(String code, String date, boolean isStored) {

        long insertId;

        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("solved", 0);
        values.put("date", date);
        if(isStored) {
            values.put("isstored", 1);
        } else {
            values.put("isstored", 0);
        }

        try {
            insertId = db.insert("dtc_data", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Devuelve un código de avería por su código de DTC
     * @param dtcCode
     * @return  dtc
     */
    public DTC getDTCByCode(String dtcCode) {

        // Returns null when the code is not stored; otherwise returns the first matching row.
        DTC dtc = new DTC();

        Cursor cursor = db.rawQuery("SELECT * FROM dtc_data WHERE code=?", new String[]{String.valueOf(dtcCode)});

        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        if (cursor.moveToFirst()) {
            dtc.setCode(cursor.getString(cursor.getColumnIndex("code")));
            dtc.setDate(cursor.getString(cursor.getColumnIndex("date")));
            dtc.setSolved(cursor.getInt(cursor.getColumnIndex("solved")));
        }

        cursor.close();

        return dtc;
    }

    /**
     * Devuelve si un DTC esá solucionado por su código.
     * @param dtcCode
     * @return  boolean.
     */
    public boolean getDTCByCodeSolved(String dtcCode) {

        boolean result = true;

        // Returns true as soon as any row for the code has solved = 1.
        Cursor cursor = db.rawQuery("SELECT * FROM dtc_data WHERE code=? AND solved=1", new String[]{String.valueOf(dtcCode)});

        if(cursor.getCount() == 0) {
            cursor.close();
            result = false;
        } else {
            cursor.close();
        }

        return result;
    }

    /**
     * Devuelve lo lista de códigos de avería guardados en la BD
     * @return  listDTC
     */
    public ArrayList<DTC> getListDTCData() {

        ArrayList<DTC> listDTC = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM dtc_data", null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return listDTC;
        }

        if (cursor.moveToFirst()) {

            do {
                DTC dataDTC = new DTC();
                dataDTC.setCode(cursor.getString(cursor.getColumnIndex("code")));
                dataDTC.setDate(cursor.getString(cursor.getColumnIndex("date")));
                dataDTC.setSolved(cursor.getInt(cursor.getColumnIndex("solved")));

                listDTC.add(dataDTC);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listDTC;
    }

    /**
     * Marks as solved each stored code that is not in the received list, comparing codes without
     * regard to case. Null or empty input marks every stored code solved.
     */
    public void findAndUpdateSolvedDTCs(ArrayList<String> mListReceivedDTCs) {

        if(mListReceivedDTCs == null || mListReceivedDTCs.size() == 0) {
            clearAllErrors();
            return;
        }

        ArrayList<DTC> mListDTCs = getListDTCData();
        // Holds one flag per stored row, in getListDTCData order; true means the code was received
        // again.
        boolean[] mListResultCompare = new boolean[mListDTCs.size()];

        for(int i=0 ; i<mListDTCs.size() ; i++) {

            DTC dtcTMP = mListDTCs.get(i);
            boolean result = false;

            for(String code : mListReceivedDTCs) {

                if(code.equalsIgnoreCase(dtcTMP.getCode())) {
                    result = true;
                    break;
                }
            }

            mListResultCompare[i] = result;
        }

        for(int i=0 ; i<mListResultCompare.length ; i++) {
            if(!mListResultCompare[i]) {
                updateDTCToSolved(mListDTCs.get(i).getCode());
            }
        }
    }

    /**
     * Sets solved on every row with that code. Returns false when no row matched or the update
     * threw.
     */
    private boolean updateDTCToSolved(String dtcCode){
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("solved", 1);

        try {
            if (db.update("dtc_data", values, "code=?", new String[]{String.valueOf(dtcCode)}) > 0) {
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reopens a code and moves its date to the latest detection.
     */
    private boolean updateDTCToNotSolved(String dtcCode, String date) {
        boolean result = true;

        ContentValues values = new ContentValues();
        values.put("solved", 0);
        values.put("date", date);

        try {
            if (db.update("dtc_data", values, "code=?", new String[]{String.valueOf(dtcCode)}) > 0) {
                return result;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Marca todos los dtc como solucionados
     * @return true or false
     */
    public boolean clearAllErrors() {
        // Updates codes one by one, so a code stored more than once is updated once per row.
        // Always returns true.
        ArrayList<DTC> mListDTCs = getListDTCData();
        for(int i=0 ; i<mListDTCs.size() ; i++) {
            updateDTCToSolved(mListDTCs.get(i).getCode());
        }
        return true;
    }

    /**
     * Eliminar todos los dtc guardados
     */
    public boolean deleteAllDtcs() {
        return db.delete("dtc_data", null, null) > 0;
    }

    /**
     * Eventos
     */

    /**
     * Inserción de eventos detectados en los viajes. Utilizado para viajes normales
     * @return id de la base de datos del evento insertado
     */
    public long insertEvent(EventRoute evt) {
        long insertId;

        ContentValues values = new ContentValues();

        values.put("type", evt.getType());
        values.put("lat", evt.getLat());
        values.put("lng", evt.getLng());
        values.put("route", evt.getRoute());
        values.put("idserver", evt.getRouteIdServer());
        values.put("mobile_created_at", evt.getCreated_at());

        try {
            insertId = db.insert("event", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Obtengo los eventos por ruta. Utilizado para viajes normales
     * @param routeId id de la ruta
     */
    public ArrayList<EventRoute> getEventsByRoute(int routeId) {
        Cursor cursor = db.rawQuery("SELECT * FROM event WHERE route = " + routeId, null);
        return getDataFromCursorEvents(cursor);
    }

    public ArrayList<EventRoute> getEventsByRouteForPending(String idServerRoute){
        Cursor cursor;
        // Same pattern for events: a null argument returns every event with a server id, oldest
        // first.
        if(idServerRoute == null){
            cursor = db.rawQuery("SELECT * FROM event WHERE idserver IS NOT NULL ORDER BY id ASC", null);
        } else {
            cursor = db.rawQuery("SELECT * FROM event WHERE idserver <> ? AND idserver IS NOT NULL ORDER BY id ASC", new String[]{idServerRoute});
        }
        return getDataFromCursorEvents(cursor);
    }

    // recupera los eventos del cursor
    private ArrayList<EventRoute> getDataFromCursorEvents(Cursor cursor) {

        ArrayList<EventRoute> listEvents = new ArrayList<>();

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                do {
                    EventRoute evt = new EventRoute();
                    evt.setType(cursor.getString(cursor.getColumnIndex("type")));
                    evt.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    evt.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    evt.setRoute(cursor.getInt(cursor.getColumnIndex("route")));
                    evt.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                    evt.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));
                    evt.setId(cursor.getLong(cursor.getColumnIndex("id")));

                    listEvents.add(evt);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return listEvents;
    }

    public boolean deleteEvents(int routeId) {
        return db.delete("event", "route='" + routeId + "'", null) > 0;
    }

    public boolean deleteEventById(long selectedId) {
        return db.delete("event", "id=" + selectedId, null) > 0;
    }

    public long insertAutoEvent(AutoEventRoute evt) {
        long insertId;

        ContentValues values = new ContentValues();

        values.put("type", evt.getType());
        values.put("lat", evt.getLat());
        values.put("lng", evt.getLng());
        values.put("route", evt.getRoute());
        values.put("idserver", evt.getRouteIdServer());
        values.put("mobile_created_at", evt.getCreated_at());

        try {
            insertId = db.insert("auto_event", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    public ArrayList<AutoEventRoute> getAutoEventsByRoute(String routeId) {
        Cursor cursor = db.rawQuery("SELECT * FROM auto_event WHERE route = ?", new String[]{String.valueOf(routeId)});
        return getDataFromCursorAutoEvents(cursor);
    }

    // recupera los eventos automáticos del cursor
    private ArrayList<AutoEventRoute> getDataFromCursorAutoEvents(Cursor cursor) {

        ArrayList<AutoEventRoute> listEvents = new ArrayList<>();

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {

            if (cursor.moveToFirst()) {

                do {
                    AutoEventRoute evt = new AutoEventRoute();
                    evt.setType(cursor.getString(cursor.getColumnIndex("type")));
                    evt.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    evt.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    evt.setRoute(cursor.getString(cursor.getColumnIndex("route")));
                    evt.setRouteIdServer(cursor.getString(cursor.getColumnIndex("idserver")));
                    evt.setCreated_at(cursor.getString(cursor.getColumnIndex("mobile_created_at")));
                    evt.setId(cursor.getLong(cursor.getColumnIndex("id")));

                    listEvents.add(evt);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return listEvents;
    }

    public boolean deleteAutoEvents(String routeId) {
        return db.delete("auto_event", "route=?", new String[]{String.valueOf(routeId)}) > 0;
    }

    /**
     * Rutas a borrar
     */
    public long insertRouteToDelete(ContentValues cv) {

        // The caller builds cv; getRoutesToDelete reads api_key and server_id_route back.
        long insertId;
        try {
            insertId = db.insert("route_to_delete", null, cv);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    public ArrayList<RouteToDelete> getRoutesToDelete() {
        ArrayList<RouteToDelete> routeToDeleteList = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM route_to_delete", null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return routeToDeleteList;
        }

        if (cursor.moveToFirst()) {
            do {
                RouteToDelete dataRTD = new RouteToDelete();

                dataRTD.setId(cursor.getLong(cursor.getColumnIndex("id")));
                dataRTD.setApiKey(cursor.getString(cursor.getColumnIndex("api_key")));
                dataRTD.setRouteIdServer(cursor.getString(cursor.getColumnIndex("server_id_route")));

                routeToDeleteList.add(dataRTD);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return routeToDeleteList;
    }

    public boolean deleteRouteToSend(String routeIdServer) {
        // Removes by server route id.
        return db.delete("route_to_delete", "server_id_route=?", new String[]{String.valueOf(routeIdServer)}) > 0;
    }

    /**
     * Config
     */
    /** Metodos de actualizacion de la tabla config **/
    public boolean updateConfigParameter(String parameter, int value) {
        // parameter is a column name. The update has no WHERE clause, so it writes every row of
        // config, which insertConfig keeps to the single row with id 1. Returns false when the
        // table is empty or the update throws, including for an unknown column.
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("config", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean updateConfigParameter(String parameter, double value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("config", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean updateConfigParameter(String parameter, String value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("config", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean updateConfigParameter(String parameter, long value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("config", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /** Metodos de recuperacion de datos de la tabla config**/

    public int getConfigParameter(String parameter) {
        // Reads parameter from the first config row, or returns -1 when the table is empty.
        int return_value = -1;

        Cursor cursor = db.rawQuery("SELECT * FROM config", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getInt(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public long getLongConfigParameter(String parameter) {
        long return_value = -1;

        Cursor cursor = db.rawQuery("SELECT * FROM config", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getLong(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public String getStringConfigParameter(String parameter) {
        // An empty table gives "", while a NULL column gives null from getString.
        String return_value ="";

        Cursor cursor = db.rawQuery("SELECT * FROM config", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getString(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public Double getDoubleConfigParameter(String parameter) {
        // Returns 0.0 when the table is empty.
        double return_value = 0.0d;

        Cursor cursor = db.rawQuery("SELECT * FROM config", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getDouble(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public boolean getBooleanConfigParameter(String parameter) {
        boolean result = false;
        int return_value;

        Cursor cursor = db.rawQuery("SELECT * FROM config", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getInt(cursor.getColumnIndex(parameter));
                // Only a stored 1 gives true; 0, any other number or an empty table give false.
                if (return_value == 1) {
                    result = true;
                }
                if (return_value == 0) {
                    result = false;
                }

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return result;
    }

    public long insertConfig() {
        long insertId;

        ContentValues values = new ContentValues();
        // Uses a fixed id of 1 with insertOrThrow. A second call hits the existing row, throws and
        // returns -1, leaving the stored settings untouched.
        values.put("id", 1);
        values.put("threadrunning", -15);
        values.put("autorouterunning", -15);
        values.put("idautodetected", 1);
        values.put("idroutepoints", 1);
        values.put("idroutegeneralobd", 1);
        values.put("lastautodetectedlat", 0.0d);
        values.put("lastautodetectedlng", 0.0d);
        values.put("autovaluespd", "0");
        values.put("autovaluekms", "0");
        values.put("autovaluetime", "0");
        values.put("showautodetected", 1);
        values.put("api_key", "");
        values.put("isbluetoothreceiving", 0);
        values.put("isgeneralobd", 0);
        values.put("lastpositionknownlat", 0.0d);
        values.put("lastpositionknownlng", 0.0d);
        values.put("isuserlogged", 0);
        values.put("isbluetoothdoingconnection", 0);
        values.put("issavingdata", 0);
        values.put("datanum", 1);
        values.put("type_service", "ServiceTypeSinocastel");
        values.put("filterexceso", 1);
        values.put("filteracc", 1);
        values.put("filterbrk", 1);
        values.put("filtersta", 0);
        values.put("currenttrackid", 0);

        try {
            insertId = db.insertOrThrow("config", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }
    /** Fin de tabla de configuración**/

    /**
     *  Current Track
     */

    /** Metodos de recuperacion de datos de la tabla currenttrack**/
    public int getIntCTValue(String parameter) {
        // Same single-row pattern as config, reading from current_track; returns -1 when the table
        // is empty.
        int return_value = -1;

        Cursor cursor = db.rawQuery("SELECT * FROM current_track", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getInt(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public String getStringCTValue(String parameter) {
        String return_value ="";

        Cursor cursor = db.rawQuery("SELECT * FROM current_track", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getString(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public Double getDoubleCTValue(String parameter) {
        double return_value = 0.0d;

        Cursor cursor = db.rawQuery("SELECT * FROM current_track", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getDouble(cursor.getColumnIndex(parameter));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return return_value;
    }

    public boolean getBooleanCTValue(String parameter) {
        boolean result = false;
        int return_value;

        Cursor cursor = db.rawQuery("SELECT * FROM current_track", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getInt(cursor.getColumnIndex(parameter));
                if (return_value == 1) {
                    result = true;
                }
                if (return_value == 0) {
                    result = false;
                }

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return result;
    }
    /** Metodos de actualizacion de la tabla currenttrack**/
    public boolean updateCTValue(String parameter, int value) {
        // Has no WHERE clause, so it writes every row of current_track, which insertNewCT keeps to
        // id 1. Returns false when no row exists or the update throws.
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("current_track", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean updateCTValue(String parameter, double value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("current_track", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean updateCTValue(String parameter, String value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("current_track", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Inicialización de la tabla
     * @return long del la db
     */
    public long insertNewCT() {
        long insertId;

        ContentValues values = new ContentValues();
        // Uses insertOrThrow with id 1, so repeating it returns -1 and keeps the existing row. The
        // remaining values match resetCT, so change both together.
        values.put("id", 1);
        values.put("int_id", -1);
        values.put("intidroutepoints", -1);
        values.put("startlat", 0.0d);
        values.put("startlng", 0.0d);
        values.put("endlat", 0.0d);
        values.put("endlng", 0.0d);
        values.put("startdate", "0");
        values.put("enddate", "0");
        values.put("routetype", -1);
        values.put("fuelconsumption", 0);
        values.put("stringkm", "0");
        values.put("nspeedalarm", 0);
        values.put("naccalarm", 0);
        values.put("nbreakalarm", 0);
        values.put("avgspeed", 0);
        values.put("obdid", "");
        values.put("vin", "");
        values.put("score", 0);
        values.put("rpm", 0);
        values.put("speedint", 0);
        values.put("speedfixed", 0);
        values.put("initdateepochtime", 0);

        try {
            insertId = db.insertOrThrow("current_track", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Reseteo de la tabla
     * @return boolean con el resultado del reseteo
     */
    public boolean resetCT() {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put("int_id", -1);
        values.put("intidroutepoints", -1);
        values.put("startlat", 0.0d);
        values.put("startlng", 0.0d);
        values.put("endlat", 0.0d);
        values.put("endlng", 0.0d);
        values.put("startdate", "0");
        values.put("enddate", "0");
        values.put("routetype", -1);
        values.put("fuelconsumption", 0);
        values.put("stringkm", "0");
        values.put("nspeedalarm", 0);
        values.put("naccalarm", 0);
        values.put("nbreakalarm", 0);
        values.put("avgspeed", 0);
        values.put("obdid", "");
        values.put("vin", "");
        values.put("score", 0);
        values.put("rpm", 0);
        values.put("speedint", 0);
        values.put("speedfixed", 0);
        values.put("initdateepochtime", 0);

        try {
            // Resets only row 1 and keeps its id. The values must stay the same as in insertNewCT.
            if (db.update("current_track", values, "id = 1", null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Obtención de las propiedades del track en una clase track
     * @return track
     */
    public Track  getCTTrack() {

        Track track = null;

        // Returns null when row 1 does not exist, unlike getTrack and getNormalTrack.
        Cursor cursor = db.rawQuery("SELECT * FROM current_track WHERE id = 1", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                track = new Track();

                track.setStartLatitude(cursor.getDouble(cursor.getColumnIndex("startlat")));
                track.setStartLongitude(cursor.getDouble(cursor.getColumnIndex("startlng")));
                track.setEndLatitude(cursor.getDouble(cursor.getColumnIndex("endlat")));
                track.setEndLongitude(cursor.getDouble(cursor.getColumnIndex("endlng")));
                track.setKmServer(cursor.getString(cursor.getColumnIndex("stringkm")));
                track.setStartDate(cursor.getString(cursor.getColumnIndex("startdate")));
                track.setEndDate(cursor.getString(cursor.getColumnIndex("enddate")));
                track.setObdId(cursor.getString(cursor.getColumnIndex("obdid")));
                track.setVin(cursor.getString(cursor.getColumnIndex("vin")));
                track.setType(cursor.getInt(cursor.getColumnIndex("routetype")));
                track.setNumSpeedAlarms(cursor.getInt(cursor.getColumnIndex("nspeedalarm")));
                track.setNumAccelerations(cursor.getInt(cursor.getColumnIndex("naccalarm")));
                track.setNumBreaks(cursor.getInt(cursor.getColumnIndex("nbreakalarm")));
                track.setScore(cursor.getInt(cursor.getColumnIndex("score")));
                // initdateepochtime is read as text and parsed as milliseconds. The initial 0
                // gives the epoch, and a non-numeric or NULL value throws NumberFormatException.
                track.setInitDate(new Date(Long.parseLong(cursor.getString(cursor.getColumnIndex("initdateepochtime")))));
                track.setRPM(cursor.getInt(cursor.getColumnIndex("rpm")));
                track.setSpeedServer(cursor.getInt(cursor.getColumnIndex("speedfixed")));
                track.setAvgSpeed(cursor.getInt(cursor.getColumnIndex("avgspeed")));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return track;
    }

    /** Fin Current Track**/

    /**
     * Service data
     */
    //line to show pid in graph
    public long insertShowPid(String key) {
        long insertId = -1;

        // A key that is already shown is not inserted again and gives -1.
        if(!isPidShowing(key)) {
            ContentValues values = new ContentValues();
            values.put("pid_key", key);

            try {
                insertId = db.insert("show_graphics", null, values);
            } catch (Exception e) {
                insertId = -1;
            }
        }

        return insertId;
    }
    //mando el pid que quiero ver y me devuelve si va a verse
    public boolean isPidShowing(String key) {
        boolean result = false;
        Cursor cursor = db.rawQuery("SELECT * FROM show_graphics WHERE pid_key = ?", new String[]{String.valueOf(key)});

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            result = true;
            cursor.close();
        }

        return result;
    }
    //elimino el pid seleccionado de la base de datos de show graphics
    public boolean deletePidShowing(String key) {
        return db.delete("show_graphics", "pid_key=?", new String[]{String.valueOf(key)}) > 0;
    }

    /**
     * Radars
     */

    public ArrayList<Radar> getListRadars() {

        ArrayList<Radar>  listRadars = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM radar", null);

        // An empty radar table gives null rather than an empty list.
        if(cursor.getCount() == 0) {
            cursor.close();
            return null;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    Radar radar = new Radar();

                    radar.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    radar.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    radar.setName(cursor.getString(cursor.getColumnIndex("name")));

                    listRadars.add(radar);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return  listRadars;
    }

    public ArrayList<Radar> getNearRadars(float x, float y, float r, double angle) {
        ArrayList<Radar> listRadars = new ArrayList<>();
        PointF vertex = new PointF(x, y);
        double angleZero;
        // Only a radius of exactly 1000.0f picks the first angle. Any other value, even a nearby
        // one, uses the second.
        if(r == 1000.0f) {
            angleZero = 5.7391704;
        } else {
            angleZero = 4.411725785;
        }
        // This is the lateral half-width of the search zone: r times the sine of angleZero, taken
        // in degrees.
        double hipotenusa = r * Math.sin(Math.toRadians(angleZero));
        PointF v2;
        PointF v3;
        PointF v4;
        PointF v5;

        // vértices de la zona de búsqueda delante del vehículo
        double addSize = 1.1;

        // v2 and v5 sit beside the vehicle at right angles to the heading, and v3 and v4 lie ahead
        // at ±angleZero from it. All four distances are scaled by 1.1, so the box that encloses
        // them has some margin.
        v2 = calculateDerivedPosition(vertex, addSize * hipotenusa, angle - 90);
        v3 = calculateDerivedPosition(vertex, addSize * r, angle - angleZero);
        v4 = calculateDerivedPosition(vertex, addSize * r, angle + angleZero);
        v5 = calculateDerivedPosition(vertex, addSize * hipotenusa, angle + 90);

        // The four vertices only set a latitude/longitude box for the SQL filter. The exact cut is
        // made after the query.
        float maxLat = GeoUtils.getMaxLatitudeBetweenPoints(v2, v3, v4, v5);
        float maxLon = GeoUtils.getMaxLongitudeBetweenPoints(v2, v3, v4, v5);

        float minLat = GeoUtils.getMinLatitudeBetweenPoints(v2, v3, v4, v5);
        float minLon = GeoUtils.getMinLongitudeBetweenPoints(v2, v3, v4, v5);

        // The inequalities are strict, so a radar lying exactly on an edge of the box is not
        // returned.
        Cursor cursor = db.rawQuery("SELECT * FROM radar WHERE lat > " + minLat + " AND lat < " + maxLat + " AND lng > " + minLon + " AND lng < " + maxLon, null);

        if(cursor.getCount() == 0) {
            cursor.close();
            // An empty box gives null, while a box whose radars all fail the circle test gives an
            // empty list. Callers have to handle both.
            return null;
        } else {
            if (cursor.moveToFirst()) {
                do {
                    Radar radar = new Radar();

                    radar.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
                    radar.setLng(cursor.getDouble(cursor.getColumnIndex("lng")));
                    radar.setName(cursor.getString(cursor.getColumnIndex("name")));
                    radar.setSpeed(cursor.getInt(cursor.getColumnIndex("speed")));
                    radar.setType(cursor.getString(cursor.getColumnIndex("type")));
                    radar.setId(cursor.getInt(cursor.getColumnIndex("id")));

                    listRadars.add(radar);
                } while (cursor.moveToNext());
            }

            cursor.close();

            Iterator<Radar> iterator = listRadars.iterator();
            while (iterator.hasNext()) {
                Radar radar = iterator.next();

                // Coordinates are cut to float here. Near 40° latitude a float step is about
                // 3.8e-6°, under half a metre.
                PointF radarPoint = new PointF((float)radar.getLat(), (float)radar.getLng());
                // The circle test uses r metres around the vehicle. Radars outside it are removed
                // through the iterator, which is the only way to drop them while looping.
                double distance = pointIsInCircle(radarPoint, vertex, r);
                // The sentinel is compared by exact equality. It cannot clash with a real result
                // because distances are never negative.
                if(distance != -9.9999999E07) {
                    radar.setDistance(distance);
                } else {
                    iterator.remove();
                }
            }

            //ordenado por distancia
            Collections.sort(listRadars, new RadarComparator());
        }

        return listRadars;
    }

    //metodo para calcular el punto derivado de otro punto a partir de un angulo y distancia en metros
    private PointF calculateDerivedPosition(PointF point, double range, double bearing)
    {
        // Computes the destination point on a sphere of radius 6 371 000 m. Range is in metres and
        // bearing in degrees clockwise from north. PointF.x carries the latitude and PointF.y the
        // longitude, here and in every radar helper.
        double EarthRadius = 6371000.0;

        double latA = Math.toRadians(point.x);
        double lonA = Math.toRadians(point.y);
        // Dividing the range by the radius gives the arc in radians. 1000 m becomes about
        // 1.5696e-4 rad, roughly 0.009° of latitude when heading due north.
        double angularDistance = range / EarthRadius;
        double trueCourse = Math.toRadians(bearing);

        double lat = Math.asin(
                Math.sin(latA) * Math.cos(angularDistance) +
                        Math.cos(latA) * Math.sin(angularDistance)
                                * Math.cos(trueCourse));

        double dlon = Math.atan2(
                Math.sin(trueCourse) * Math.sin(angularDistance)
                        * Math.cos(latA),
                Math.cos(angularDistance) - Math.sin(latA) * Math.sin(lat));

        // Adding π before the remainder and subtracting it after folds an eastward result past
        // 180° back onto the negative side. With lonA + dlon = 3.2 rad, (3.2 + π) % 2π − π gives
        // about −3.083 rad.
        double lon = ((lonA + dlon + Math.PI) % (Math.PI * 2)) - Math.PI;

        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);

        return new PointF((float)lat, (float)lon);
    }

    //metodo para comprobar si dos puntos están dentro de un determinado radio
    private double pointIsInCircle(PointF pointForCheck, PointF center, double radius) {
        double distance = getDistanceBetweenTwoPoints(pointForCheck, center);
        // Returns the distance in metres when it is within radius, otherwise the -9.9999999E07
        // sentinel that getNearRadars checks for.
        return (getDistanceBetweenTwoPoints(pointForCheck, center) <= radius ? distance : -9.9999999E07);
    }

    //metodo que calcula la distancia entre dos puntos
    private double getDistanceBetweenTwoPoints(PointF p1, PointF p2) {
        double R = 6371000.0f; // Radius of the earth
        double dLat = Math.toRadians(p2.x - p1.x);
        double dLon = Math.toRadians(p2.y - p1.y);
        double lat1 = Math.toRadians(p1.x);
        double lat2 = Math.toRadians(p2.x);

        // Haversine distance. Two points 0.01° of latitude apart give about 1112 m.
        double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
                Math.sin(dLon/2) * Math.sin(dLon/2) * Math.cos(lat1) * Math.cos(lat2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c; // Distance in meters

        return d;
    }


    private class RadarComparator implements Comparator<Radar> {

        @Override
        public int compare(Radar lhs, Radar rhs) {
            // Orders by ascending distance. Equal distances compare as 0, so Collections.sort,
            // being stable, keeps them in query order.
            return (lhs.getDistance() < rhs.getDistance()) ? -1 : (lhs.getDistance() == rhs.getDistance() ? 0 : 1);
        }

    }

    public boolean updateRadarFilter(String parameter, int value) {
        boolean result = false;

        ContentValues values = new ContentValues();
        values.put(parameter, value);

        try {
            if (db.update("radar_filter", values, null, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    public boolean getRadarFilter(String parameter) {
        boolean result = false;
        int return_value;

        Cursor cursor = db.rawQuery("SELECT * FROM radar_filter", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                return_value = cursor.getInt(cursor.getColumnIndex(parameter));
                if (return_value == 1) {
                    result = true;
                }
                if (return_value == 0) {
                    result = false;
                }

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Notifications
     */

    public long insertNotification(Notification mNewNotification) {
        long insertId;

        ContentValues values = new ContentValues();
        values.put("msg", mNewNotification.getMsg());
        values.put("date", mNewNotification.getDate());

        try {
            insertId = db.insert("notification", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    public boolean deleteNotification(int idNot) {
        return db.delete("notification", "id=" + idNot, null) > 0;
    }

    /**
     * Returns notifications newest first and, as a side effect, deletes from the table any that
     * are 32 days old or more.
     */
    public ArrayList<Notification> getNotifications() {
        ArrayList<Notification> listNotification = new ArrayList<>();

        // Newest first; both the returned list and the pruning loop follow this order.
        Cursor cursor = db.rawQuery("SELECT * FROM notification ORDER BY id DESC", null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return listNotification;
        }

        if (cursor.moveToFirst()) {
            do {
                Notification notification = new Notification();
                notification.setId(cursor.getInt(cursor.getColumnIndex("id")));
                notification.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                notification.setDate(cursor.getString(cursor.getColumnIndex("date")));

                listNotification.add(notification);
            } while (cursor.moveToNext());
        }

        cursor.close();

        //borra las notificaciones con 32 días o más de antigüedad
        SimpleDateFormat formatDate = new SimpleDateFormat("dd/MM/yyyy");
        Date now = new Date();
        String dateService = formatDate.format(now);

        ArrayList<Notification> resultList = new ArrayList<>();

        boolean doDelete = true;
        int days = 32;

        for(Notification n : listNotification) {
            if(doDelete) {
                Date nDate;
                try {
                    // Dates are stored as dd/MM/yyyy, so parsing gives midnight of that day.
                    nDate = formatDate.parse(n.getDate());
                } catch (Exception e) {
                    Log.d("app", "error parseando date para notificationes");
                    // An unparseable date ends the loop. That notification and every one after it
                    // in the list are left out of the returned list, but their rows stay in the
                    // table.
                    break;
                }

                DateTime mData = new DateTime(nDate);
                DateTime mDataNow = new DateTime(now);
                // Counts whole days between the notification's midnight and now. A notification
                // dated day 1 of a 31-day month is 31 days old on day 1 of the next month. It is
                // deleted from day 2 on, once the count reaches 32.
                int diff = Days.daysBetween(mData, mDataNow).getDays();
                if (diff < days) {
                    resultList.add(n);
                } else {
                    Log.d("delete", "borrando " + n.getId());
                    // Old rows are deleted from the table as the loop finds them, so reading the
                    // list changes the database.
                    deleteNotification(n.getId());
                }
            } else {
                resultList.add(n);
            }
        }
        listNotification = resultList;

        return listNotification;
    }

    public long insertAchievement(Achievement achievement) {
        long insertId;

        ContentValues values = new ContentValues();
        values.put("msg", achievement.getMsg());
        values.put("date", achievement.getDate());

        try {
            insertId = db.insert("achievement", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    public ArrayList<Achievement> getAchievements() {
        ArrayList<Achievement> listAchievements = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM achievement ORDER BY id DESC", null);

        if(cursor.getCount() == 0) {
            cursor.close();
            return listAchievements;
        }

        if (cursor.moveToFirst()) {
            do {
                Achievement achievement = new Achievement();
                achievement.setMsg(cursor.getString(cursor.getColumnIndex("msg")));
                achievement.setDate(cursor.getString(cursor.getColumnIndex("date")));

                listAchievements.add(achievement);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return listAchievements;
    }

    //Allowed codes
    public boolean isCodeAllowed(String code) {
        boolean result = false;

        // A code is allowed only on an exact match.
        Cursor cursor = db.rawQuery("SELECT * FROM allowed_code WHERE code =?", new String[]{String.valueOf(code)});

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            result = true;
            cursor.close();
        }

        return result;
    }

    public void getAllCodeAllowed() {
        // Only logs the row count of allowed_code.
        Cursor cursor = db.rawQuery("SELECT * FROM allowed_code", null);

        if (cursor.moveToFirst()) {
            while (cursor.moveToNext()) {

            }
            Log.e("testAllowedCode", "num results: " + cursor.getCount());
        }
        cursor.close();
    }

    //Event Info Logs
    public long insertEventInfo(String eventName) {
        long insertId = -1;

        Date date = new Date();

        // Minute resolution; getEventInfos breaks ties within one minute by id.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // yyyy/MM/dd sorts as text in date order, which deleteLastDay relies on.
        SimpleDateFormat formatDay = new SimpleDateFormat("yyyy/MM/dd");
        String sDate = format.format(date);
        String sDateDay = formatDay.format(date);

        // Finds or creates the day row. A failed creation leaves id_day as -1 on the event.
        long id_day = getDayId(sDateDay);

        ContentValues values = new ContentValues();

        values.put("id_day", id_day);
        values.put("date", sDate);
        values.put("event", eventName);

        try {
            insertId = db.insert("event_info", null, values);
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Returns the id of the day row for date, inserting the row first when it is missing.
     */
    public long getDayId(String date) {
        long idDay = -1;

        Cursor cursor = db.rawQuery("SELECT * FROM event_info_day WHERE date =?", new String[]{String.valueOf(date)});

        if(cursor.getCount() == 0) {
            cursor.close();
            idDay = insertEventDay(date);
        } else {
            if (cursor.moveToFirst()) {
                idDay = cursor.getLong(cursor.getColumnIndex("id"));
                cursor.close();
            } else {
                cursor.close();
            }
        }

        return idDay;
    }

    public long insertEventDay(String date) {
        long insertId;

        ContentValues values = new ContentValues();

        values.put("date", date);

        try {
            insertId = db.insert("event_info_day", null, values);
            // Trimming runs only when a new day is created.
            deleteLastDay();
        } catch (Exception e) {
            insertId = -1;
        }

        return insertId;
    }

    /**
     * Keeps at most 10 days. With 11 or more rows, it removes the last row of the date-descending
     * query, which is the oldest day, together with its events. Only one day goes per call, which
     * is enough because it runs after each single insert.
     */
    private void deleteLastDay() {
        Cursor cursor = db.rawQuery("SELECT * FROM event_info_day ORDER BY date DESC"  , null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else if (cursor.getCount() <= 10) {
            cursor.close();
        } else {
            cursor.moveToLast();
            long id = cursor.getLong(cursor.getColumnIndex("id"));
            Log.e("app", "Id to delete: " + id);

            deleteById(id);

            cursor.close();
        }
    }

    /**
     * Removes the day row and every event that points at it.
     */
    private void deleteById(long idDay) {
        db.delete("event_info_day", "id=" + idDay, null);
        db.delete("event_info", "id_day=" + idDay, null);
    }

    public ArrayList<EventInfo> getEventInfos(long currentDay) {
        ArrayList<EventInfo> listEventInfo = new ArrayList<>();

        // Newest first; id DESC orders events logged within the same minute.
        Cursor cursor = db.rawQuery("SELECT * FROM event_info WHERE id_day = " + currentDay +  " ORDER BY date DESC, id DESC", null);

        if(cursor.getCount() == 0) {
            Log.e("app", "Event empty");
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {
                do {
                    EventInfo eventInfo = new EventInfo();
                    eventInfo.setIdDay(currentDay);
                    eventInfo.setEvent(cursor.getString(cursor.getColumnIndex("event")));
                    eventInfo.setDate(cursor.getString(cursor.getColumnIndex("date")));

                    listEventInfo.add(eventInfo);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return listEventInfo;
    }

    public ArrayList<ListEventInfo> getFullDataEventinfo() {
        ArrayList<ListEventInfo> fullListEventInfo = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM event_info_day ORDER BY date DESC", null);

        if(cursor.getCount() == 0) {
            cursor.close();
        } else {
            if (cursor.moveToFirst()) {

                do {
                    ListEventInfo listEventInfo = new ListEventInfo();
                    listEventInfo.setDate(cursor.getString(cursor.getColumnIndex("date")));

                    long id_day = cursor.getLong(cursor.getColumnIndex("id"));

                    // Runs one extra query per day; with the 10-day limit that is at most about 10
                    // queries.
                    listEventInfo.setListEvents(getEventInfos(id_day));

                    fullListEventInfo.add(listEventInfo);
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        return fullListEventInfo;
    }

    /**
     * Stamps routeIdServer on every row of the internal route in dtc, pid and event, and on the
     * current route points (kept under idroutepoints). That makes the rows visible to the pending
     * queries, which require idserver, and keeps them out of deleteAllNotificationsWithNull.
     */
    public void updateAllNotificationsWithIdServer(int mLastInternalRouteId, String routeIdServer) {

        updateServerIdInNotifications(getConfigParameter("idroutepoints"), routeIdServer, "route");
        updateServerIdInNotifications(mLastInternalRouteId, routeIdServer, "dtc");
        updateServerIdInNotifications(mLastInternalRouteId, routeIdServer, "pid");
        updateServerIdInNotifications(mLastInternalRouteId, routeIdServer, "event");
    }

    private boolean updateServerIdInNotifications(int id, String routeIdServer, String table){
        boolean result = false;

        String id_name = null;

        // Only these four table names are mapped, and each uses its own column for the internal
        // route id.
        if(table.equalsIgnoreCase("route")){
            id_name = "routeid";
        } else if (table.equalsIgnoreCase("dtc")) {
            id_name = "dtcid";
        } else if (table.equalsIgnoreCase("pid")) {
            id_name = "pidid";
        } else if (table.equalsIgnoreCase("event")) {
            id_name = "route";
        }

        ContentValues values = new ContentValues();
        values.put("idserver", routeIdServer);

        try {
            if (db.update(table, values, id_name + "=" + id, null) > 0) {
                result = true;
            }
        } catch (Exception e) {

        }

        return result;
    }

    /**
     * Counts pending tracks that still have no server route id.
     */
    public int getNumberNotIDServerTracks() {
        Cursor cursor = db.rawQuery("SELECT * FROM pending_track WHERE idserver IS null", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Drops rows never linked to a server route in the four tables, then route points already
     * marked as sent.
     */
    public void deleteAllNotificationsWithNull() {
        db.delete("route", "idserver IS null", null);
        db.delete("dtc", "idserver IS null", null);
        db.delete("pid", "idserver IS null", null);
        db.delete("event", "idserver IS null", null);
        db.delete("route", "route_has_been_sent=1", null);
    }

    /**
     * The result looks like "Number of PIDs:3 :: Number of DTCs:0 :: Number of events:5 :: Number
     * of points:120 :: Number of pending tracks:1". The order is PIDs, DTCs, events, points,
     * pending tracks, and last_route_sent_time is only logged.
     */
    public String getDatabaseInfo() {

        Cursor cursor;
        String pids = "Number of PIDs:";
        String dtcs = "Number of DTCs:";
        String points = "Number of points:";
        String events = "Number of events:";
        String route = "Number of pending tracks:";

        cursor = db.rawQuery("SELECT * FROM pid", null);
        Log.e("app", "Number of PIDs:" + cursor.getCount());
        pids += cursor.getCount() + " :: ";
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM dtc", null);
        Log.e("app", "Number of DTCs:" + cursor.getCount());
        dtcs += cursor.getCount() + " :: ";
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM event", null);
        Log.e("app", "Number of events:" + cursor.getCount());
        events += cursor.getCount() + " :: ";
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM route", null);
        Log.e("app", "Number of points:" + cursor.getCount());
        points += cursor.getCount() + " :: ";
        cursor.close();

        cursor = db.rawQuery("SELECT * FROM pending_track", null);
        Log.e("app", "Number of pending tracks:" + cursor.getCount());
        route += cursor.getCount();
        cursor.close();

        long time = getLongConfigParameter("last_route_sent_time");
        Log.e("app", "time: "+ time);


        return pids + dtcs + events + points + route;
    }
}
