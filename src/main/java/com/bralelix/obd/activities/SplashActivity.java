/*
 * Shows the splash layout for two seconds, then picks the next screen and finishes itself.
 * onCreate schedules the delayed routing, prepares the cipher, configures LocalStorage with the
 * application context and, when a network is active, starts the SendDatabaseRoutes service. The
 * delayed step applies one-time setup flags and then routes by show_tutorial, the isuserlogged
 * database parameter and, for Fb logins, a stored expiry time.
 */
package com.bralelix.obd.activities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.services.SendDatabaseRoutes;
import com.bralelix.obd.storage.LocalStorage;

public class SplashActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Mostramos y despues el siguiente activity
        final Runnable waiter = new Runnable() {
            public void run() {
                doAfterWaitInSplash();
            }
        };
        // Handler() binds to this thread's looper, so the runnable runs on the UI thread only
        // after onCreate returns; LocalStorage.config below is therefore already done when
        // doAfterWaitInSplash reads storage.
        new Handler().postDelayed(waiter, 2000);

        CTCSecurity.generateCipher();

        // Inicializamos LocalStorage para que coja el contexto del activity.
        LocalStorage.config(getApplicationContext());

        checkToSendData();
   }

    /**
     * Ejecutaremos esto cuando se haya cargado el splash durante los 2 segundos..
     */
    private void doAfterWaitInSplash() {
        // When has_agreed_037_conditions is not set, has_agreed_conditions is reset to false
        // before routing.
        if(!LocalStorage.getBoolean("has_agreed_037_conditions")){
            LocalStorage.setBoolean("has_agreed_conditions",false);
        }
        checkIfInitialitationOfVersion();
        // With show_tutorial false the user goes straight to LoginRegisterActivity; every branch
        // calls finish so the splash leaves the back stack.
        if(!LocalStorage.getBoolean("show_tutorial")){
            startActivity(new Intent(this, LoginRegisterActivity.class));
            finish();
        } else {

            boolean userLogged = GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged");
            Log.d("fb", "Splash");
            if (userLogged) {
                Log.d("fb", "userLogedFb " + LocalStorage.getBoolean("isUserLoggedFb"));
                if (LocalStorage.getBoolean("isUserLoggedFb")) {
                    long now = System.currentTimeMillis() / 1000;
                    long expire = LocalStorage.getLong("FbExpireDate");
                    Log.d("expireFB", "expire " + expire);
                    Log.d("expireFB", "now " + now);
                    // Times are in seconds. The session is kept only if an expiry is stored and
                    // more than three days (3 × 86400 s) remain: with expire 1,000,000 the cutoff
                    // is 740,800, so now 740,000 opens PrincipalActivity while 740,800 or later,
                    // or expire 0, logs out.
                    if (expire != 0 && now < (expire - 86400 * 3)) {
                        startActivity(new Intent(this, PrincipalActivity.class));
                        finish();
                    } else {
                        // Logging out clears the flags in both LocalStorage and the database
                        // config, including api_key, before opening LoginRegisterActivity.
                        LocalStorage.setBoolean("isUserLogged", false);
                        LocalStorage.setBoolean("isUserLoggedFb", false);
                        LocalStorage.setLong("FbExpireDate", 0);
                        GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 0);
                        GlobalData.databaseStorage.updateConfigParameter("api_key", "");
                        startActivity(new Intent(this, LoginRegisterActivity.class));
                        finish();
                    }
                } else {
                    startActivity(new Intent(this, PrincipalActivity.class));
                    finish();
                }
            } else {
                startActivity(new Intent(this, LoginRegisterActivity.class));
                finish();
            }
        }
    }

    private void checkIfInitialitationOfVersion(){

        // Each block is guarded by its own flag, set only after its work, so it runs once until
        // local storage is cleared.
        if(!LocalStorage.getBoolean("has_init_with_0313")){

            Log.e("init", "Init version 0.3.13");

            // Cosas iniciadas por defecto:
            LocalStorage.setBoolean("radar_fixed", true);

            LocalStorage.setBoolean("has_init_with_0313", true);

        }
        if(!LocalStorage.getBoolean("has_init_with_0314")){
            // This runs before doAfterWaitInSplash reads isuserlogged, so when show_tutorial is
            // set this launch routes to LoginRegisterActivity.
            GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 0);

            MixpanelHelper.registerNewuser(this,"placeholderuser@mail.example");


            LocalStorage.setBoolean("has_init_with_0314", true);
        }
    }

    private void checkToSendData(){
        if(isOnline()){
            Intent intent = new Intent(this, SendDatabaseRoutes.class);
            startService(intent);

        }
    }

    /**
     * Empty override: the back key does nothing while the splash is shown.
     */
    @Override
    public void onBackPressed() {
    }


    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; a connection still being
        // set up also counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
