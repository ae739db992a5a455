/*
 * Runs the sign-in screen. The user logs in or registers through two dialogs, or signs in with a
 * Facebook session, and each path ends in an HTTP POST whose reply comes back through
 * onHttpTaskDataComplete or onHttpTaskDataError. On a device that has not yet stored
 * "first_execution", a mobile-customer request goes first, and its reply re-enters through
 * continueLogin, which picks the pending path from isLoggingInFacebook and then isLogin. Each path
 * may fetch a GCM push token on a background thread before sending credentials. On success the API
 * key and login flags are saved to LocalStorage and the database config, and the activity finishes
 * into the tutorial or the main screen.
 */
package com.bralelix.obd.activities;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.obd.Constants;
import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.dialogs.CTCLoginDialog;
import com.bralelix.obd.dialogs.CTCRegisterDialog;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.LoginListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.Marca;
import com.bralelix.obd.models.Modelo;
import com.bralelix.obd.requests.HttpApiKey;
import com.bralelix.obd.requests.HttpFacebookLogin;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.LocalStorage;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Main activity, choose how to log in app.
 *
 */
public class LoginRegisterActivity extends FragmentActivity implements LoginListener,HttpDataTaskListener {
    /**
     * Passes activity lifecycle events to the Facebook SDK so that the session callback below is
     * called. Each lifecycle override forwards to the matching method on this helper.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Created once in onCreate and reused for every opening. The dialog reports back through
     * loginAceptar or loginCancelar.
     */
    private CTCLoginDialog loginDialog;
    /**
     * Created once in onCreate and reused. The dialog reports back through registerAcept.
     */
    private CTCRegisterDialog registerDialog;

    /**
     * Profile returned by the Graph "me" request. loginDriveProWithFacebook reads it, so that
     * method must only run after the request has set this field.
     */
    private GraphUser fbUser;
    /**
     * Session captured when the profile request starts. Its access token and expiration date are
     * sent to the server, and its expiration is saved after a successful reply.
     */
    private Session fbSession;

    /**
     * Credentials are held here between the dialog callback and the request that is sent later,
     * which may wait on the first-execution call or on GCM registration. The Facebook path
     * overwrites email with the profile email.
     */
    private String email;
    private String password;
    /**
     * Starts as an empty string in onCreate, so the login and Facebook paths send "" rather than
     * null to the analytics property "matricula".
     */
    private String nplate;
    /**
     * Kilometer reading as text. registerAcept sets it to an empty string when the input is blank
     * or is not a whole int.
     */
    private String kms;

    /**
     * Make, model and transport are filled only by registration. They stay null on the login
     * paths, which is why the analytics calls check them before use.
     */
    private Marca marca;
    private Modelo modelo;
    private String transporte;

    /**
     * True while a Facebook sign-in is in progress. It takes priority over isLogin when
     * continueLogin and registerInBackground choose which request to send. It also stops
     * onSessionStateChange from starting a second sign-in for the same open session.
     */
    private boolean isLoggingInFacebook;
    
    /**
     * Spinner shown while a request runs. Each flow replaces it with a new instance, and both HTTP
     * callbacks dismiss it.
     */
    private ProgressDialog pd;

    /**
     * Chooses between login (true) and register (false) on the paths that do not use Facebook.
     */
    private boolean isLogin;
    /**
     * Push token sent as notification_token. It is an empty string when Play services are
     * unavailable or GCM registration fails.
     */
    private String tokenNotification;
    /**
     * True only between onResume and onPause. The popup helpers check it, so popups appear only
     * while the activity is in the foreground.
     */
    private boolean shouldDialogAppear;

    private GoogleCloudMessaging gcm;
    private Context context;

    /**
     * Set while the mobile-customer call is pending. The next HttpApiKey reply is then treated as
     * that call's reply and not as a login result.
     */
    private boolean isFirstExecutionBoolean;
    /**
     * Records that this run performed the first-execution step. It is passed to
     * MixpanelHelper.createLoginForUser after a successful sign-in.
     */
    private boolean isFirstExecution;
    /**
     * Set in onCreate and cleared only after the logout popup has been shown, so later resumes of
     * the same instance do not show it again.
     */
    private boolean isComingFromOnCreate;

    /**
     * GCM registration id, written by the background task in registerInBackground.
     */
    private String regid;

    /**
     * Request code passed to the Play services error dialog when the problem can be resolved by
     * the user.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Only writes log entries about three scheduled alarms. It runs before super.onCreate and
    	// uses no views.
    	checkAlarms();
        isLoggingInFacebook = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_register);
        
        context = this;
        
        nplate = "";
        
        // The helper is built with the session callback and receives savedInstanceState, so a
        // session can be restored before onResume checks it.
        uiHelper = new UiLifecycleHelper(this, callback);
        uiHelper.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_register);

        // Listener setup and the typeface change look up views, so they must run after
        // setContentView.
        addListeners();

        loginDialog = new CTCLoginDialog();
        registerDialog = new CTCRegisterDialog();

        // Fonts
        changeTypeface();

        // Resets the per-instance flags. The persistent first-run marker is kept in LocalStorage
        // under "first_execution", not in these fields.
        tokenNotification = "";
        isFirstExecutionBoolean = false;
        isFirstExecution = false;

        // Asks only for the email permission. A profile without an email is rejected later in the
        // Graph callback.
        LoginButton authButton = (LoginButton) findViewById(R.id.activity_login_facebook_btn_login);
        authButton.setReadPermissions(Arrays.asList("email"));

        // Read in onResume to decide whether the logout popup should be shown once.
        isComingFromOnCreate = true;
    }

    /**
     * Each check asks for a broadcast PendingIntent with request code 0 and FLAG_NO_CREATE. That
     * call returns null when no matching intent exists, so a non-null result means an alarm with
     * that action is registered. Only log output depends on the result.
     */
    private void checkAlarms(){


        boolean geolocationAlarmOn = (PendingIntent.getBroadcast(this, 0,
                new Intent("ctc_obd_getlocation"), PendingIntent.FLAG_NO_CREATE) != null);
        if (geolocationAlarmOn)
            Log.e("myTag"," ====================> Alarm Geolocation");
        else
            Log.e("myTag"," ====================> Alarm Geolocation not active");

        boolean obdCheckerAlarmOn = (PendingIntent.getBroadcast(this, 0,
                new Intent("ctc_obd_checkobdavailable"), PendingIntent.FLAG_NO_CREATE) != null);
        if (obdCheckerAlarmOn)
            Log.e("myTag"," ====================> Alarm OBD checker");
        else
            Log.e("myTag"," ====================> Alarm OBD checker not active");

        boolean pendintTracksAlarmOn = (PendingIntent.getBroadcast(this, 0,
                new Intent("ctc_obd_pendingtracks"), PendingIntent.FLAG_NO_CREATE) != null);
        if (pendintTracksAlarmOn)
            Log.e("myTag"," ====================> Alarm Pending Tracks");
        else
            Log.e("myTag"," ====================> Alarm Peding not active");


    }

    /**
     * Both custom button layouts open their dialog. Neither dialog sends a request itself; each
     * reports back through this activity's LoginListener methods.
     */
    private void addListeners() {
        LinearLayout loginButtonLayout = (LinearLayout) findViewById(R.id.btn_login_ctc);
        loginButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCTCLoginDialog();

            }
        });
        LinearLayout registerButtonLayout = (LinearLayout) findViewById(R.id.btn_register_ctc);
        registerButtonLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCTCRegisterDialog();
            }
        });
    }

    /**
     * Loads one typeface from assets and applies it to the title and both button labels.
     */
    private void changeTypeface() {

        Typeface kirvyLight = Typeface.createFromAsset(getAssets(),
                "fonts/Kirvy-Light.otf");
        TextView topTextView = (TextView) findViewById(R.id.tv_act_main_top);
        topTextView.setTypeface(kirvyLight);

        TextView loginTextView = (TextView) findViewById(R.id.tv_logact_login);
        loginTextView.setTypeface(kirvyLight);

        TextView registerTextView = (TextView) findViewById(R.id.tv_logact_register);
        registerTextView.setTypeface(kirvyLight);
    }

    private void showCTCLoginDialog() {
        // Clearing the Facebook flag makes continueLogin and registerInBackground follow the email
        // login path.
        isLoggingInFacebook = false;
        loginDialog.setListener(this);
        loginDialog.show(getSupportFragmentManager(), "Login Dialog");
    }

    private void showCTCRegisterDialog() {
        // Clearing the Facebook flag routes the later steps to processRegister, because
        // registerAcept sets isLogin to false.
        isLoggingInFacebook = false;
        registerDialog.setListener(this);
        registerDialog.show(getSupportFragmentManager(), "Register Dialog");

    }
    
    /**
     * When shouldDialogAppear is false the message is dropped, not queued. A reply that arrives
     * while the activity is paused therefore shows nothing.
     */
    private void showInfoPopup(final String msg){
    	if(shouldDialogAppear){
    	   	InfoPopupFragment infoPopup =  new InfoPopupFragment();
    	   	infoPopup.setType(InfoPopupFragment.INFOPOPUP);
    	   	infoPopup.setPopupText(msg);
    	   	infoPopup.show(getSupportFragmentManager(),"Info Popup Login");
    	}
   }
    
    /**
     * Uses the same foreground guard as showInfoPopup, but with the error popup style.
     */
    private void showErrorPopup(final String msg){
    	if(shouldDialogAppear){
    	   	InfoPopupFragment errorPopup =  new InfoPopupFragment();
    	   	errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
    	   	errorPopup.setPopupText(msg);
    	   	errorPopup.show(getSupportFragmentManager(),"Error Popup Login");	
    	}
    }

    // # CTCLoginListener Section ---------------------------------------------

    @Override
    public void loginAceptar(String email, String password) {
        // Entry point from the login dialog. It stores the credentials for the request that runs
        // later and sets isLogin, so continueLogin and registerInBackground finish by calling
        // processLogin.
        isLogin = true;
        this.email = email;
        this.password = password;
        
        // Loading spinner
        pd = new ProgressDialog(this);
        // The spinner cannot be closed by touching outside it. Only the HTTP success or error
        // callbacks dismiss it.
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.loader_login));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        
        // A missing "first_execution" key sends the mobile-customer call first. For example, on a
        // fresh install: getApiKeyMobileLogin, then onHttpTaskDataComplete with
        // isFirstExecutionBoolean true, then continueLogin, then processLogin.
        String isFirstExecution = LocalStorage.getString("first_execution");
        if(isFirstExecution == null){
        	isFirstExecutionBoolean = true;
        	getApiKeyMobileLogin();
        }else{

            // Once the first-run marker exists, a push token is requested when Play services are
            // available. registerInBackground then calls processLogin itself from onPostExecute.
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                regid = getRegistrationId();
                regid = null;
                if (regid == null) {
                    registerInBackground();
                } else {
                    Log.d("test", "Get old token...");
                    tokenNotification = regid;
                    processLogin();
                }
            } else {
                // Without Play services, login continues right away with an empty push token.
                tokenNotification = "";
                processLogin();
            }


        }
    }

    /**
     * Builds the session POST. The first list holds only the target URL and the second holds the
     * form fields, and both go to HttpApiKey. The reply arrives in onHttpTaskDataComplete or
     * onHttpTaskDataError.
     */
    private void processLogin() {
        // A null security token ends the flow with only a log entry. No request is sent, so
        // neither HTTP callback will run.
        String token = CTCSecurity.generateToken();
        if (token == null)
            Log.d("app", "Error al crear el token de seguridad");
        else {
            List<NameValuePair> url = new LinkedList<NameValuePair>();
            url.add(new BasicNameValuePair("url", "https://service.example/api/session"));

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            if (tokenNotification.equals(""))
                tokenNotification = "";
            params.add(new BasicNameValuePair("notification_token",
                    tokenNotification));
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = tManager.getDeviceId();
            // The uuid field carries Settings.Secure.ANDROID_ID.
            uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            params.add(new BasicNameValuePair("os", "Android"));
            params.add(new BasicNameValuePair("uuid", uuid));

            // Email and password are stored before the request is sent, so they remain in
            // LocalStorage even if the server rejects them. Constants.email is set at the same
            // time.
            LocalStorage.setString("email", email);
            Constants.email = email;
            LocalStorage.setString("password", password);

            HttpApiKey http = new HttpApiKey(this, "customer", "post");

            http.setContext(this);
            http.execute(url, params);
        }
    }

    @Override
    public void registerAcept(String email, String password, String nplate, String kms, Marca marca, Modelo modelo, String transporte) {
        // Entry point from the register dialog. isLogin false sends the deferred steps to
        // processRegister.
        isLogin = false;
        this.email = email;
        this.password = password;
        this.nplate = nplate;
        this.kms = kms;
        this.marca = marca;
        this.modelo = modelo;
        this.transporte = transporte;
        
        // A plate made only of whitespace is stored as an empty string.
        if(nplate.trim().isEmpty()){
        	this.nplate = "";
        }
        
        if(kms.trim().isEmpty()){
        	this.kms = "";
        }
        
        // The parse is done on the raw parameter, not the trimmed value. "120" is kept. " 120 ",
        // "12,500" and "99999999999" (above the int range) all throw and become "". An empty
        // string also fails to parse and stays "".
        try{
        	Integer.parseInt(kms);
        }catch(NumberFormatException e){
        	this.kms = "";
        }
        
        // Loading spinner
        pd = new ProgressDialog(this);
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.loader_register));
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        
        // Uses the same first-execution branch as loginAceptar, but every branch finishes in
        // processRegister.
        String isFirstExecution = LocalStorage.getString("first_execution");
        if(isFirstExecution == null){
        	isFirstExecutionBoolean = true;
        	getApiKeyMobileLogin();
        }else{
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(this);
                regid = getRegistrationId();
                regid = null;
                if (regid == null) {
                    registerInBackground();
                } else {
                    Log.d("test", "Get old token reg...");
                    tokenNotification = regid;
                    processRegister();
                }
            } else {
                tokenNotification = "";
                processRegister();
            }

        }
        
        
    }

    /**
     * Builds the same request as processLogin plus the car data, posted through HttpApiKey. Its
     * reply is handled by the same HttpApiKey branch as a login reply.
     */
    private void processRegister() {
        String token = CTCSecurity.generateToken();
        if (token == null)
            Log.d("app", "Error al crear el token de seguridad");
        else {
            // Removes all whitespace from the plate before it is sent and stored, so "1234 ABC"
            // becomes "1234ABC".
            nplate = nplate.replaceAll("\\s", "");

            List<NameValuePair> url = new LinkedList<NameValuePair>();
            url.add(new BasicNameValuePair("url", "https://service.example/api/customers"));

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("email", email));
            params.add(new BasicNameValuePair("password", password));
            params.add(new BasicNameValuePair("license_plate", nplate));
            // getId is called on marca and modelo without a null check, so registering requires
            // both to be set by the dialog.
            params.add(new BasicNameValuePair("car_make_id", marca.getId()));
            params.add(new BasicNameValuePair("car_model_id", modelo.getId()));
            // registerAcept turns bad input into "" rather than null, so an empty
            // current_kilometers field is still sent.
            if (kms != null)
                params.add(new BasicNameValuePair("current_kilometers", kms));
            if (tokenNotification.equals(""))
                tokenNotification = "";
            params.add(new BasicNameValuePair("notification_token",
                    tokenNotification));
            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = tManager.getDeviceId();
            uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            params.add(new BasicNameValuePair("os", "Android"));
            params.add(new BasicNameValuePair("uuid", uuid));

            // The plate is kept under "mat" until a successful HttpApiKey reply sets that key back
            // to null.
            LocalStorage.setString("mat", nplate);
            LocalStorage.setString("email", email);
            Constants.email = email;
            LocalStorage.setString("password", password);

            HttpApiKey http = new HttpApiKey(this, "customer", "post");
            http.setContext(this);
            http.execute(url, params);
            
        }
    }

    @Override
    public void loginCancelar(String msg) {
    	// A null message closes the dialog silently. Any other message is shown as an error popup.
    	if(msg != null)
    		showErrorPopup(msg);
    }
    
    /**
     * The first-execution request sends only the security token, the OS and ANDROID_ID. It also
     * uses HttpApiKey, so onHttpTaskDataComplete can tell its reply apart from a login reply only
     * through isFirstExecutionBoolean.
     */
    private void getApiKeyMobileLogin() {
        String token = CTCSecurity.generateToken();
        if (token == null)
            Log.d("app", "Error al crear el token de seguridad");
        else {
            List<NameValuePair> url = new LinkedList<NameValuePair>();
            url.add(new BasicNameValuePair("url", "https://service.example/api/mobile_customers"));

            TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String uuid = tManager.getDeviceId();
            uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("os", "Android"));
            params.add(new BasicNameValuePair("uuid", uuid));

            HttpApiKey http = new HttpApiKey(this, "mobile_customer", "post");
            http.setContext(this);
            http.execute(url, params);
        }
    }

    // # FACEBOOK Section ---------------------------------------------

    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            // Every Facebook session change goes to onSessionStateChange. onResume also calls that
            // method directly.
            onSessionStateChange(session, state, exception);
        }
    };

    private void onSessionStateChange(final Session session, SessionState state, Exception exception) {
        // An open session starts the sign-in only once. The flag is set before the asynchronous
        // Graph request, so repeated callbacks, including the one from onResume, do not start it
        // twice.
        if (state.isOpened() && !isLoggingInFacebook) {
            isLoggingInFacebook = true;
            Log.d("app", "Logged in Facebook...");
            Log.d("Facebook", "Date: " + session.getExpirationDate());
            // Request user data and show the results
            if (LocalStorage.getBoolean("isUserLoggedFb") != true) {
                fbSession = session;
                Request.newMeRequest(session, new Request.GraphUserCallback() {

                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        Log.d("response", response.toString());
                        if (user != null) {
                            // When the profile has no email, the session is closed and its token
                            // cleared, and no request is sent. The user has to sign in again.
                            if (user.getProperty("email") == null) {
                                if (fbSession != null && !fbSession.isClosed())
                                    fbSession.closeAndClearTokenInformation();
                                return;
                            }
                            fbUser = user;
                            String isFirstExecution = LocalStorage.getString("first_execution");
                            pd = new ProgressDialog(LoginRegisterActivity.this);
                            pd.setIndeterminate(true);
                            pd.setMessage(getString(R.string.loader_login));
                            pd.setCanceledOnTouchOutside(false);
                            pd.show();

                            isLoggingInFacebook = true;

                            // On first execution the mobile-customer call runs first. With
                            // isLoggingInFacebook set, continueLogin then continues with
                            // loginDriveProWithFacebook.
                            if(isFirstExecution == null){
                                isFirstExecutionBoolean = true;
                                getApiKeyMobileLogin();

                            }else{

                                if (checkPlayServices()) {
                                    gcm = GoogleCloudMessaging.getInstance(LoginRegisterActivity.this);
                                    regid = getRegistrationId();
                                    regid = null;
                                    if (regid == null) {
                                        registerInBackground();
                                    } else {
                                        Log.d("test", "Get old token reg...");
                                        tokenNotification = regid;
                                        loginDriveProWithFacebook();
                                    }
                                } else {
                                    tokenNotification = "";
                                    loginDriveProWithFacebook();
                                }
                            }

                        }
                    }
                }).executeAsync();
            }
        } else if (state.isClosed()) {
            // A closed session clears the flag, so a later open state can start a new sign-in.
            Log.d("app", "Logged out...");
            isLoggingInFacebook = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the Facebook login activity's result to the active session so the session can
        // finish opening and call the status callback.
        Session.getActiveSession().onActivityResult(this, requestCode,
                resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // For scenarios where the main activity is launched and user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();
        // Popups are allowed from here until onPause.
        shouldDialogAppear = true;
        
        // Add Application Logout message if it has been logged out
         if(isComingFromOnCreate)
         {
         	Intent intent = getIntent();
     	   	// The popup is shown only when the launching intent carries did_application_logout as
     	   	// the string "true".
     	   	if (intent.hasExtra("did_application_logout") && 
     			intent.getStringExtra("did_application_logout").equals("true")){
     	   			isComingFromOnCreate = false;
     	   			showInfoPopup(getString(R.string.app_logout));
     	   	}
         }
    }

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        
        shouldDialogAppear = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Resumes the flow that the first-execution call interrupted. The flags are checked in this
     * order: Facebook, then login, then register. Each branch gets a push token the same way the
     * entry points do.
     */
    private void continueLogin(){
        if (isLoggingInFacebook) {
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(LoginRegisterActivity.this);
                regid = getRegistrationId();
                regid = null;
                if(regid == null){
                    registerInBackground();
                }else{
                    Log.d("test","Get old token...");
                    tokenNotification = regid;
                    loginDriveProWithFacebook();
                }
            } else {
                tokenNotification = "";
                loginDriveProWithFacebook();
            }
        }else if(isLogin){
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(LoginRegisterActivity.this);
                regid = getRegistrationId();
                regid = null;
                if(regid == null){

                    registerInBackground();
                }else{
                    Log.d("test","Get old token...");
                    tokenNotification = regid;
                    processLogin();
                }
            }else{
                tokenNotification = "";
                processLogin();
            }

        }else{
            if (checkPlayServices()) {
                gcm = GoogleCloudMessaging.getInstance(LoginRegisterActivity.this);
                regid = getRegistrationId();
                regid = null;

                if(regid == null){
                	registerInBackground();
                }else{
                	Log.d("test","Get old token reg...");
                	tokenNotification = regid;
                	processRegister();
                }
            }else{
                tokenNotification = "";
                processRegister();
            }

        }
    }
    
    

    // # HttpTaskListener Section ---------------------------------------------

    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {
    	try {
            // Every successful reply records the running versionName. A failed lookup is ignored
            // and does not stop reply handling.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            LocalStorage.setString("last_app_version_used", version);
    	} catch (Exception e) {
    		
    	}
        // An HttpApiKey reply is either the first-execution reply or a login or register reply.
        // isFirstExecutionBoolean tells them apart.
        if (task instanceof HttpApiKey) {


            //PROCESAR DATA DEL LOGIN
            if(isFirstExecutionBoolean){
            	isFirstExecution = true;
                if(isLoggingInFacebook){
                	isFirstExecutionBoolean = false;
                	LocalStorage.setString("first_execution", "true");
                    continueLogin();
                }else{
                    continueLogin();
                	isFirstExecutionBoolean = false;
                    LocalStorage.setString("first_execution", "true");
                    

                }
            	
            }else{
            	// Handles a login or register reply. The returned API key is saved both in
            	// LocalStorage and in the database config, and the user is marked as logged in
            	// without Facebook.
            	isLoggingInFacebook = false;
                LocalStorage.setString("api_key_login",
                        ((HttpApiKey) task).getApiKey());

                GlobalData.databaseStorage.updateConfigParameter("api_key",
                        ((HttpApiKey) task).getApiKey());
                LocalStorage.setBoolean("isUserLogged", true);
                LocalStorage.setBoolean("isUserLoggedFb", false);
                GlobalData.databaseStorage.updateConfigParameter(
                        "isuserlogged", 1);
                
                String confirmed_at = ((HttpApiKey) task).getConfirmedAt();
                String created_at = ((HttpApiKey) task).getCreatedAt();
                
                Log.e("confirmed","confirmed "+confirmed_at);
                
                // A confirmed_at equal to the literal string "null" marks the account as
                // unverified. The creation time is kept and GlobalData.showVerifyMsg is set. Any
                // other value marks the account as verified.
                if (confirmed_at.equals("null")) {
                	Log.e("confirmed","confirmed "+confirmed_at);
                	LocalStorage.setBoolean("is_user_verify", false);
                	LocalStorage.setString("created_at", created_at);
                	GlobalData.showVerifyMsg = true;
                } else {
                	Log.e("confirmed","user confirmed");
                	LocalStorage.setBoolean("is_user_verify", true);
                	GlobalData.showVerifyMsg = false;
                }
                
                // Clears the plate stored by processRegister.
                LocalStorage.setString("mat", null);
                

                Log.d("Login", "PD removed");
                if(pd != null)
                	pd.dismiss();
                
                // The agreement flags are written only after a registration, never after a login.
                if (!isLogin) {
                	// Only if it is Register
                	LocalStorage.setBoolean("has_agreed_conditions", true);
                	LocalStorage.setBoolean("has_agreed_037_conditions", true);
                }
                
                // On a login, nplate is "" and the car fields are null, so only email, the
                // first-run flag and "sin_obd" reach analytics.
                MixpanelHelper.registerNewuser(this, email);
                MixpanelHelper.createLoginForUser(this, isFirstExecution);
                MixpanelHelper.addPropertyToUser(this, "matricula", nplate);
                MixpanelHelper.addPropertyToUser(this, "sin_obd", "true");
                if (marca != null)
                    MixpanelHelper.addPropertyToUser(this, "marca_coche", marca.getName());
                if (modelo != null)
                    MixpanelHelper.addPropertyToUser(this, "modelo_coche", modelo.getName());
                if (transporte != null)
                    MixpanelHelper.addPropertyToUser(this, "transporte_habitual", transporte);

                // The tutorial opens unless "show_tutorial" is true. Both branches call finish,
                // which closes this screen.
                if (LocalStorage.getBoolean("show_tutorial") != true) {
                	
                    Intent intent = new Intent(this, TutorialActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                	Intent intent = new Intent(this, PrincipalActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
            
        } else if (task instanceof HttpFacebookLogin) {
            //PROCESAR DATA DEL LOGIN

            isLoggingInFacebook = false;
            // Handles the Facebook reply. It uses the same key storage as the other paths but also
            // sets isUserLoggedFb. The session expiration is saved in seconds, cut down from
            // milliseconds: 90,500 ms becomes 90.
            LocalStorage.setString("api_key_login",
                    ((HttpFacebookLogin) task).getApiKey());

            GlobalData.databaseStorage.updateConfigParameter("api_key",
                    ((HttpFacebookLogin) task).getApiKey());

            LocalStorage.setBoolean("isUserLogged", true);
            GlobalData.databaseStorage.updateConfigParameter("isuserlogged", 1);
            LocalStorage.setBoolean("isUserLoggedFb", true);
            LocalStorage.setLong("FbExpireDate", fbSession.getExpirationDate()
                    .getTime() / 1000);

            // email here is the Facebook email assigned in loginDriveProWithFacebook.
            MixpanelHelper.registerNewuser(this, email);
            MixpanelHelper.createLoginForUser(this, isFirstExecution);
            MixpanelHelper.addPropertyToUser(this, "sin_obd", "true");
            
            // Same verification rule as the HttpApiKey branch: the string "null" means unverified.
            String confirmed_at = ((HttpFacebookLogin) task).getConfirmedAt();
            String created_at = ((HttpFacebookLogin) task).getCreatedAt();
            
            Log.e("confirmed","confirmed "+confirmed_at);
            
            if (confirmed_at.equals("null")) {
            	Log.e("confirmed","confirmed "+confirmed_at);
            	LocalStorage.setBoolean("is_user_verify", false);
            	LocalStorage.setString("created_at", created_at);
            	GlobalData.showVerifyMsg = true;
            } else {
            	Log.e("confirmed","user confirmed");
            	LocalStorage.setBoolean("is_user_verify", true);
            	GlobalData.showVerifyMsg = false;
            }
            
            if(pd != null)
            	pd.dismiss();

            if (LocalStorage.getBoolean("show_tutorial") != true) {
                Intent intent = new Intent(this, TutorialActivity.class);
                startActivity(intent);
                finish();
            } else {
            	Intent intent = new Intent(this, PrincipalActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        if (task instanceof HttpApiKey) {

            // On an HttpApiKey error, a server message is shown in the info popup. A null message
            // falls back to the generic server error.
            if(pd != null)
            	pd.dismiss();
            
            if(message != null)
            	showInfoPopup(message);
            else
            	showErrorPopup(getString(R.string.error_pet_servidor));
            
        } else if (task instanceof HttpFacebookLogin) {
        	if(pd != null)
        		pd.dismiss();
            
        	// For Facebook errors, only "invalid_oauth" and "invalid_user" (any letter case)
        	// produce a popup. Any other non-null message just dismisses the spinner.
        	if(message != null){
                if(message.equalsIgnoreCase("invalid_oauth"))
                	showInfoPopup(getString(R.string.error_fb_oauth));
                else if(message.equalsIgnoreCase("invalid_user")){
                	showInfoPopup(getString(R.string.error_fb_user));
                }
        	}else
        		showErrorPopup(getString(R.string.error_pet_servidor));
        }
    }

    // # Others -----------------------------------------------------------

    private void loginDriveProWithFacebook() {
        // Needs both fbUser and fbSession from the Graph callback. It posts the profile fields,
        // the access token and the expiration in seconds through HttpFacebookLogin.
        String token = CTCSecurity.generateToken();
        if (token == null)
            Log.d("app", "Error al crear el token de seguridad");
        else {
            // A profile without an email sends nothing.
            if (fbUser.getProperty("email") == null)
                return;

            List<NameValuePair> url = new LinkedList<NameValuePair>();
            url.add(new BasicNameValuePair("url", "https://service.example/api/customers/auth"));

            String uuid = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("os", "Android"));
            params.add(new BasicNameValuePair("uuid", uuid));
            params.add(new BasicNameValuePair("email", fbUser.getProperty(
                    "email").toString()));
            params.add(new BasicNameValuePair("uid", fbUser.getProperty(
                    "id").toString()));
            params.add(new BasicNameValuePair("name", fbUser.getProperty(
                    "first_name").toString()));
            params.add(new BasicNameValuePair("lastname", fbUser.getProperty(
                    "last_name").toString()));
            params.add(new BasicNameValuePair("gender", fbUser.getProperty(
                    "gender").toString()));
            params.add(new BasicNameValuePair("token", fbSession
                    .getAccessToken()));
            // expires_at is epoch seconds as text, made by dividing the session's millisecond time
            // by 1000.
            params.add(new BasicNameValuePair("expires_at", fbSession
                    .getExpirationDate().getTime() / 1000 + ""));
            params.add(new BasicNameValuePair("expires", "true"));
            params.add(new BasicNameValuePair("provider", "facebook"));
            params.add(new BasicNameValuePair("secret", ""));

            // email is replaced with the Facebook email so that the success handler's analytics
            // calls receive it.
            email = fbUser.getProperty("email").toString();
            if (tokenNotification.equals(""))
                tokenNotification = "";
            params.add(new BasicNameValuePair("notification_token",
                    tokenNotification));

            HttpFacebookLogin http = new HttpFacebookLogin(this, "customer",
                    "post");
            http.setContext(this);
            http.execute(url, params);
        }
    }


    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Consumes the menu key so no options menu opens. Every other key goes to default
    	// handling.
    	if(keyCode == KeyEvent.KEYCODE_MENU){
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    // GCM - GOOGLE CLOUD MESSAGING -----------------------------------------------------------------------------



    private boolean checkPlayServices() {
        // Returns true only on SUCCESS. A recoverable error shows the Play services dialog but
        // still returns false, so the current flow continues at once without a push token.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is null, the app needs to register.
     *
     * @return registration ID, or null if there is no existing
     *         registration ID.
     */
    private String getRegistrationId() {
        // Returns the value stored under "reg_id", which is null when that key has never been
        // written.
        String registrationId = LocalStorage.getString("reg_id");
        if (registrationId == null) {
            return null;
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers asynchronously and then
     * continues with the pending login or register request.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // doInBackground runs off the main thread and writes regid and tokenNotification.
                // onPostExecute runs on the main thread after it completes, so the request it
                // sends sees the new token.
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // A blocking network call, which is why it runs inside the AsyncTask.
                    regid = gcm.register("YOUR_GCM_SENDER_ID");
                    msg = "Device registered, registration ID=" + regid;
                    Log.d("notification_token", msg);
                    tokenNotification = regid;
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // On an IOException the token is left empty and the flow still continues in
                    // onPostExecute.
                    tokenNotification = "";
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
            	GlobalData.printConsole("RESULT " + msg);
            	
            	// Uses the same priority as continueLogin: Facebook first, then login, then
            	// register.
            	if(isLoggingInFacebook)
            		loginDriveProWithFacebook();
            	else if(isLogin)
            		processLogin();
            	else
            		processRegister();
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID in local storage.
     *
     */
    private void storeRegistrationId() {
        // Saves regid under the same key that getRegistrationId reads.
        LocalStorage.setString("reg_id", regid);
    }

}
