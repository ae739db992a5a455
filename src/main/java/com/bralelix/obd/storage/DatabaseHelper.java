/*
 * Defines and maintains the app's local SQLite schema on top of Android's SQLiteOpenHelper. A new
 * database gets every table at its current layout in onCreate. It then gets seed rows for
 * show_graphics, current_track, config and radar_filter, plus bulk rows read from bundled CSV
 * assets into radar and allowed_code. A database stored at an older version goes through onUpgrade
 * instead, which runs one step per version from the stored number up to DATABASE_VERSION; each
 * step adds tables or columns, or drops and reloads asset data. Both asset loaders read through
 * the static context that the constructor stores, so they rely on a helper having been constructed
 * first.
 */
package com.bralelix.obd.storage;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class will be used to manage all operations related to DB
 */
public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * Database version and creation/deletion variables
     */
    private static final int DATABASE_VERSION = 15;
    /**
     * File name SQLiteOpenHelper opens. When no database exists under this name, onCreate runs.
     * When the version stored in it is below DATABASE_VERSION, onUpgrade runs with both numbers.
     * Raising DATABASE_VERSION therefore also needs a matching case in doVersionChange keyed on
     * the previous number.
     */
    private static final String DATABASE_NAME = "ctcdb";



    /**
     * Full current layout of route. A fresh install gets idserver, mobile_created_at and
     * route_has_been_sent here, while an upgraded database gains them only in the step to version
     * 12. IF NOT EXISTS leaves an existing table as it is, even one with an older layout.
     */
    public static final String CREATE_TABLE_ROUTE = "CREATE TABLE IF NOT EXISTS route ("
                                                   + "id integer primary key autoincrement, "
                                                   + "routeid integer not null, "
                                                   + "latitude real, "
                                                   + "longitude real, "
                                                   + "idserver text, "
                                                   + "mobile_created_at text, "
                                                   + "route_has_been_sent integer DEFAULT 0"
                                                   + ");";

    /**
     * Drops route together with all its rows, so the table must be created again with
     * CREATE_TABLE_ROUTE before anything reads or writes it.
     */
    public static final String UPDATE_TABLE_ROUTE = "DROP TABLE IF EXISTS route";



    /**
     * routeid here is declared text and not null, unlike the integer routeid in route, so values
     * stored in the two tables follow different affinities.
     */
    public static final String CREATE_TABLE_AUTOROUTE ="CREATE TABLE IF NOT EXISTS autoroute ("
                                                        + "id integer primary key autoincrement, "
                                                        + "routeid text not null, "
                                                        + "latitude real, "
                                                        + "longitude real);";

    public static final String UPDATE_TABLE_AUTOROUTE = "DROP TABLE IF EXISTS autoroute";



    /**
     * SQLite picks column affinity from substrings of the declared type. The declared type
     * intenger contains INT, so track_route_points_id and track_avgspd still get INTEGER affinity.
     */
    public static final String CREATE_TABLE_TRACK = "CREATE TABLE IF NOT EXISTS track ("
                                                    + "id integer primary key autoincrement, "
                                                    + "trackid integer, "
                                                    + "track_route_points_id intenger, "
                                                    + "track_route_points_string_id text, "
                                                    + "origin_latitude real, "
                                                    + "origin_longitude real, "
                                                    + "final_latitude real, "
                                                    + "final_longitude real, "
                                                    + "start_address text,"
                                                    + "end_address text,"
                                                    + "numer_acceleration integer, "
                                                    + "number_decceleration integer, "
                                                    + "number_speed integer, "
                                                    + "track_avgspd intenger, "
                                                    + "begin_date text, "
                                                    + "end_date text, "
                                                    + "track_id_string text, "
                                                    + "track_fuel real, "
                                                    + "track_kms text, "
                                                    + "track_obdid text, "
                                                    + "track_score integer, "
                                                    + "track_vin text, "
                                                    + "track_type integer"
                                                    + ");";

    public static final String UPDATE_TABLE_TRACK = "DROP TABLE IF EXISTS track";

    /**
     * The text ", idserver text, mobile_created_at text" produced by the last concatenations must
     * stay exactly as written. changesInVersion4 removes that substring to build the older layout.
     * If the match failed, the table would already have both columns and the ALTER statements in
     * the step to version 12 would throw on a duplicate column.
     */
    public static final String CREATE_TABLE_PENDING_TRACK = "CREATE TABLE IF NOT EXISTS pending_track ("
                                                    + "id integer primary key autoincrement, "
                                                    + "trackid integer, "
                                                    + "track_id_string text, "
                                                    + "track_route_points_id integer, "
                                                    + "track_route_points_string_id text, "
                                                    + "origin_latitude real, "
                                                    + "origin_longitude real, "
                                                    + "final_latitude real, "
                                                    + "final_longitude real, "
                                                    + "start_address text,"
                                                    + "end_address text,"
                                                    + "numer_acceleration integer, "
                                                    + "number_decceleration integer, "
                                                    + "number_speed integer, "
                                                    + "track_avgspd intenger, "
                                                    + "begin_date text, "
                                                    + "end_date text, "
                                                    + "track_fuel real, "
                                                    + "track_kms text, "
                                                    + "track_obdid text, "
                                                    + "track_score integer, "
                                                    + "track_vin text, "
                                                    + "track_type integer, "
                                                    + "idserver text, "
                                                    + "mobile_created_at text"
                                                    + ");";


    /**
     * dtcid and type are NOT NULL, so every insert must supply both. The two trailing columns
     * reach upgraded databases only through the step to version 12.
     */
    public static final String CREATE_TABLE_DTC = "CREATE TABLE IF NOT EXISTS dtc ("
                                                + "id integer primary key autoincrement, "
                                                + "dtcid text not null, "
                                                + "type text not null, "
                                                + "idserver text, "
                                                + "mobile_created_at text"
                                                + ");";

    public static final String UPDATE_TABLE_DTC = "DROP TABLE IF EXISTS dtc";



    /**
     * pidid, type and value are NOT NULL. pidlat and pidlng are optional reals. idserver and
     * mobile_created_at arrive in upgraded databases through the step to version 12.
     */
    public static final String CREATE_TABLE_PID = "CREATE TABLE IF NOT EXISTS pid ("
                                                + "id integer primary key autoincrement, "
                                                + "pidid integer not null, "
                                                + "type text not null, "
                                                + "value text not null, "
                                                + "pidlat real, "
                                                + "pidlng real, "
                                                + "idserver text, "
                                                + "mobile_created_at text"
                                                + ");";

    public static final String UPDATE_TABLE_PID = "DROP TABLE IF EXISTS pid";



    /**
     * Every column except routeidstring is NOT NULL, so an insert lacking routeid, type,
     * start_time or end_time fails.
     */
    public static final String CREATE_TABLE_UPLOAD = "CREATE TABLE IF NOT EXISTS upload ("
                                                    + "id integer primary key autoincrement, "
                                                    + "routeid text not null, "
                                                    + "type text not null, "
                                                    + "start_time text not null, "
                                                    + "routeidstring text, "
                                                    + "end_time text not null"
                                                    + ");";

    public static final String UPDATE_TABLE_UPLOAD = "DROP TABLE IF EXISTS upload";



    /**
     * Both name and number are NOT NULL, and no unique constraint is declared, so the same contact
     * can be stored more than once.
     */
    public static final String CREATE_TABLE_CONTACT = "CREATE TABLE IF NOT EXISTS contact ("
                                                        + "id integer primary key autoincrement, "
                                                        + "name text not null, "
                                                        + "number text not null);";

    public static final String UPDATE_TABLE_CONTACT = "DROP TABLE IF EXISTS contact";



    /**
     * solved and isstored are NOT NULL with no default, so every insert must give both. The
     * declared type intenger still yields INTEGER affinity.
     */
    public static final String CREATE_TABLE_DTCDATA = "CREATE TABLE IF NOT EXISTS dtc_data ("
                                                + "id integer primary key autoincrement, "
                                                + "code text not null, "
                                                + "description text,"
                                                + "date text not null,"
                                                + "solved integer not null,"
                                                + "isstored intenger not null"
                                                + ");";

    public static final String UPDATE_TABLE_DTCDATA = "DROP TABLE IF EXISTS dtc_data";



    /**
     * lat, lng and route are NOT NULL. route is an integer column here, while auto_event declares
     * its route as text.
     */
    public static final String CREATE_TABLE_EVENT = "CREATE TABLE IF NOT EXISTS event ("
                                                + "id integer primary key autoincrement, "
                                                + "type text not null, "
                                                + "lat real not null, "
                                                + "lng real not null, "
                                                + "route integer not null, "
                                                + "idserver text, "
                                                + "mobile_created_at text"
                                                + ");";

    public static final String UPDATE_TABLE_EVENT = "DROP TABLE IF EXISTS event";


    /**
     * Upgraded databases only get this table in the step to version 14. A fresh install creates it
     * directly in onCreate.
     */
    public static final String CREATE_TABLE_AUTOEVENT = "CREATE TABLE IF NOT EXISTS auto_event ("
            + "id integer primary key autoincrement, "
            + "type text not null, "
            + "lat real not null, "
            + "lng real not null, "
            + "route text not null, "
            + "idserver text, "
            + "mobile_created_at text"
            + ");";


    /**
     * Single-row settings table: INIT_CONFIG_TABLE seeds id 1. The columns autorouteallowed,
     * parkedcarlat, parkedcarlng and macaddress are left out of that insert, so they start NULL.
     * In an upgraded database, each column added by ALTER sits at the end in the order its step
     * ran, so cursors should look columns up by name, not by position.
     */
    public static final String CREATE_TABLE_CONFIG = "CREATE TABLE IF NOT EXISTS config ("
                                                    + "id integer primary key, "
                                                    + "threadrunning integer, "
                                                    + "autorouteallowed integer, "
                                                    + "autorouterunning integer, "
                                                    + "idautodetected integer, "
                                                    + "idroutepoints integer, "
                                                    + "idroutegeneralobd intenger, "
                                                    + "lastautodetectedlat real, "
                                                    + "lastautodetectedlng real, "
                                                    + "autovaluespd text, "
                                                    + "autovaluekms text, "
                                                    + "autovaluetime text, "
                                                    + "showautodetected integer, "
                                                    + "isbluetoothreceiving integer,"
                                                    + "isgeneralobd integer,"
                                                    + "lastpositionknownlat real,"
                                                    + "lastpositionknownlng real, "
                                                    + "isuserlogged integer, "
                                                    + "parkedcarlat real, "
                                                    + "parkedcarlng real, "
                                                    + "macaddress text, "
                                                    + "isbluetoothdoingconnection integer, "
                                                    + "issavingdata integer, "
                                                    + "datanum integer, "
                                                    + "type_service text, "
                                                    + "filterexceso integer, "
                                                    + "filteracc integer, "
                                                    + "filterbrk integer, "
                                                    + "filtersta integer, "
                                                    + "filterwindowmap integer, "
                                                    + "api_key text, "
                                                    + "lastvin text, "
                                                    + "lastobdocnnected integer, "
                                                    + "isroutehighaccuracy integer, "
                                                    + "loadedroute integer, "
                                                    + "obdprotocolbeinguse text, "
                                                    + "ispowerconnected integer, "
                                                    + "obdname text, "
                                                    + "isinmainwindow text, "
                                                    + "currenttrackid integer, "

                                                    + "gasolinedensity real, "
                                                    + "gasolinestoi real, "
                                                    + "gasolineltft real, "
                                                    + "dieseldensity real, "
                                                    + "dieselstoi real, "
                                                    + "dieselltft real, "

                                                    + "configfueltype integer, "
                                                    + "configrouteidserver text, "
                                                    + "last_route_sent_time integer"
                                                    + ");";

    /**
     * Drops config with its only row. Recreating the table alone leaves it empty until
     * INIT_CONFIG_TABLE is run again.
     */
    public static final String UPDATE_TABLE_CONFIG = "DROP TABLE IF EXISTS config";



    /**
     * Single-row table seeded with id 1 by INIT_CT_TABLE. int_id is not in that insert, so it
     * starts NULL.
     */
    public static final String CREATE_TABLE_CURRENT_TRACK = "CREATE TABLE IF NOT EXISTS current_track ("
                                                            + "id integer primary key, "
                                                            + "int_id integer, "
                                                            + "intidroutepoints integer, "
                                                            + "startlat real, "
                                                            + "startlng real, "
                                                            + "endlat real, "
                                                            + "endlng real, "
                                                            + "startdate text, "
                                                            + "enddate text, "
                                                            + "routetype integer, "
                                                            + "fuelconsumption real, "
                                                            + "stringkm text, "
                                                            + "nspeedalarm integer, "
                                                            + "naccalarm integer, "
                                                            + "nbreakalarm integer, "
                                                            + "avgspeed integer, "
                                                            + "obdid text, "
                                                            + "vin text, "
                                                            + "score integer, "
                                                            + "rpm integer, "
                                                            + "speedint integer, "
                                                            + "speedfixed integer, "
                                                            + "initdateepochtime text"
                                                            + ")";

    /**
     * Drops current_track and its seeded row, so CREATE_TABLE_CURRENT_TRACK and INIT_CT_TABLE must
     * both run again to restore it.
     */
    public static final String UPDATE_TABLE_CT = "DROP TABLE IF EXISTS current_track";



    /**
     * Each row names one key in pid_key. onCreate seeds four of them.
     */
    public static final String CREATE_TABLE_SHOW_GRAPHICS = "CREATE TABLE IF NOT EXISTS show_graphics ("
                                                            + "id integer primary key, "
                                                            + "pid_key text"
                                                            + ")";

    public static final String UPDATE_TABLE_SHOW_GRAPHIC = "DROP TABLE IF EXISTS show_graphics";



    /**
     * No unique constraint exists beyond id, so loading the same CSV twice stores every point
     * twice. This is why steps 5, 6 and 9 drop the table before reloading.
     */
    public static final String CREATE_TABLE_RADAR = "CREATE TABLE IF NOT EXISTS radar ("
                                                        + "id integer primary key autoincrement, "
                                                        + "lat real, "
                                                        + "lng real, "
                                                        + "name text, "
                                                        + "speed integer, "
                                                        + "type text"
                                                        + ")";

    /**
     * Run only together with CREATE_TABLE_RADAR and a reload, since dropping removes every
     * imported point.
     */
    public static final String DROP_TABLE_RADAR = "DROP TABLE IF EXISTS radar";



    /**
     * Holds a message and a date as plain text. Nothing here seeds it.
     */
    public static final String CREATE_TABLE_NOTIFICATION = "CREATE TABLE IF NOT EXISTS notification ("
                                                        + "id integer primary key autoincrement, "
                                                        + "msg text, "
                                                        + "date text"
                                                        + ")";

    public static final String UPDATE_TABLE_NOTIFICATION = "DROP TABLE IF EXISTS notification";



    /**
     * Filled line by line from codes/valid_codes.csv. With no unique constraint on code, a second
     * load would duplicate every entry.
     */
    public static final String CREATE_TABLE_ALLOWED_CODE = "CREATE TABLE IF NOT EXISTS allowed_code ("
                                                        + "id integer primary key autoincrement, "
                                                        + "code text"
                                                        + ")";

    /**
     * Used by the step to version 3, before the table is recreated and refilled.
     */
    public static final String DROP_TABLE_ALLOWED_CODE = "DROP TABLE IF EXISTS allowed_code";


    /**
     * No foreign key is declared between event_info.id_day and this table, so SQLite does not
     * check that a referenced day exists.
     */
    public static final String CREATE_TABLE_EVENT_INFO_DAY = "CREATE TABLE IF NOT EXISTS event_info_day ("
                                                            + "id integer primary key autoincrement, "
                                                            + "date text"
                                                            + ")";

    /**
     * Created for upgraded databases in the step to version 2, together with event_info_day.
     */
    public static final String CREATE_TABLE_EVENT_INFO = "CREATE TABLE IF NOT EXISTS event_info ("
                                                            + "id integer primary key autoincrement, "
                                                            + "id_day integer, "
                                                            + "event text, "
                                                            + "date text"
                                                            + ")";

    /**
     * The table this creates is named achievement, although the constant says ACHIEVEMENTS.
     */
    public static final String CREATE_TABLE_ACHIEVEMENTS = "CREATE TABLE IF NOT EXISTS achievement ("
                                                            + "id integer primary key autoincrement, "
                                                            + "msg text, "
                                                            + "date text"
                                                            + ")";

    /**
     * The declared type itneger contains none of SQLite's affinity keywords, so radar_tramo gets
     * NUMERIC affinity. That affinity still stores whole numbers as integers.
     */
    public static final String CREATE_TABLE_RADAR_FILTER = "CREATE TABLE IF NOT EXISTS radar_filter ("
                                                            + "id integer primary key autoincrement, "
                                                            + "radar_fixed integer, "
                                                            + "radar_alcohol integer, "
                                                            + "radar_blackpoint integer, "
                                                            + "radar_movil integer, "
                                                            + "radar_semaforo integer, "
                                                            + "radar_tramo itneger"
                                                            + ")";


    /**
     * Both api_key and server_id_route are NOT NULL. Upgraded databases get this table in the step
     * to version 14.
     */
    public static final String CREATE_TABLE_ROUTE_TO_DELETE = "CREATE TABLE IF NOT EXISTS route_to_delete ("
                                                                + "id integer primary key autoincrement, "
                                                                + "api_key text not null, "
                                                                + "server_id_route text not null "
                                                                + ");";




    /**
     * This is applied in the step to version 2.
     */
    public static final String ONUPG_V2_TABLE_CONFIG = "ALTER TABLE config ADD COLUMN isinmainwindow integer DEFAULT 0";




    /**
     * Context used to read the bundled assets.
     */
    public static Context context;

    /**
     * String variables for initializing tables.
     */

    public static final String INIT_TABLE_SG_210C = "INSERT INTO show_graphics (pid_key) VALUES ('210c')";
    /**
     * Because id is INTEGER PRIMARY KEY, the four inserts get ids 1 to 4 in the order onCreate
     * runs them: 210c, 210d, 2132, 2133.
     */
    public static final String INIT_TABLE_SG_210D = "INSERT INTO show_graphics (pid_key) VALUES ('210d')";
    public static final String INIT_TABLE_SG_2132 = "INSERT INTO show_graphics (pid_key) VALUES ('2132')";
    public static final String INIT_TABLE_SG_2133 = "INSERT INTO show_graphics (pid_key) VALUES ('2133')";

    /**
     * VALUES is positional against the column list. intidroutepoints and routetype start at -1,
     * the four coordinates at 0.0, startdate, enddate and stringkm at '0', obdid and vin at empty
     * strings, and the rest at 0. The 0 given for the text column initdateepochtime is stored as
     * text under TEXT affinity.
     */
    public static final String INIT_CT_TABLE = "INSERT INTO current_track "
            + "(id, "
            + "intidroutepoints, "
            + "startlat, "
            + "startlng, "
            + "endlat, "
            + "endlng, "
            + "startdate, "
            + "enddate, "
            + "routetype, "
            + "fuelconsumption, "
            + "stringkm, "
            + "nspeedalarm, "
            + "naccalarm, "
            + "nbreakalarm, "
            + "avgspeed, "
            + "obdid, "
            + "vin, "
            + "score, "
            + "rpm, "
            + "speedint, "
            + "speedfixed, "
            + "initdateepochtime) "
            + "VALUES (1, "
            + "-1, 0.0, 0.0, 0.0, 0.0, "
            + "'0', '0', "
            + "-1, 0, "
            + "'0', "
            + "0, 0, 0, "
            + "0, "
            + "'', '', "
            + "0, 0, 0, 0, 0"
            + ")";


    /**
     * The 45 columns and 45 values pair by position. For example, threadrunning and
     * autorouterunning get -15; idautodetected, idroutepoints, idroutegeneralobd,
     * showautodetected, datanum, filterwindowmap, isroutehighaccuracy and loadedroute get 1; the
     * fuel columns get 747, 14.7, 0, 832, 14.6 and 0; configrouteidserver gets NULL. Adding a
     * column to this list needs a value at the same place in VALUES.
     */
    public static final String INIT_CONFIG_TABLE = "INSERT INTO config "
            + "(id, "
            + "threadrunning, "
            + "autorouterunning, "
            + "idautodetected, "
            + "idroutepoints, "
            + "idroutegeneralobd, "
            + "lastautodetectedlat, "
            + "lastautodetectedlng, "
            + "autovaluespd, "
            + "autovaluekms, "
            + "autovaluetime, "
            + "showautodetected, "
            + "api_key, "
            + "isbluetoothreceiving, "
            + "isgeneralobd, "
            + "lastpositionknownlat, "
            + "lastpositionknownlng, "
            + "isuserlogged, "
            + "isbluetoothdoingconnection, "
            + "issavingdata, "
            + "datanum, "
            + "type_service, "
            + "filterexceso, "
            + "filteracc, "
            + "filterbrk, "
            + "filtersta, "
            + "filterwindowmap, "
            + "lastvin, "
            + "lastobdocnnected, "
            + "isroutehighaccuracy, "
            + "loadedroute, "
            + "obdprotocolbeinguse, "
            + "ispowerconnected, "
            + "obdname, "
            + "isinmainwindow, "
            + "currenttrackid, "

            + "gasolinedensity, "
            + "gasolinestoi, "
            + "gasolineltft, "
            + "dieseldensity, "
            + "dieselstoi, "
            + "dieselltft, "

            + "configfueltype, "
            + "configrouteidserver, "
            + "last_route_sent_time"

            + ") "
            + "VALUES (1, "
            + "-15, "
            + "-15, "
            + "1, 1, 1, 0.0, 0.0, "
            + "'0', '0', '0', "
            + "1, "
            + "'', "
            + "0, 0, 0.0, 0.0, "
            + "0, 0, 0, "
            + "1, "
            + "'', "
            + "0, 0, 0, 0, "
            + "1, "
            + "'', "
            + "0, 1, 1, '', "
            + "0, "
            + "'', "
            + "0, 0, "
            + "747, 14.7, 0, "
            + "832, 14.6, 0, "
            + "0, null, 0)";



    /**
     * radar_movil starts at 0 and the other five radar types at 1. The explicit id 1 would hit the
     * primary key if a row with that id already existed.
     */
    public static final String INIT_FILTER_RADAR = "INSERT INTO radar_filter "
            + "(id, "
            + "radar_fixed, "
            + "radar_alcohol, "
            + "radar_blackpoint, "
            + "radar_movil, "
            + "radar_semaforo, "
            + "radar_tramo) "
            + "VALUES (1, "
            + "1, 1, 1, "
            + "0, 1, 1"
            + ")";


    /**
     * These pairs of ALTER statements add the server id and creation time columns to existing
     * tables in the step to version 12. Rows already present read NULL in both columns.
     */
    public static final String UPDATE_TABLE_EVENT_V12_IDSERVER = "ALTER TABLE event ADD COLUMN idserver text";
    public static final String UPDATE_TABLE_EVENT_V12_CREATED_AT = "ALTER TABLE event ADD COLUMN mobile_created_at text";

    public static final String UPDATE_TABLE_PID_V12_IDSERVER = "ALTER TABLE pid ADD COLUMN idserver text";
    public static final String UPDATE_TABLE_PID_V12_CREATED_AT = "ALTER TABLE pid ADD COLUMN mobile_created_at text";

    public static final String UPDATE_TABLE_DTC_V12_IDSERVER = "ALTER TABLE dtc ADD COLUMN idserver text";
    public static final String UPDATE_TABLE_DTC_V12_CREATED_AT = "ALTER TABLE dtc ADD COLUMN mobile_created_at text";

    /**
     * route_has_been_sent carries DEFAULT 0, so existing route rows read 0, the same value a fresh
     * table's default gives.
     */
    public static final String UPDATE_TABLE_ROUTE_V12_IDSERVER = "ALTER TABLE route ADD COLUMN idserver text";
    public static final String UPDATE_TABLE_ROUTE_V12_CREATED_AT = "ALTER TABLE route ADD COLUMN mobile_created_at text";
    public static final String UPDATE_TABLE_ROUTE_V12_SENT = "ALTER TABLE route ADD COLUMN route_has_been_sent integer DEFAULT 0";

    /**
     * pending_track must lack these columns before this step runs, which is why the step to
     * version 4 builds it without them.
     */
    public static final String UPDATE_TABLE_PENDING_TRACK_V12_IDSERVER = "ALTER TABLE pending_track ADD COLUMN idserver text";
    public static final String UPDATE_TABLE_PENDING_TRACK_V12_CREATED_AT = "ALTER TABLE pending_track ADD COLUMN mobile_created_at text";

    /**
     * The existing config row reads NULL here, the same NULL that INIT_CONFIG_TABLE writes on a
     * fresh install.
     */
    public static final String UPDATE_TABLE_CONFIG_ROUTEIDSERVER = "ALTER TABLE config ADD COLUMN configrouteidserver text";

    /**
     * This is applied in the step to version 13. The existing config row reads NULL here, while a
     * fresh install inserts 0.
     */
    public static final String UPDATE_TABLE_CONFIG_V13_TIME = "ALTER TABLE config ADD COLUMN last_route_sent_time integer";

    /**
     * Added without a default, so an upgraded config row reads NULL, while a fresh install's row
     * holds 0.
     */
    public static final String ALTER_TABLE_TO_ADD_FUEL_TYPE = "ALTER TABLE config ADD COLUMN configfueltype integer";


    /**
     * The DEFAULT clauses fill the existing config row with 747, 14.7 and 0, the values
     * INIT_CONFIG_TABLE writes for these columns.
     */
    public static final String UPDATE_TABLE_CONFIG_GASOLINE_DENSITY = "ALTER TABLE config ADD COLUMN gasolinedensity real DEFAULT 747";
    public static final String UPDATE_TABLE_CONFIG_GASOLINE_STOICHIOMETRIC = "ALTER TABLE config ADD COLUMN gasolinestoi real DEFAULT 14.7";
    public static final String UPDATE_TABLE_CONFIG_GASOLINE_LTFT = "ALTER TABLE config ADD COLUMN gasolineltft real DEFAULT 0";


    /**
     * As with gasoline, the existing row gets 832, 14.6 and 0, matching the fresh-install seed.
     */
    public static final String UPDATE_TABLE_CONFIG_DIESEL_DENSITY = "ALTER TABLE config ADD COLUMN dieseldensity real DEFAULT 832";
    public static final String UPDATE_TABLE_CONFIG_DIESEL_STOICHIOMETRIC = "ALTER TABLE config ADD COLUMN dieselstoi real DEFAULT 14.6";
    public static final String UPDATE_TABLE_CONFIG_DIESEL_LTFT = "ALTER TABLE config ADD COLUMN dieselltft real DEFAULT 0";


    /**
     * Constructor for just storing the context
     * @param context Context of activity or wherever used linked to the class.
     */
    public DatabaseHelper(Context context) {
        // The null cursor factory selects the default cursors. The database is not opened here:
        // onCreate or onUpgrade only run when a readable or writable database is first requested
        // from this helper.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // The field is static, so every helper shares it and the latest construction replaces the
        // value. The two asset loaders read assets through whichever context is stored at that
        // moment.
        DatabaseHelper.context = context;
    }

    /**
     * Tables are created before any seed insert or asset load, since those statements need their
     * tables to exist. The result is already the version 15 layout, so none of the upgrade steps
     * run on a fresh install.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(CREATE_TABLE_ROUTE);
        sqLiteDatabase.execSQL(CREATE_TABLE_AUTOROUTE);
        sqLiteDatabase.execSQL(CREATE_TABLE_TRACK);
        sqLiteDatabase.execSQL(CREATE_TABLE_PENDING_TRACK);
        sqLiteDatabase.execSQL(CREATE_TABLE_DTC);
        sqLiteDatabase.execSQL(CREATE_TABLE_PID);
        sqLiteDatabase.execSQL(CREATE_TABLE_UPLOAD);
        sqLiteDatabase.execSQL(CREATE_TABLE_CONTACT);
        sqLiteDatabase.execSQL(CREATE_TABLE_DTCDATA);
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENT);
        sqLiteDatabase.execSQL(CREATE_TABLE_AUTOEVENT);
        sqLiteDatabase.execSQL(CREATE_TABLE_CONFIG);
        sqLiteDatabase.execSQL(CREATE_TABLE_CURRENT_TRACK);
        sqLiteDatabase.execSQL(CREATE_TABLE_SHOW_GRAPHICS);
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR);
        sqLiteDatabase.execSQL(CREATE_TABLE_NOTIFICATION);
        sqLiteDatabase.execSQL(CREATE_TABLE_ALLOWED_CODE);
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENT_INFO_DAY);
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENT_INFO);
        sqLiteDatabase.execSQL(CREATE_TABLE_ACHIEVEMENTS);
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR_FILTER);
        sqLiteDatabase.execSQL(CREATE_TABLE_ROUTE_TO_DELETE);


        // Seed rows for the single-row and lookup tables go in only after all CREATE statements
        // have run.
        sqLiteDatabase.execSQL(INIT_TABLE_SG_210C);
        sqLiteDatabase.execSQL(INIT_TABLE_SG_210D);
        sqLiteDatabase.execSQL(INIT_TABLE_SG_2132);
        sqLiteDatabase.execSQL(INIT_TABLE_SG_2133);
        sqLiteDatabase.execSQL(INIT_CT_TABLE);
        sqLiteDatabase.execSQL(INIT_CONFIG_TABLE);
        sqLiteDatabase.execSQL(INIT_FILTER_RADAR);

        // The general file plus twelve country files. This matches what an upgraded database holds
        // after step 9 reloads the general file and step 15 appends the rest.
        readAndCreateTableRadars(sqLiteDatabase,"radars/radar_20150713.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/BE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/BR_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/CO_radar_20160830.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/DE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/FR_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/GB_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/HU_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/IT_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/PL_radar_20160830.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/PT_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/SE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase, "radars/SU_radar_20160824.csv");
        // Fills allowed_code last. Every line of the codes asset becomes one row.
        readAndCreateTAbleAllowedCodes(sqLiteDatabase);
    }

    /**
     * SQLiteOpenHelper runs this inside one transaction. An exception escaping any execSQL rolls
     * back every step and leaves the stored version unchanged, so the same upgrade is tried again
     * on the next open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        // The asset loaders catch their own exceptions. A missing or malformed CSV therefore only
        // logs, the upgrade still commits, and the new version is stored with fewer rows.
        applyChanges(oldVersion, newVersion, sqLiteDatabase);
    }




    /**
     * Adds the two event info tables and config's isinmainwindow column. The existing config row
     * reads 0 through the column default.
     */
    private void changesInVersion2(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENT_INFO_DAY);
        sqLiteDatabase.execSQL(CREATE_TABLE_EVENT_INFO);
        sqLiteDatabase.execSQL(ONUPG_V2_TABLE_CONFIG);
    }

    /**
     * Drops before reloading because the loader only appends. Reloading into the old table would
     * keep every earlier code and add duplicates.
     */
    private void changesInVersion3(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(DROP_TABLE_ALLOWED_CODE);
        sqLiteDatabase.execSQL(CREATE_TABLE_ALLOWED_CODE);
        readAndCreateTAbleAllowedCodes(sqLiteDatabase);
    }

    /**
     * SQLite accepts ADD without the COLUMN keyword. DEFAULT 0 fills the existing config row,
     * matching the 0 that INIT_CONFIG_TABLE writes. pending_track is made without idserver and
     * mobile_created_at, which the step to version 12 adds.
     */
    private void changesInVersion4(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(CREATE_TABLE_PENDING_TRACK.replace(", idserver text, mobile_created_at text", ""));

        String INIT_CONFIG_TABLE_V4 = "ALTER TABLE config ADD currenttrackid integer DEFAULT 0";
        sqLiteDatabase.execSQL(INIT_CONFIG_TABLE_V4);
    }

    /**
     * Replaces the radar table with the contents of the general file. Any earlier rows are lost
     * with the drop.
     */
    private void changesInVersion5(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(DROP_TABLE_RADAR);
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR);
        readAndCreateTableRadars(sqLiteDatabase,"radars/radar_20150713.csv");
    }

    /**
     * Repeats the step to version 5 exactly. A database starting at version 4 therefore drops and
     * reloads the table twice, ending with a single copy of the file.
     */
    private void changesInVersion6(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(DROP_TABLE_RADAR);
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR);
        readAndCreateTableRadars(sqLiteDatabase,"radars/radar_20150713.csv");

    }

    /**
     * IF NOT EXISTS makes this harmless when the table is already there.
     */
    private void changesInVersion7(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(CREATE_TABLE_ACHIEVEMENTS);
    }

    /**
     * The table must exist before its seed row, so the order of these two statements matters.
     */
    private void changesInVersion8(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR_FILTER);
        sqLiteDatabase.execSQL(INIT_FILTER_RADAR);
    }

    /**
     * A third drop and reload of the same file, leaving radar with one copy of the general file.
     * Step 15 then appends the country files to it.
     */
    private void changesInVersion9(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(DROP_TABLE_RADAR);
        sqLiteDatabase.execSQL(CREATE_TABLE_RADAR);
        readAndCreateTableRadars(sqLiteDatabase,"radars/radar_20150713.csv");
    }


    /**
     * Adds configfueltype only to the config table.
     */
    private void changeInVersion10(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(ALTER_TABLE_TO_ADD_FUEL_TYPE);
    }

    /**
     * Six ALTER statements, one per fuel constant. Each default fills the single existing config
     * row.
     */
    private void changeInVersion11(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_GASOLINE_DENSITY);
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_GASOLINE_STOICHIOMETRIC);
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_GASOLINE_LTFT);

        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_DIESEL_DENSITY);
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_DIESEL_STOICHIOMETRIC);
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_DIESEL_LTFT);
    }

    /**
     * Each table here gets its columns appended in the order of these calls.
     */
    private void changeInVersion12(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_ROUTEIDSERVER);

        // mobile_created_at is added before idserver, the reverse of CREATE_TABLE_ROUTE. The
        // column order in an upgraded route table therefore differs from a fresh one, and only
        // lookups by name behave the same in both.
        sqLiteDatabase.execSQL(UPDATE_TABLE_ROUTE_V12_CREATED_AT);
        sqLiteDatabase.execSQL(UPDATE_TABLE_ROUTE_V12_IDSERVER);
        sqLiteDatabase.execSQL(UPDATE_TABLE_ROUTE_V12_SENT);

        sqLiteDatabase.execSQL(UPDATE_TABLE_PENDING_TRACK_V12_CREATED_AT);
        sqLiteDatabase.execSQL(UPDATE_TABLE_PENDING_TRACK_V12_IDSERVER);

        sqLiteDatabase.execSQL(UPDATE_TABLE_DTC_V12_CREATED_AT);
        sqLiteDatabase.execSQL(UPDATE_TABLE_DTC_V12_IDSERVER);

        sqLiteDatabase.execSQL(UPDATE_TABLE_PID_V12_CREATED_AT);
        sqLiteDatabase.execSQL(UPDATE_TABLE_PID_V12_IDSERVER);

        sqLiteDatabase.execSQL(UPDATE_TABLE_EVENT_V12_CREATED_AT);
        sqLiteDatabase.execSQL(UPDATE_TABLE_EVENT_V12_IDSERVER);
    }



    /**
     * Adds last_route_sent_time to the single existing config row.
     */
    private void changeInVersion13(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(UPDATE_TABLE_CONFIG_V13_TIME);
    }

    /**
     * Both statements use IF NOT EXISTS, so they succeed even when either table is already
     * present.
     */
    private void changeInVersion14(SQLiteDatabase sqLiteDatabase){
        sqLiteDatabase.execSQL(CREATE_TABLE_AUTOEVENT);
        sqLiteDatabase.execSQL(CREATE_TABLE_ROUTE_TO_DELETE);

    }

    /**
     * Appends to the existing radar table without dropping it first, so the country files must not
     * already be loaded there; a second run would duplicate their rows.
     */
    private void changeInVersion15(SQLiteDatabase sqLiteDatabase){
        readAndCreateTableRadars(sqLiteDatabase,"radars/BE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/BR_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/CO_radar_20160830.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/DE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/FR_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/GB_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/HU_radar_20160829.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/IT_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/PL_radar_20160830.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/PT_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase,"radars/SE_radar_20160824.csv");
        readAndCreateTableRadars(sqLiteDatabase, "radars/SU_radar_20160824.csv");

    }

    /**
     * Loads one semicolon-separated asset into radar, reusing a single compiled INSERT for every
     * line. A failure partway through keeps the rows already inserted from that file and skips the
     * rest.
     */
    private void  readAndCreateTableRadars(SQLiteDatabase sqLiteDatabase,String fileName){

        // Starts true so the first line read, the header, is skipped. After that the flag stays
        // false for the rest of the file.
        boolean ignorar = true;
        // Depends on the static context set by the constructor.
        AssetManager assetManager = context.getAssets();

        String insertRadarSql = "INSERT INTO radar (lat,lng,name,speed,type) VALUES (?,?,?,?,?)";

        // Compiled once and rebound for each line, which avoids parsing the SQL again for every
        // row.
        SQLiteStatement statement = sqLiteDatabase.compileStatement(insertRadarSql);

        // try-with-resources closes the asset stream on both success and failure. A missing file
        // makes open throw, and the catch below handles it.
        try (InputStream ims = assetManager.open(fileName)) {

            BufferedReader buffer = new BufferedReader(new InputStreamReader(ims, "UTF-8"));
            String line;
            // The first line of each csv is a header and is skipped
            while ((line = buffer.readLine()) != null) {

                if (!ignorar) {
                    // String.split drops trailing empty fields. A line such as a;b;c;d;e binds a
                    // to lat and e to type, and fields after the fifth are ignored. A blank line,
                    // or one with fewer than five non-trailing fields, makes the indexing below
                    // throw, which ends the whole file.
                    String[] separated = line.split(";");
                    // All five fields are bound as strings. REAL and INTEGER affinity on lat, lng
                    // and speed then make SQLite store numeric-looking text as numbers, while name
                    // and type stay text.
                    statement.bindString(1, separated[0]);
                    statement.bindString(2, separated[1]);
                    statement.bindString(3, separated[2]);
                    statement.bindString(4, separated[3]);
                    statement.bindString(5, separated[4]);
                    // Each call inserts one row with the current bindings. The next loop pass
                    // replaces all five bindings before executing again.
                    statement.execute();
                } else {
                    ignorar = false;
                }
            }

        } catch (Exception e) {

            // Catches every exception, so a bad line or missing asset stops only this file.
            // onCreate or the calling upgrade step then carries on with the next statement.
            Log.e("Error", "Error processing coordinates csv: " + fileName);

        } finally {
            // Releases the compiled statement whether the load finished or failed.
            statement.close();
        }

    }

    /**
     * Unlike the radar loader, nothing is skipped: the first line is stored too, and each whole
     * line, including a blank one as an empty string, becomes one code.
     */
    private void  readAndCreateTAbleAllowedCodes(SQLiteDatabase sqLiteDatabase){

        String fileName = "codes/valid_codes.csv";
        AssetManager assetManager = context.getAssets();

        String insertCodeSql = "INSERT INTO allowed_code (code) VALUES (?)";

        SQLiteStatement statement = sqLiteDatabase.compileStatement(insertCodeSql);

        try (InputStream ims = assetManager.open(fileName)) {

            BufferedReader buffer = new BufferedReader(new InputStreamReader(ims, "UTF-8"));
            String line;
            // Lines are not trimmed or checked, so any surrounding whitespace is stored as part of
            // the code.
            while ((line = buffer.readLine()) != null) {
                statement.bindString(1, line);
                statement.execute();
            }

        } catch (Exception e) {

            // Any failure ends the load and keeps the codes already inserted. The exception itself
            // is not logged, only this fixed message.
            Log.d("Error", "Error processing coordinates csv:");

        } finally {
            // Closes the statement on every path, as in the radar loader.
            statement.close();
        }

    }


    /**
     * Runs every intermediate step in turn. For example, oldVersion 11 and newVersion 15 give i =
     * 11, 12, 13 and 14, which apply the changes for versions 12, 13, 14 and 15.
     */
    private void applyChanges(int oldVersion, int newVersion, SQLiteDatabase sqLiteDatabase) {

        // The loop is empty when oldVersion is at least newVersion. Any i past the last case falls
        // into the default and does nothing.
        for (int i = oldVersion; i < newVersion; i++) {
            doVersionChange(i, sqLiteDatabase);
        }

    }

    /**
     * The argument is the version being left, so case n applies the changes that lead to version n
     * + 1.
     */
    private void doVersionChange(int oldVersion, SQLiteDatabase sqLiteDatabase) {

        switch (oldVersion) {
            case 1:
                changesInVersion2(sqLiteDatabase);
                break;
            case 2:
                changesInVersion3(sqLiteDatabase);
                break;
            case 3:
                changesInVersion4(sqLiteDatabase);

                break;
            case 4:
                changesInVersion5(sqLiteDatabase);

                break;
            case 5:
                changesInVersion6(sqLiteDatabase);
                break;
            case 6:
                changesInVersion7(sqLiteDatabase);

                break;
            case 7:
                changesInVersion8(sqLiteDatabase);

                break;
            case 8:
                changesInVersion9(sqLiteDatabase);
                break;
            case 9:
                changeInVersion10(sqLiteDatabase);
                break;
            case 10:
                changeInVersion11(sqLiteDatabase);
                break;

            case 11:
                changeInVersion12(sqLiteDatabase);
                break;

            case 12:
                changeInVersion13(sqLiteDatabase);
                break;

            case 13:
                changeInVersion14(sqLiteDatabase);
                break;
            case 14:
                changeInVersion15(sqLiteDatabase);
                break;
            // Versions outside 1 to 14 have no step. A stored version with no case here is still
            // raised to newVersion without any schema change.
            default:
                break;
        }
    }
}
