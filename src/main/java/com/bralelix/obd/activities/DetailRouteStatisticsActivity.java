/*
 * Shows the recorded OBD values of one route as a list of graphs, plus the route's start and end
 * addresses. Route data lives in static GlobalData fields. When no track is cached, getDetailRoute
 * requests it over HTTP, and onHttpTaskDataComplete stores the track, points, events and PID
 * samples before calling updateInfoInTheView and printGraphic. If a track is already cached,
 * onCreate draws straight from those fields. The selection popup receives every PID key of the
 * route and calls back refreshMainList to rebuild the graphs with the same filters.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListGraphicAdapter;
import com.bralelix.obd.dialogs.DetailRouteStatisticsPopupSelectMore;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.GraphicSelectorListener;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.AllPids;
import com.bralelix.obd.models.Graphic;
import com.bralelix.obd.models.ListPids;
import com.bralelix.obd.models.PID;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteDetail;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.static_classes.LogOutUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DetailRouteStatisticsActivity extends ActionBarActivity implements GraphicSelectorListener, HttpDataTaskListener, QuestionListener {
    /**
     * Read from the "routeId" intent extra, defaulting to -1; used to build the request URL and
     * handed back to DetailRouteActivity.
     */
    private int routeId;
    /**
     * Rebuilt from scratch on every printGraphic or refreshMainList call: one Graphic per PID key
     * that passes the filters.
     */
    private ArrayList<Graphic> listGraphics;
    private ListGraphicAdapter adapter;
    /**
     * Created only in getDetailRoute, just before the request starts, and dismissed in both HTTP
     * callbacks.
     */
    private ProgressDialog pd;
    /**
     * Every PID key in the first sample, whether or not it is shown. Only printGraphic fills it,
     * so it keeps the full set after the popup triggers a refresh.
     */
    private ArrayList<String> allPidsRoute;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_route_statistics);
        ((GlobalData) getApplication()).getTracker(GlobalData.TrackerName.APP_TRACKER);

        // we get all the info to the request if we haven't download it before
        routeId = getIntent().getIntExtra("routeId", -1);
        Log.d("DetailRoute", "Showing detail route with ID: " + routeId);
        initView();

        // Only the null state of the cached track is checked; when it is set, the cached events
        // and PID samples are drawn without a new request.
        if (GlobalData.detailRouteTrack == null) {
            getDetailRoute();
        } else {
            updateInfoInTheView();
            printGraphic();
        }

    }

    private void initView() {
        // The same asset font is loaded and applied to both address labels, and again to the
        // empty-list label when graphs are drawn.
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
        TextView tv = (TextView) findViewById(R.id.statistic_historico_address_a);
        tv.setTypeface(myTypeface);

        tv = (TextView) findViewById(R.id.statistic_historico_address_b);
        tv.setTypeface(myTypeface);

        addButtonListeners();
    }

    private void addButtonListeners() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.btn_back_route);
        // Opens DetailRouteActivity with the same routeId after setting the "filterwindowmap"
        // config value to 1; this activity is not finished here.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnMain = new Intent(DetailRouteStatisticsActivity.this, DetailRouteActivity.class);
                returnMain.putExtra("routeId", routeId);
                GlobalData.databaseStorage.updateConfigParameter("filterwindowmap",1);
                DetailRouteStatisticsActivity.this.startActivity(returnMain);
            }
        });

        //Popup selection
        ImageView iv = (ImageView) findViewById(R.id.detailroute_stats_more_statistics);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup gets the full key list and this activity as its listener, so a
                // confirmed selection ends in refreshMainList.
                DetailRouteStatisticsPopupSelectMore frg = new DetailRouteStatisticsPopupSelectMore();
                frg.setListPidsString(allPidsRoute);
                frg.setListener(DetailRouteStatisticsActivity.this);
                frg.show(getSupportFragmentManager(), "Info Popup");
            }
        });
    }

    private void updateInfoInTheView() {
        TextView tv = (TextView) findViewById(R.id.statistic_historico_address_a);
		
		Log.e("ojojo","??? "+GlobalData.detailRouteTrack.getStartAddress());
		
        // An address counts as missing when it is null, empty, or the literal text "null"; a
        // placeholder string is shown in those cases.
        if (GlobalData.detailRouteTrack.getStartAddress() == null || GlobalData.detailRouteTrack.getStartAddress().length() == 0 || GlobalData.detailRouteTrack.getStartAddress().equals("null")) {
            tv.setText(getString(R.string.no_orig_found));
        } else {
            tv.setText(GlobalData.detailRouteTrack.getStartAddress());
        }
        tv = (TextView) findViewById(R.id.statistic_historico_address_b);
        if (GlobalData.detailRouteTrack.getEndAddress() == null || GlobalData.detailRouteTrack.getEndAddress().length() == 0 || GlobalData.detailRouteTrack.getEndAddress().equals("null")) {
            tv.setText(getString(R.string.no_dest_found));
        } else {
            tv.setText(GlobalData.detailRouteTrack.getEndAddress());
        }
    }

    /**
     * detailRoutePids is an ordered list of samples, each mapping PID keys to PID objects. The
     * keys of the first sample define which series exist. Each series then collects that key's
     * value from every sample in order. Example: with three samples where key K appears only in
     * samples 0 and 2, K's Graphic holds two values.
     */
    private void printGraphic() {
        listGraphics = new ArrayList<Graphic>();
        allPidsRoute = new ArrayList<String>();
        // Missing events, a missing sample list, or a null first sample all end in the same "no
        // graphics" error popup, and nothing is drawn.
        if (GlobalData.detailRouteEvents == null) {
            showErrorPopup(getString(R.string.error_no_graphics));
        } else {
            if (GlobalData.detailRoutePids == null) {
                showErrorPopup(getString(R.string.error_no_graphics));
            } else {
                // Expects the sample list to hold at least one entry, since the first sample
                // supplies the keys.
                if (GlobalData.detailRoutePids.get(0) == null) {
                    showErrorPopup(getString(R.string.error_no_graphics));
                } else {
                    ListPids initPids = GlobalData.detailRoutePids.get(0);

                    for (String key : initPids.getHashPids().keySet()) {
                        String name = AllPids.getNameOfPid(key);

                        // all pids in the route, not only the shown ones
                        allPidsRoute.add(key);

                        // A key passes this filter when the "lastobdocnnected" config value is
                        // nonzero or the PID's name is among the default allowed ones. It must
                        // then also be marked as showing in the database.
                        if (GlobalData.databaseStorage.getConfigParameter("lastobdocnnected") != 0 || GlobalData.checkIfDefaultAllowedPid(name)) {

                            // we only get the pids that we have selected
                            if (GlobalData.databaseStorage.isPidShowing(key)) {
                                Graphic g = new Graphic();
                                g.setName(AllPids.getNameOfPid(key));

                                for (int i = 0; i < GlobalData.detailRoutePids.size(); i++) {

                                    HashMap<String, PID> hash = GlobalData.detailRoutePids.get(i).getHashPids();
                                    PID pid = hash.get(key);

                                    // Samples lacking the key, or holding a null value for it, are
                                    // skipped, so series can be shorter than the sample list.
                                    if (pid != null) {
                                        String stringValuePid = pid.getValue();
                                        if (stringValuePid != null) {
                                            // Values are stored as text and must parse as a
                                            // double; non-numeric text throws
                                            // NumberFormatException.
                                            g.addValue(Double.parseDouble(stringValuePid));
                                        }
                                    }
                                }

                                listGraphics.add(g);
                            }
                        }
                    }

                    ListView listView = (ListView) findViewById(R.id.list_view_graphics);
                    adapter = new ListGraphicAdapter(this, listGraphics);

                    // when there are not graphics to show
                    TextView tv = (TextView) findViewById(R.id.empty);
                    Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
                    tv.setTypeface(myTypeface);
                    // The empty label becomes visible whenever the attached adapter has no rows.
                    listView.setEmptyView(tv);

                    // there are no data
                    if (GlobalData.detailRoutePids.size() < 2) {
                        ArrayList<Graphic> listDummy = new ArrayList<Graphic>();
                        ListGraphicAdapter adapterDummy = new ListGraphicAdapter(this, listDummy);
                        listView.setAdapter(adapterDummy);
                    } else {
                        listView.setAdapter(adapter);
                    }
                }
            }
        }

    }

    /**
     * Rebuilds listGraphics from the cached samples with the same filters and the same two-sample
     * rule as printGraphic. It leaves allPidsRoute unchanged and calls isPidShowing again, so
     * newly selected keys appear.
     */
    @Override
    public void refreshMainList() {
        listGraphics = new ArrayList<Graphic>();
        if (GlobalData.detailRouteEvents == null) {
            showErrorPopup(getString(R.string.error_no_graphics));
        } else {
            if (GlobalData.detailRoutePids.get(0) == null) {
                showErrorPopup(getString(R.string.error_no_graphics));
            } else {
                ListPids initPids = GlobalData.detailRoutePids.get(0);

                for (String key : initPids.getHashPids().keySet()) {
                    String name = AllPids.getNameOfPid(key);
                    if (GlobalData.databaseStorage.getConfigParameter("lastobdocnnected") != 0 || GlobalData.checkIfDefaultAllowedPid(name)) {

                        if (GlobalData.databaseStorage.isPidShowing(key)) {
                            Graphic g = new Graphic();
                            g.setName(AllPids.getNameOfPid(key));

                            for (int i = 0; i < GlobalData.detailRoutePids.size(); i++) {

                                HashMap<String, PID> hash = GlobalData.detailRoutePids.get(i).getHashPids();
                                PID pid = hash.get(key);
                                if (pid != null) {
                                    String stringValuePid = pid.getValue();
                                    if (stringValuePid != null) {
                                        g.addValue(Double.parseDouble(stringValuePid));
                                    }
                                }
                            }
                            listGraphics.add(g);
                        }
                    }
                }

                ListView listView = (ListView) findViewById(R.id.list_view_graphics);
                adapter = new ListGraphicAdapter(this, listGraphics);

                // when i sthere are no graphics to show
                TextView tv = (TextView) findViewById(R.id.empty);
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/Kirvy-Light.otf");
                tv.setTypeface(myTypeface);
                listView.setEmptyView(tv);

                // there are no data
                if (GlobalData.detailRoutePids.size() < 2) {
                    ArrayList<Graphic> listDummy = new ArrayList<Graphic>();
                    ListGraphicAdapter adapterDummy = new ListGraphicAdapter(this, listDummy);
                    listView.setAdapter(adapterDummy);
                } else {
                    listView.setAdapter(adapter);
                }

            }
        }
    }


    /**
     * Gets the route detail connecting to the server with a HTTP GET request.
     */
    private void getDetailRoute() {
        // The endpoint URL travels as a name-value pair in the task's first argument; the security
        // token and api_key go in the second.
        List<NameValuePair> url = new LinkedList<NameValuePair>();
        url.add(new BasicNameValuePair("url", "https://obd-service.example/api/obd_routes/" + routeId));

        String token = CTCSecurity.generateToken();
        // When no token can be generated, the failure is only logged: no dialog, no request, and
        // the screen keeps its empty address and graph views.
        if (token == null) {
            Log.d("app", "Error al crear el token de seguridad");
        } else {
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            params.add(new BasicNameValuePair("sec", token));
            params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));

            //Display popup during execution
            pd = new ProgressDialog(this);
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.loader_route));
            pd.setCanceledOnTouchOutside(false);
            pd.show();

            // HTTP Request
            HttpRouteDetail httpRouteDetail = new HttpRouteDetail(this, "get");
            httpRouteDetail.setContext(this);
            httpRouteDetail.execute(url, params);
        }
    }

    @Override
    public void onHttpTaskDataComplete(HttpTask task, String message) {
        // Results from other task types are ignored, and the dialog stays up for them.
        if (task instanceof HttpRouteDetail) {
            pd.dismiss();

            // we get the information and update the view
            Track track = ((HttpRouteDetail) task).getTrack();
            // All four route fields are replaced together, so later visits and DetailRouteActivity
            // can reuse them without another request.
            GlobalData.detailRouteTrack = track;
            GlobalData.detailRoutePoints = ((HttpRouteDetail) task).getRoute();
            GlobalData.detailRouteEvents = ((HttpRouteDetail) task).getEvents();
            GlobalData.detailRoutePids = ((HttpRouteDetail) task).getListPids();

            updateInfoInTheView();
            printGraphic();
        }
    }

    @Override
    public void onHttpTaskDataError(HttpTask task, String message) {
        pd.dismiss();
        // Only these two exact server messages, in English and Spanish, are treated as a
        // credentials failure. That failure stops services and opens the login screen; the
        // connection error popup is still requested afterwards.
        if (message != null && (message.equals("The email or the password are not correct") || message.equals("El email o la contrase\u00f1a introducida no son correctos"))) {
            // stop running services
            LogOutUser.removeServices(this);
            // go to login activity
            LogOutUser.goToLoginActivity(this);
        }

        showErrorPopup(getString(R.string.error_connectoin_internet));
    }

    private void showErrorPopup(final String msg) {

        // A fragment is not shown once the activity is finishing, for example after the logout
        // path has started another screen.
        if (!isFinishing()) {

            // We create an instance and display it
            InfoPopupFragment errorPopup = new InfoPopupFragment();
            // The popup reports back to this activity, which is passed as its listener.
            errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
            errorPopup.setPopupText(msg);
            errorPopup.setListener(this);
            errorPopup.show(getSupportFragmentManager(), "Error Popup Detail Route Stadistics");
        }
    }

    @Override
    public void questionClickAcept(QuestionFragment qf) {
        // Accepting the dialog closes this screen.
        this.finish();
    }

    @Override
    public void questionClickCancel(QuestionFragment qf) {

    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key is consumed and does nothing; every other key gets the default handling.
        return keyCode == KeyEvent.KEYCODE_MENU ? true : super.onKeyDown(keyCode, event);
    }
}
