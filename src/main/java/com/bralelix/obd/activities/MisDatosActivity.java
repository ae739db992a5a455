/*
 * Settings screen for the car app, built from the preferences XML and filled from two stores:
 * GlobalData.databaseStorage and LocalStorage. onCreate sets the summaries, checkboxes and
 * buttons, then either fetches the user's plate from the server (getUserMat, then
 * onHttpTaskDataComplete or onHttpTaskDataError, then continueInit) or calls continueInit at once
 * when a plate is stored. onSharedPreferenceChanged writes each user edit back to both stores and
 * starts or stops services. The fields getMat, newMat and pd are shared between the two request
 * methods and the one pair of HTTP callbacks, so only one request may be in flight at a time.
 */
package com.bralelix.obd.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.files.FileLog;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.VinInfo;
import com.bralelix.obd.requests.HttpApiKey;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.services.BluetoothService;
import com.bralelix.obd.services.GeneralOBDService;
import com.bralelix.obd.services.NormalTrackerService;
import com.bralelix.obd.static_classes.LogOutUser;
import com.bralelix.obd.storage.LocalStorage;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressWarnings("deprecation")
public class MisDatosActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, HttpDataTaskListener {
    /**
     * Set to this in continueInit.
     */
    private Activity activity;
    /**
     * Tells the shared HTTP callbacks which request was started last: true for the plate fetch
     * (get), false for sending a new plate (put). It starts true, and getUserMat sets it again
     * before its request.
     */
    private boolean getMat = true;
    /**
     * Plate sent by the last put request. It is copied into LocalStorage and the "mat" field only
     * when that request succeeds, so a failed send leaves the stored plate as it was.
     */
    private String newMat = "";
    /**
     * Guard for the "mat" change event. continueInit can run from the HTTP callback after onResume
     * has registered the listener, and then its setText would otherwise fire
     * onSharedPreferenceChanged and send the stored plate back to the server.
     */
    private boolean isShowingStoredMat;

    /**
     * One dialog shared by both requests. sendNewPlate and getUserMat create and show it, and both
     * callbacks dismiss it, so a callback only comes after one of them has set it.
     */
    ProgressDialog pd;

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run before any findPreference call below. Until the XML is loaded every lookup
        // returns null and the casts and setters would fail.
        addPreferencesFromResource(R.xml.preferences);

        GlobalData app = (GlobalData) getApplication();
        // Called for its effect on the application object; the returned tracker is not kept.
        app.getTracker(GlobalData.TrackerName.APP_TRACKER);
        Preference button;

        Preference pref = findPreference("text_pref_vin");
        // Shows the raw stored VIN for now. It is replaced by the vin_not_detected text further
        // down when that VIN is empty.
        pref.setSummary(GlobalData.databaseStorage
                .getStringConfigParameter("lastvin"));

        Preference pref1 = findPreference("btn_title_type_obd");
        String obdName = GlobalData.databaseStorage
                .getStringConfigParameter("obdname");
        // A null or empty OBD name falls back to the no_obd_connected text.
        if (obdName != null && !obdName.equals("") && obdName.length() != 0) {
            pref1.setSummary(obdName);
        } else {
            pref1.setSummary(getText(R.string.no_obd_connected));
        }
        Preference pref3 = findPreference("btn_title_protocol_obd");
        // An empty protocol string shows the without_obd_protocol text; otherwise the stored
        // protocol name is shown as is.
        if (GlobalData.databaseStorage.getStringConfigParameter(
                "obdprotocolbeinguse").equals("")) {
            pref3.setSummary(getText(R.string.without_obd_protocol));
        } else {
            pref3.setSummary(GlobalData.databaseStorage
                    .getStringConfigParameter("obdprotocolbeinguse"));
        }

        // VERSION DE LA APP
        Preference pref2 = findPreference("app_ver_title");
        boolean debug;
        try {
            String appVer = getPackageManager().getPackageInfo(getPackageName(),
                    0).versionName;
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // FLAG_DEBUGGABLE from the installed package picks the suffix: a debuggable build
            // shows "Beta <versionName> (develop)", any other build shows "(release)".
            debug = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (debug) {
                pref2.setSummary("Beta " + appVer + " (develop)");
            } else {
                pref2.setSummary("Beta " + appVer + " (release)");
            }
        } catch (Exception e) {
        }

        // Route accuracy default value
        CheckBoxPreference cbp2 = (CheckBoxPreference) findPreference("route_precision");
        // Checkboxes are loaded from the database, not from their own shared preference values.
        // The change listener is only registered in onResume, so these setChecked calls do not
        // loop back into onSharedPreferenceChanged.
        cbp2.setChecked(GlobalData.databaseStorage
                .getBooleanConfigParameter("isroutehighaccuracy"));

        // Fabricante
        Preference pref_manu = findPreference("text_pref_manufacturer");

        // Saving LOGS
        String vin = GlobalData.databaseStorage.getStringConfigParameter("lastvin");
        // Two separator lines mark the start of a visit in the file log, followed by the VIN being
        // viewed.
        FileLog.writeFile("====");
        FileLog.writeFile("====");
        FileLog.writeFile("User checking VIN: " + vin);
        // An empty VIN gives placeholders for both VIN and manufacturer. Otherwise the
        // manufacturer comes from the VIN's first three characters through getManufacturerFromVin.
        if (vin.equals("")) {
            pref.setSummary(getText(R.string.vin_not_detected));
            pref_manu.setSummary(getText(R.string.unknown_info));
        } else {
            String manufacturer = getManufacturerFromVin(vin);
            pref_manu.setSummary(manufacturer);
        }

        /******************************************************************
         * CAR RADARS
         ******************************************************************/
        // Fixed radars
        CheckBoxPreference cbp4 = (CheckBoxPreference) findPreference("radar_fixed_pref");
        // Each radar type has its own database flag. The change handler keeps the matching
        // LocalStorage boolean in step whenever the box is toggled while the screen is shown.
        cbp4.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_fixed"));

        // Mobile radars
        CheckBoxPreference cbp5 = (CheckBoxPreference) findPreference("radar_movil_pref");
        cbp5.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_movil"));

        // Black point radars
        CheckBoxPreference cbp6 = (CheckBoxPreference) findPreference("radar_negro_pref");
        cbp6.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_blackpoint"));

        // Semaforo
        CheckBoxPreference cbp7 = (CheckBoxPreference) findPreference("radar_semaforo_pref");
        cbp7.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_semaforo"));

        // Tramo
        CheckBoxPreference cbp8 = (CheckBoxPreference) findPreference("radar_tramo_pref");
        cbp8.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_tramo"));

        // Alcohol
        CheckBoxPreference cbp9 = (CheckBoxPreference) findPreference("radar_alcohol_pref");
        cbp9.setChecked(GlobalData.databaseStorage
                .getRadarFilter("radar_alcohol"));

        /******************************************************************
         * BOTON BORRAR OBD
         ******************************************************************/
        button = findPreference("button_obd_remove");
        // Unlinks the OBD adapter. MAC and name are cleared in LocalStorage and in the database,
        // the data counter goes back to 1 in both, and the service type is cleared before the
        // Bluetooth and OBD services are stopped. Returning true marks the click as handled.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LocalStorage.setString("OBD_MAC", null);
                LocalStorage.setString("OBD_NAME", null);
                LocalStorage.setInt("last_datanum", 1);
                GlobalData.databaseStorage.updateConfigParameter("datanum", 1);
                GlobalData.databaseStorage.updateConfigParameter("obdname", "");
                GlobalData.databaseStorage.updateConfigParameter("macaddress",
                        "");
                GlobalData.databaseStorage
                        .updateConfigParameter("type_service", "");

                stopService(new Intent(MisDatosActivity.this,
                        BluetoothService.class));
                stopService(new Intent(MisDatosActivity.this,
                        GeneralOBDService.class));

                Toast.makeText(MisDatosActivity.this,
                        getString(R.string.obd_des_successful),
                        Toast.LENGTH_SHORT).show();
                return true;
            }
        });

        /******************************************************************
         * SEND LOGS BUTTON
         ******************************************************************/
        button = findPreference("send_logs");
        // Opens the log list; this row is removed by hideIfBasicOptions unless advanced options
        // are on.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(MisDatosActivity.this,
                        ListLogsActivity.class));
                return true;
            }
        });

        /******************************************************************
         * pref_event_info BUTTON
         ******************************************************************/
        button = findPreference("pref_event_info");
        // Opens the event list; also an advanced-only row.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                startActivity(new Intent(MisDatosActivity.this,
                        ListEventsActivity.class));
                return true;
            }
        });

        /******************************************************************
         * FUEL TYPE
         ******************************************************************/
        ListPreference lp = (ListPreference) findPreference("fuel_type_preference");
        // The stored fuel type is 1 for diesel. Any other value, including 0, is shown as
        // gasoline, which matches the 0 or 1 written by the fuel_type_preference handler.
        int fuel_opt = GlobalData.databaseStorage.getConfigParameter("configfueltype");
        if (fuel_opt == 1) {
            lp.setSummary(getText(R.string.diesel));
        } else {
            lp.setSummary(getText(R.string.gasoline));
        }
        // Actualizo los valores de la gasolina
        updateCombustibleRatios(fuel_opt);
        // Actualizo los valores del modo autodetectado
        updateAutoRatios();

        /******************************************************************
         * ADVANCED OPTIONS HIDDEN
         ******************************************************************/
        // Hide or show advanced Options
        hideIfBasicOptions();

        /******************************************************************
         * MATRICULA
         ******************************************************************/
        // Si no tengo la matricula almacenada, la voy a pedir el servidor
        if (LocalStorage.getString("mat") == null)
            getUserMat();
        else
            continueInit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Runs on every return to the screen, so brand, model and kilometres edited in
        // ChangeInfoVehicleActivity show up when the user comes back.
        setVehicleInfo();
    }

    /*************************************************************************************
     *
     *               MATRICULA
     *
     ************************************************************************************/
    private void continueInit() {

        activity = this;

        /*********************************************************************
         * MATRICULA
         *********************************************************************/
        EditTextPreference etp = (EditTextPreference) findPreference("mat");
        // Showing the stored plate is no change by the user, so it is not sent back
        isShowingStoredMat = true;
        // setText also saves the value into the shared preferences; setSummary is what the user
        // sees on the row.
        etp.setText(LocalStorage.getString("mat"));
        isShowingStoredMat = false;
        etp.setSummary(LocalStorage.getString("mat"));
        // The stored plate is copied to the user's Mixpanel profile each time this runs. After a
        // failed fetch it may still be null.
        MixpanelHelper.addPropertyToUser(this, "matricula",
                LocalStorage.getString("mat"));

        Preference button;

        /******************************************************************
         * LOG OUT
         ******************************************************************/
        button = findPreference("button_log_out_pref");
        // Log-out: closes and clears the Facebook session when one is active, removes the app's
        // services, resets the login flags in LocalStorage and the database, and clears the stored
        // api key. It then tells other screens through a local "CTCLogout" broadcast, opens the
        // login screen and finishes this one.
        button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Session session = Session.getActiveSession();

                if (session != null) {
                    session.closeAndClearTokenInformation();
                    // and clear the token information
                    if (!session.isClosed()) {
                        Log.d("test", "logging!!!!!!!!!");

                    }
                }
                // LOG OUT THE USER
                LogOutUser.removeServices(MisDatosActivity.this);
                LocalStorage.setBoolean("isUserLogged", false);
                LocalStorage.setBoolean("isUserLoggedFb", false);
                LocalStorage.setLong("FbExpireDate", 0);
                GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 0);
                GlobalData.databaseStorage.updateConfigParameter("api_key", "");
                // Notify the logout
                Intent intent = new Intent("CTCLogout");
                // Local broadcast, so only receivers in this app process registered for
                // "CTCLogout" get it.
                LocalBroadcastManager.getInstance(MisDatosActivity.this)
                        .sendBroadcast(intent);

                Intent i = new Intent(MisDatosActivity.this,
                        LoginRegisterActivity.class);
                startActivity(i);
                // Finishing keeps the settings screen off the back stack once the user has logged
                // out.
                finish();

                return true;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop, so analytics counts only the time the screen
        // is visible.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while the screen is in the foreground. Values written in
        // onCreate, or while paused, never reach onSharedPreferenceChanged.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters in step with onResume so the activity is not notified after it has stopped.
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        /*****************************************************************
         * MATRICULA
         *****************************************************************/
        if (key.equals("mat")) {
            // Skips the event produced when continueInit shows the stored plate rather than a user
            // edit.
            if (isShowingStoredMat)
                return;
            EditTextPreference etp = (EditTextPreference) findPreference("mat");
            // All whitespace is removed before sending, so "1234 ABC" is sent as "1234ABC". The
            // local stored plate changes only when the server accepts it.
            String mat = etp.getText().replaceAll("\\s", "");
            sendNewPlate(mat);
            MixpanelHelper.addPropertyToUser(this, "matricula", mat);


            /*****************************************************************
             * POPUP AUTO DETECTED
             *****************************************************************/
        } else if (key.equals("autodetected")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("autodetected");
            // The popup flag is stored in LocalStorage as a boolean and in the database as 1 or 0.
            LocalStorage.setBoolean("show_autodetected", cbp.isChecked());

            if (cbp.isChecked()) {
                // Activar las notificaciones de los viajes
                GlobalData.databaseStorage.updateConfigParameter(
                        "showautodetected", 1);

                // Arranco el servicio de notificacion de viajes
                if (!GlobalData.databaseStorage
                        .getBooleanConfigParameter("isbluetoothreceiving")) {
                    // The trip tracker is started only when no Bluetooth data is coming in.
                    // Unchecking the box always stops it.
                    startService(new Intent(this, NormalTrackerService.class));
                }

            } else {
                // Desactivar las notificaciones de los viajes
                GlobalData.databaseStorage.updateConfigParameter(
                        "showautodetected", 0);

                // Paro el servicio de notificaciones
                stopService(new Intent(this, NormalTrackerService.class));
            }

            /*****************************************************************
             * HIGH ACCURACY ROUTES
             *****************************************************************/
        } else if (key.equals("route_precision")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("route_precision");

            // Turning accurate routes on also turns on the default radars if none is selected.
            // Turning it off leaves the radar choices unchanged.
            if (cbp.isChecked()) {
                // Active accurate routes
                GlobalData.databaseStorage.updateConfigParameter(
                        "isroutehighaccuracy", 1);

                // Active default radars if neccesary
                checkIfActivateRadarsDefault();


            } else {
                // Desactive accurate routes
                GlobalData.databaseStorage.updateConfigParameter(
                        "isroutehighaccuracy", 0);
            }

            /*****************************************************************
             * RADAR FILTERS
             *****************************************************************/
        } else if (key.equals("radar_fixed_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_fixed_pref");
            // Turning on any radar type also forces accurate routes on through
            // activeAccurateRoutes. That setChecked fires this listener again with key
            // route_precision, which then finds a radar already checked and changes nothing more.
            // Turning a radar off never changes the routes setting.
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_fixed", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_fixed", 1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_fixed", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_fixed", 0);
            }
        } else if (key.equals("radar_movil_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_movil_pref");
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_movil", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_movil", 1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_movil", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_movil", 0);
            }
        } else if (key.equals("radar_negro_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_negro_pref");
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_blackpoint", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_blackpoint",
                        1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_blackpoint", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_blackpoint",
                        0);
            }
        } else if (key.equals("radar_semaforo_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_semaforo_pref");
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_semaforo", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_semaforo", 1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_semaforo", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_semaforo", 0);
            }
        } else if (key.equals("radar_tramo_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_tramo_pref");
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_tramo", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_tramo", 1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_tramo", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_tramo", 0);
            }
        } else if (key.equals("radar_alcohol_pref")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("radar_alcohol_pref");
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("radar_alcohol", true);
                GlobalData.databaseStorage.updateRadarFilter("radar_alcohol", 1);
                activeAccurateRoutes();
            } else {
                LocalStorage.setBoolean("radar_alcohol", false);
                GlobalData.databaseStorage.updateRadarFilter("radar_alcohol", 0);
            }

			/*****************************************************************
             * ADVANCED OPTIONS
			 *****************************************************************/
        } else if (key.equals("advanced_options")) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference("advanced_options");

            // Turning advanced options on reloads the screen, because rows already removed by
            // hideIfBasicOptions only come back when the preferences XML is read again in a new
            // onCreate. Turning them off just removes the rows in place.
            if (cbp.isChecked()) {
                LocalStorage.setBoolean("are_advanced_options_showing", true);
                finish();
                startActivity(getIntent());
            } else {
                LocalStorage.setBoolean("are_advanced_options_showing", false);
                hideIfBasicOptions();
            }

            /*****************************************************************
             * FUEL TYPE
             *****************************************************************/
        } else if (key.equals("fuel_type_preference")) {
            ListPreference lp2 = (ListPreference) findPreference("fuel_type_preference");
            int opt_fuel = 0;

            // The saved list value is compared, ignoring case, with the localized gasoline and
            // diesel strings. A value matching neither writes nothing to the database and still
            // refreshes the fields as gasoline, since opt_fuel stays 0.
            if (lp2.getValue().equalsIgnoreCase(getText(R.string.gasoline).toString())) {
                lp2.setSummary(getText(R.string.gasoline));
                GlobalData.databaseStorage.updateConfigParameter(
                        "configfueltype", 0); // gasolina
            } else if (lp2.getValue().equalsIgnoreCase(
                    getText(R.string.diesel).toString())) {
                lp2.setSummary(getText(R.string.diesel));
                GlobalData.databaseStorage.updateConfigParameter(
                        "configfueltype", 1); // diesel
                opt_fuel = 1;
            }
            updateCombustibleRatios(opt_fuel);

            /*****************************************************************
             * FUEL DENSITY
             *****************************************************************/
        } else if (key.equals("fuel_density")) {
            EditTextPreference etp = (EditTextPreference) findPreference("fuel_density");
            // Accepts a comma as the decimal separator: "0,745" becomes "0.745" and is stored as
            // 0.745 under the key for the current fuel type. The setText call fires this handler
            // once more with "0.745", which parses to the same value, and the next setText does
            // not change the value, so the repeat stops there.
            String s_double = etp.getText().replaceAll(",", ".");
            try {
                double fueldensity = Double.parseDouble(s_double);
                etp.setSummary("" + fueldensity);
                etp.setText("" + fueldensity);

                int fuel_opt = GlobalData.databaseStorage.getConfigParameter("configfueltype");

                if (fuel_opt == 0) {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "gasolinedensity", fueldensity);
                } else {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "dieseldensity", fueldensity);
                }

            } catch (Exception e) {
                // On a parse failure the field text goes back to the summary, which still holds
                // the last accepted value.
                etp.setText(etp.getSummary().toString());
            }
            /*****************************************************************
             * STOICHIOMETRIC RATIO
             *****************************************************************/
        } else if (key.equals("stoichiometric_ratio")) {
            EditTextPreference etp = (EditTextPreference) findPreference("stoichiometric_ratio");
            String s_double = etp.getText().replaceAll(",", ".");
            try {
                // Same parsing and revert rule as the density field, written to gasolinestoi or
                // dieselstoi depending on the stored fuel type.
                double stoichiometricratio = Double.parseDouble(s_double);
                etp.setSummary("" + stoichiometricratio);
                etp.setText("" + stoichiometricratio);

                int fuel_opt = GlobalData.databaseStorage.getConfigParameter("configfueltype");

                if (fuel_opt == 0) {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "gasolinestoi", stoichiometricratio);
                } else {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "dieselstoi", stoichiometricratio);
                }
            } catch (Exception e) {
                etp.setText(etp.getSummary().toString());
            }

            /*****************************************************************
             * LTFT
             *****************************************************************/
        } else if (key.equals("ltft")) {
            EditTextPreference etp = (EditTextPreference) findPreference("ltft");
            String s_double = etp.getText().replaceAll(",", ".");
            try {
                // Same parsing and revert rule again, written to gasolineltft or dieselltft.
                double long_term_ft = Double.parseDouble(s_double);
                etp.setSummary("" + long_term_ft);
                etp.setText("" + long_term_ft);

                int fuel_opt = GlobalData.databaseStorage.getConfigParameter("configfueltype");

                if (fuel_opt == 0) {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "gasolineltft", long_term_ft);
                } else {
                    GlobalData.databaseStorage.updateConfigParameter(
                            "dieselltft", long_term_ft);
                }
            } catch (Exception e) {
                etp.setText(etp.getSummary().toString());
            }

            /*****************************************************************
             * AUTO DETECTAR
             *****************************************************************/
        } else if (key.equals("autodetected_start_meters")
                || key.equals("autodetected_end_meters")
                || key.equals("autodetected_end_time")) {
            // These three fields are not parsed; their summary just mirrors the string saved in
            // the default shared preferences.
            updateSummaries(key);
        }
    }

    private void activeAccurateRoutes() {
        // Setting the checkbox saves its preference and, while the listener is registered, runs
        // the route_precision branch as well. The database is also updated here directly.
        CheckBoxPreference cbp1 = (CheckBoxPreference) findPreference("route_precision");
        cbp1.setChecked(true);
        GlobalData.databaseStorage.updateConfigParameter(
                "isroutehighaccuracy", 1);
    }

    /*************************************************************************************
     *
     *               SEND NEW PLATE
     *
     **************************************************************************************/
    private void sendNewPlate(String mat) {
        // WE CREATE THE TOKEN
        String token = CTCSecurity.generateToken();
        // Without a token nothing is sent and no dialog is shown. The field keeps the typed plate
        // while LocalStorage keeps the old one.
        if (token == null) {
            Log.d("app", "Error al crear el token de seguridad");
        } else {

            // The target address travels as a one-entry "url" pair list, passed as the first
            // element of the array given to execute. The request parameters are the second
            // element.
            List<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url",
                    "https://carcare.example/api/customer_profile"));

            // Parametros
            List<NameValuePair> params = new LinkedList<>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("license_plate", mat));
            params.add(new BasicNameValuePair("email", LocalStorage.getString("email")));
            params.add(new BasicNameValuePair("password", LocalStorage.getString("password")));
            params.add(new BasicNameValuePair("api_key",
                    GlobalData.databaseStorage.getStringConfigParameter("api_key")));

            // MOSTRAMOS EL PROGRESS DIALOG
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            // WE SET THE MESSAGE TO THE PROGRESS DIALOG
            pd.setMessage(getString(R.string.loader_register));
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Hacemos la llamada
            getMat = false;
            newMat = mat;
            // The put method updates the customer profile with the new plate. getUserMat uses get
            // on the same endpoint.
            HttpApiKey http = new HttpApiKey(this, "customer_profile", "put");
            http.setContext(this);
            http.execute(new List[]{url, params});
        }
    }

    private void getUserMat() {
        // Obtenemos la matricula directamente del servidor

        // Creamos el token
        String token = CTCSecurity.generateToken();
        // Without a token neither the request nor continueInit runs on this path, so the plate
        // field and the log-out button are not set up.
        if (token == null) {
            Log.d("app", "Error al crear el token de seguridad");
        } else {
            List<NameValuePair> url = new LinkedList<>();
            url.add(new BasicNameValuePair("url", "https://carcare.example/api/customer_profile"));
            List<NameValuePair> params = new LinkedList<>();

            // Creamos los parametros
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage
                    .getStringConfigParameter("api_key")));

            // Mostramos el progress dialog
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.loader_register));
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // Hacemos la llamada
            getMat = true;
            // Only the token and api key are sent; the plate is read back from the response in
            // onHttpTaskDataComplete.
            HttpApiKey http = new HttpApiKey(this, "customer_profile", "get");
            http.setContext(this);
            http.execute(new List[]{url, params});
        }
    }


    /*************************************************************************************
     *
     *               ON HTTP TASK DATA COMPLETE
     *
     **************************************************************************************/
    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {

        pd.dismiss();

        // After a successful put the new plate is saved and shown. After a get the plate from the
        // response is stored and setup continues.
        if (!getMat) {
            LocalStorage.setString("mat", newMat);
            EditTextPreference etp = (EditTextPreference) findPreference("mat");
            etp.setSummary(newMat);
            etp.setText(newMat);
        } else {
            String nMat = ((HttpApiKey) task).getMatFromResponse();
            // A null plate from the response leaves LocalStorage untouched, so continueInit shows
            // whatever was stored before, possibly null.
            if (nMat != null)
                LocalStorage.setString("mat", nMat);

            // consigo la matricula y continuo inicializando la actividad
            continueInit();
        }
    }


    /*************************************************************************************
     *
     *               ON HTTP TASK DATA ERROR
     *
     **************************************************************************************/
    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        pd.dismiss();

        // Si el error es porque la contraseña no es correcta, desvincular al
        // usuario
        if (message != null
                && (message.equals("The email or the password are not correct") || message
                .equals("El email o la contrase\u00f1a introducida no son correctos"))) {

            LogOutUser.removeServices(this);
            LogOutUser.goToLoginActivity(this);
        } else if (getMat) {
            // Without the plate the rest of the screen is still set up
            continueInit();
        }
    }


    /**
     * The first three VIN characters are looked up with VinInfo. A VIN shorter than three
     * characters, or a code the lookup does not know (an empty result), gives the unknown_info
     * text.
     */
    private String getManufacturerFromVin(String vin) {
        String result;
        if (vin.length() < 3) {
            result = getText(R.string.unknown_info).toString();
        } else {
            VinInfo vi = new VinInfo();
            // WMI
            result = vi.searchThreeCharsManufacturer(vin.substring(0, 3));
            if (result.equals(""))
                result = getText(R.string.unknown_info).toString();
        }

        return result;
    }


    /**
     * Reads the tenth character (index 9) and needs a VIN longer than ten characters. Each mapped
     * character gives one year from 1990 to 2019, for example 'A' gives "2010" and '5' gives
     * "2005". Characters with no entry, such as '0', 'I', 'O', 'Q', 'U' or 'Z', give unknown_info.
     */
    private String getYearModelFromVin(String vin) {
        String year;
        if (vin.length() <= 10)
            year = getText(R.string.unknown_info).toString();
        else {
            char cyear = vin.charAt(9);
            // Desde 1990 a 2019
            if (cyear == 'L')
                year = "1990";
            else if (cyear == 'M')
                year = "1991";
            else if (cyear == 'N')
                year = "1992";
            else if (cyear == 'P')
                year = "1993";
            else if (cyear == 'R')
                year = "1994";
            else if (cyear == 'S')
                year = "1995";
            else if (cyear == 'T')
                year = "1996";
            else if (cyear == 'V')
                year = "1997";
            else if (cyear == 'W')
                year = "1998";
            else if (cyear == 'X')
                year = "1999";
            else if (cyear == 'Y')
                year = "2000";
            else if (cyear == '1')
                year = "2001";
            else if (cyear == '2')
                year = "2002";
            else if (cyear == '3')
                year = "2003";
            else if (cyear == '4')
                year = "2004";
            else if (cyear == '5')
                year = "2005";
            else if (cyear == '6')
                year = "2006";
            else if (cyear == '7')
                year = "2007";
            else if (cyear == '8')
                year = "2008";
            else if (cyear == '9')
                year = "2009";
            else if (cyear == 'A')
                year = "2010";
            else if (cyear == 'B')
                year = "2011";
            else if (cyear == 'C')
                year = "2012";
            else if (cyear == 'D')
                year = "2013";
            else if (cyear == 'E')
                year = "2014";
            else if (cyear == 'F')
                year = "2015";
            else if (cyear == 'G')
                year = "2016";
            else if (cyear == 'H')
                year = "2017";
            else if (cyear == 'J')
                year = "2018";
            else if (cyear == 'K')
                year = "2019";
            else
                year = getText(R.string.unknown_info).toString();
        }

        return year;
    }

    /**************************************************************
     * Desabilitar la tecla de menu
     ****************************************************************/

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so it does nothing here. Every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    private void hideIfBasicOptions() {

        // When advanced options are off, the listed rows are removed from the advanced category.
        // Once removed, findPreference returns null for them until the screen is reloaded, so the
        // code that fills them checks the same flag first.
        if (!LocalStorage.getBoolean("are_advanced_options_showing")) {
            getPreferenceScreen();

            Preference preference;
            PreferenceCategory myPrefCat = (PreferenceCategory) findPreference("pref_cat_advanced_options");

            // LOGS
            preference = findPreference("send_logs");
            myPrefCat.removePreference(preference);
            preference = findPreference("pref_event_info");
            myPrefCat.removePreference(preference);

            // INFO
            preference = findPreference("app_ver_title");
            myPrefCat.removePreference(preference);
            preference = findPreference("btn_title_protocol_obd");
            myPrefCat.removePreference(preference);
            preference = findPreference("btn_title_type_obd");
            myPrefCat.removePreference(preference);

            // ADVANCED COMBUSTBLE VALUES
            preference = findPreference("fuel_density");
            myPrefCat.removePreference(preference);
            preference = findPreference("stoichiometric_ratio");
            myPrefCat.removePreference(preference);
            preference = findPreference("ltft");
            myPrefCat.removePreference(preference);

            // AUTODETECTED
            preference = findPreference("autodetected_start_meters");
            myPrefCat.removePreference(preference);
            preference = findPreference("autodetected_end_meters");
            myPrefCat.removePreference(preference);
            preference = findPreference("autodetected_end_time");
            myPrefCat.removePreference(preference);

        }
    }

    /**
     * When no radar type is selected, every type except the mobile one is switched on. The
     * setChecked calls also run the radar handlers while the listener is registered, and those
     * handlers set the matching LocalStorage flags.
     */
    private void checkIfActivateRadarsDefault() {
        CheckBoxPreference cbpFixed = (CheckBoxPreference) findPreference("radar_fixed_pref");
        CheckBoxPreference cbpMovil = (CheckBoxPreference) findPreference("radar_movil_pref");
        CheckBoxPreference cbpBlackPoint = (CheckBoxPreference) findPreference("radar_negro_pref");
        CheckBoxPreference cbpSemfaro = (CheckBoxPreference) findPreference("radar_semaforo_pref");
        CheckBoxPreference cbpTram = (CheckBoxPreference) findPreference("radar_tramo_pref");
        CheckBoxPreference cbpControl = (CheckBoxPreference) findPreference("radar_alcohol_pref");

        // Si no hay ningun radar activo, activar los de por defecto (todos menos el movil)
        if (!cbpFixed.isChecked() && !cbpMovil.isChecked()
                && !cbpBlackPoint.isChecked() && !cbpSemfaro.isChecked()
                && !cbpTram.isChecked() && !cbpControl.isChecked()) {
            cbpFixed.setChecked(true);
            cbpBlackPoint.setChecked(true);
            cbpSemfaro.setChecked(true);
            cbpTram.setChecked(true);
            cbpControl.setChecked(true);
            GlobalData.databaseStorage.updateRadarFilter("radar_fixed", 1);
            GlobalData.databaseStorage.updateRadarFilter("radar_blackpoint", 1);
            GlobalData.databaseStorage.updateRadarFilter("radar_semaforo", 1);
            GlobalData.databaseStorage.updateRadarFilter("radar_tramo", 1);
            GlobalData.databaseStorage.updateRadarFilter("radar_alcohol", 1);

        }
    }

    private void updateCombustibleRatios(int fuel_opt) {
        // Only runs while the fields exist, since hideIfBasicOptions removes them in basic mode.
        // Fuel type 0 loads the gasoline values and titles; any other value loads the diesel ones.
        if (LocalStorage.getBoolean("are_advanced_options_showing")) {
            EditTextPreference etp;
            EditTextPreference etp1;
            EditTextPreference etp2;
            double density;

            if (fuel_opt == 0) {
                // FUEL DENSITY
                etp = (EditTextPreference) findPreference("fuel_density");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("gasolinedensity");
                // The summary shows the value, setText seeds the edit dialog with it, and the
                // title names the fuel. All three are reset whenever the fuel type changes.
                etp.setSummary("" + density);
                etp.setText("" + density);
                etp.setTitle(getString(R.string.title_gasoline_density));
                // STOCIHOMETRIC RATIO
                etp1 = (EditTextPreference) findPreference("stoichiometric_ratio");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("gasolinestoi");
                etp1.setSummary("" + density);
                etp1.setText("" + density);
                etp1.setTitle(getString(R.string.title_gasoline_stoichiometric));
                // LTFT
                etp2 = (EditTextPreference) findPreference("ltft");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("gasolineltft");
                etp2.setSummary("" + density);
                etp2.setText("" + density);
                etp2.setTitle(getString(R.string.title_gasoline_ltft));
            } else {
                // FUEL DENSITY
                etp = (EditTextPreference) findPreference("fuel_density");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("dieseldensity");
                etp.setSummary("" + density);
                etp.setText("" + density);
                etp.setTitle(getString(R.string.title_diesel_density));
                // STOCIHOMETRIC RATIO
                etp1 = (EditTextPreference) findPreference("stoichiometric_ratio");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("dieselstoi");
                etp1.setSummary("" + density);
                etp1.setText("" + density);
                etp1.setTitle(getString(R.string.title_diesel_stoichiometric));
                // LTFT
                etp2 = (EditTextPreference) findPreference("ltft");
                // Obtengo el valor anterior
                density = GlobalData.databaseStorage
                        .getDoubleConfigParameter("dieselltft");
                etp2.setSummary("" + density);
                etp2.setText("" + density);
                etp2.setTitle(getString(R.string.title_diesel_ltft));
            }
        }
    }

    private void updateAutoRatios() {
        // Fills the three auto-detection summaries from their saved strings.
        updateSummaries("autodetected_start_meters");
        updateSummaries("autodetected_end_meters");
        updateSummaries("autodetected_end_time");
    }

    private void updateSummaries(String key) {
        Preference preference = findPreference(key);
        // Get the result to show
        final String result = PreferenceManager.getDefaultSharedPreferences(
                preference.getContext()).getString(preference.getKey(), "");
        // Update the summary Text
        preference.setSummary(result);
    }

    private void setVehicleInfo() {
        // Vehicle data comes only from LocalStorage. A null value shows the matching "no ...
        // existed" text.
        String marcaName = LocalStorage.getString("ls_marca");
        String modeloName = LocalStorage.getString("ls_modelo");
        String kms = LocalStorage.getString("ls_kms");

        Preference marcaPreference = findPreference("text_marca");
        if (marcaName != null)
            marcaPreference.setSummary(marcaName);
        else
            marcaPreference.setSummary(getString(R.string.no_brand_existed));
        // All three rows open the same vehicle editor. The listeners are attached again on every
        // resume, each replacing the previous one.
        marcaPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MisDatosActivity.this, ChangeInfoVehicleActivity.class));
                return true;
            }
        });

        Preference modeloPreference = findPreference("text_modelo");
        if (modeloName != null)
            modeloPreference.setSummary(modeloName);
        else
            modeloPreference.setSummary(getString(R.string.no_modelo_existed));
        modeloPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MisDatosActivity.this, ChangeInfoVehicleActivity.class));
                return true;
            }
        });

        Preference kmPreference = findPreference("text_kms");
        if (kms != null)
            kmPreference.setSummary(kms);
        else
            kmPreference.setSummary(getString(R.string.no_km_existed));
        kmPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(MisDatosActivity.this, ChangeInfoVehicleActivity.class));
                return true;
            }
        });
    }
}
