/*
 * Shows a full-screen menu screen whose buttons each open another activity, some of them with
 * fixed sample extras. addListeners wires the buttons once the layout is set, and every click
 * handler only builds an Intent and starts it. The activity also implements HttpDataTaskListener:
 * sendRegistroMovil posts a device registration through HttpApiKey, and onHttpTaskDataComplete
 * stores the key that task returns in LocalStorage. The menu key is swallowed so no options menu
 * opens.
 */
package com.bralelix.obd.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.bralelix.obd.R;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.requests.HttpApiKey;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.LocalStorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Pantalla principal de la aplicación
 */
public class MainActivity extends FragmentActivity implements HttpDataTaskListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing the fullscreen flag as both value and mask changes only that bit of the window
        // flags and leaves the others as they are.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Must come after setContentView: addListeners looks the buttons up with findViewById,
        // which returns null before the layout is inflated, and the setOnClickListener calls would
        // then throw.
        addListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void addListeners() {

        // Each button gets its own anonymous listener that delegates to one navigation method, so
        // changing a destination means editing only that method.
        Button aparcadoButton = (Button) findViewById(R.id.btn_aparcado);
        aparcadoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irAparcadoActivity();
            }
        });

        Button loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irLoginActivity();
            }
        });

        Button accidenteButton = (Button) findViewById(R.id.btn_accidente);
        accidenteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irAccidenteActivity();
            }
        });

        Button errorObdButton = (Button) findViewById(R.id.btn_errorobd);
        errorObdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irErrorObdActivity();
            }
        });

        Button principalButton = (Button) findViewById(R.id.btn_principal);
        principalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irPrincipalActivity();
            }
        });

        Button bluetoothTestButton = (Button) findViewById(R.id.btn_bluetooth);
        bluetoothTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irBluetoothTest();
            }
        });

        Button listRoutesButton = (Button) findViewById(R.id.btn_route_lists);
        listRoutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                irListRoutes();
            }
        });
    }

    /**
     * Envía el registro del móvil al servidor para asignar una API KEY y poder identificarse
     */
    private void sendRegistroMovil() {

        // A null token aborts the registration: nothing is sent and only a debug line is logged.
        String token = CTCSecurity.generateToken();
        if (token == null) {
            Log.d("app", "Error al crear el token de seguridad");
        } else {

            // The target URL travels as its own name/value list under the key url, while the form
            // fields go in a second list; both are handed to HttpApiKey together.
            List<NameValuePair> postUrl = new LinkedList<>();
            postUrl.add(new BasicNameValuePair("url", "https://service.example/api/mobile_customers"));

            // Pide el UUID del terminal
            TelephonyManager tManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // getDeviceId needs the phone-state permission and can return null on devices without
            // telephony, in which case uuid holds null.
            String uuid = tManager.getDeviceId();

            List<NameValuePair> postParams = new LinkedList<>();
            postParams.add(new BasicNameValuePair("sec", token));
            postParams.add(new BasicNameValuePair("os", "Android"));
            postParams.add(new BasicNameValuePair("uuid", uuid));

            // The activity, which implements HttpDataTaskListener, is passed as the first
            // argument; HttpApiKey results are handled in onHttpTaskDataComplete below.
            new HttpApiKey(this, "mobile_customer", "post").execute(postUrl, postParams);
        }
    }

    /**
     * Usa la api key para poder loguearse como cliente movil
     */
    private void getApiKeyMobileLogin() {

        LocalStorage.getString("mobile_customers");
        sendRegistroMovil();
    }

    @Override
    public void onHttpTaskDataComplete(HttpTask task, String response) {

        // Only HttpApiKey results are handled: the response string is ignored, and the key is read
        // from the task itself and saved under api_key_login.
        if (task instanceof HttpApiKey) {
            HttpApiKey taskApiKey = (HttpApiKey) task;
            LocalStorage.setString("api_key_login", taskApiKey.getApiKey());
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String error) {
    }

    /**
     * Navega a la actividad de donde está aparcado
     */
    private void irAparcadoActivity() {

        Intent intent = new Intent(this, DondeAparcadoActivity.class);
        startActivity(intent);
    }

    /**
     * Navega a la actividad de login
     */
    private void irLoginActivity() {

        Intent intent = new Intent(this, LoginRegisterActivity.class);
        startActivity(intent);
    }

    /**
     * Navega a la actividad de aviso de accidente con valores de ejemplo
     */
    private void irAccidenteActivity() {

        Intent intent = new Intent(this, AvisoAccidenteActivity.class);
        // Latitude and longitude are fixed sample doubles, so the accident screen always opens
        // with the same point from here.
        intent.putExtra("latitude", 40.3898406);
        intent.putExtra("longitude", -3.6950017);

        startActivity(intent);
    }

    /**
     * Navega a la actividad de aviso de error OBD con valores de ejemplo
     */
    private void irErrorObdActivity() {

        Intent intent = new Intent(this, AvisoObdErrorActivity.class);

        // Fault codes travel as a String ArrayList under the extra fault; the receiving activity
        // has to read them with getStringArrayListExtra and the same key.
        ArrayList<String> list = new ArrayList<>();
        list.add("P0075");
        list.add("U0001");
        list.add("U313");
        intent.putStringArrayListExtra("fault", list);

        startActivity(intent);
    }

    /**
     * Inicia la actividad principal
     */
    private void irPrincipalActivity() {

        Intent intent = new Intent(this, PrincipalActivity.class);
        startActivity(intent);
    }

    private void irBluetoothTest() {

        Intent intent = new Intent(this, BluetoothTest.class);
        startActivity(intent);
    }

    private void irListRoutes() {

        Intent intent = new Intent(this, ListRoutesActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the menu key so no options menu appears; every other key falls
        // through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;

        return super.onKeyDown(keyCode, event);
    }
}
