/*
 * Lists routes fetched page by page from the server and opens a detail screen for the tapped
 * route. onCreate requests page 1, and the HTTP task calls back into onHttpTaskDataComplete. That
 * method builds the list from a first page and appends later pages, while a footer row asks for
 * the next page through getMoreRoutes. Each request shows a progress dialog that the callbacks
 * dismiss. Error popups are gated by shouldShowDialog, which follows onResume and onPause.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListRouteAdapter;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.Pagination;
import com.bralelix.obd.models.Track;
import com.bralelix.obd.requests.HttpRouteLists;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.static_classes.LogOutUser;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ListRoutesActivity extends ActionBarActivity implements HttpDataTaskListener, QuestionListener {

	private Context context;
	private ArrayList<Track> listTracks;
	private ListRouteAdapter adapter;
	private Pagination pag = null;
	/**
	 * Cleared after the first footer tap when the lastobdocnnected setting is 0, and never set
	 * back, so that setting allows only one extra page per activity instance.
	 */
	private boolean getMoreRoutes = true;
	private ProgressDialog pd;
	/**
	 * True only between onResume and onPause, because showing a dialog fragment after the state is
	 * saved throws IllegalStateException.
	 */
	private boolean shouldShowDialog;
	/**
	 * Decides whether accepting the error popup finishes the activity: it is true after a network
	 * error and false for the more-routes message.
	 */
	private boolean closeActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_routes);
		((GlobalData) getApplication()).getTracker(GlobalData.TrackerName.APP_TRACKER);

		context = this;

		getListRoutesFromServer("1");
		getMoreRoutes = true;
	}

	@Override
	protected void onStart() {
		super.onStart();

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
		shouldShowDialog = true;
		// The flag is checked on every resume, not only at creation, so the screen redirects to
		// login whenever the stored flag is false on returning to the foreground.
		if(!GlobalData.databaseStorage.getBooleanConfigParameter("isuserlogged")){
			LogOutUser.removeServices(this);
			LogOutUser.goToLoginActivity(this);
		}
	}

	@Override
	protected void onPause() {
		shouldShowDialog = false;
		super.onPause();
	}

	/**
	 * page is sent as the page parameter. The progress dialog is created before the task starts,
	 * and the task's callbacks dismiss it.
	 */
	private void getListRoutesFromServer(String page){
		List<NameValuePair> url = new LinkedList<NameValuePair>();
		url.add(new BasicNameValuePair("url","https://service.example/api/obd_routes"));

		String token = CTCSecurity.generateToken();
		// Without a token no dialog is shown and no request is made, so no callback arrives and
		// the list is never built.
		if(token==null){
			Log.d("app", "Error al crear el token de seguridad");
		}else{
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("sec",token));
			params.add(new BasicNameValuePair("api_key",GlobalData.databaseStorage.getStringConfigParameter("api_key")));
			params.add(new BasicNameValuePair("page", page));
			// This setting decides whether obd_link is sent as a repeated array field with four
			// values or as the single value 1.
			if(GlobalData.databaseStorage.getBooleanConfigParameter("showautodetected")){
				params.add(new BasicNameValuePair("obd_link[]", "0"));
				params.add(new BasicNameValuePair("obd_link[]", "1"));
				params.add(new BasicNameValuePair("obd_link[]", "3"));
				params.add(new BasicNameValuePair("obd_link[]", "6"));
			}else{
				params.add(new BasicNameValuePair("obd_link", "1"));
			}

			pd = new ProgressDialog(this);
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.loader_listroute));
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			HttpRouteLists httpRouteLists = new HttpRouteLists(this, "get");
			httpRouteLists.setContext(this);
			httpRouteLists.execute(url,params);
		}
	}

	@Override
	public void onHttpTaskDataComplete(HttpTask task, String message) {
		if(task instanceof HttpRouteLists){
			ArrayList<Track> moreTrackList = ((HttpRouteLists) task).getTracks();
			pag = ((HttpRouteLists) task).getPagination();

			// total stays 0 when the total is missing, not numeric or the pagination is null,
			// which sends the result down the first-page branch.
			int total = 0;
			try{
				total = Integer.parseInt(pag.getTotal());
			}catch(Exception e){
			}
			// A result counts as a first page when the total is at most 10 or its next page is 2.
			// For example, with total 25, page 1 (next "2") builds the list, page 2 (next "3") is
			// appended, and page 3 (next null) is appended too. Appending needs listTracks and
			// adapter already set by a first page.
			if(total<=10 || (pag.getNext()!=null&&pag.getNext().equals("2"))){
				initListview(moreTrackList);
			}else{
				for(Track t: moreTrackList){
					listTracks.add(t);
				}
				adapter.notifyDataSetChanged();
				if(pd!=null){
					pd.dismiss();
				}
			}
		}
	}

	/**
	 * Runs for first pages only. It puts a new adapter over the given list and adds the footer row
	 * that loads further pages.
	 */
	private void initListview(ArrayList<Track> moreTrackList){
		listTracks = moreTrackList;
		adapter = new ListRouteAdapter(this, listTracks);
		ListView lv = (ListView) findViewById(R.id.lv_route_list);
		View v = getLayoutInflater().inflate(R.layout.view_btn_more_routes, null);
		TextView tv = (TextView) findViewById(R.id.empty);
		Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
		tv.setTypeface(kirvyLight);
		lv.setEmptyView(tv);
		lv.addFooterView(v);
		lv.setAdapter(adapter);
		pd.dismiss();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or past the track count belong to the footer row, which follows the
				// adapter's rows.
				if(position>=listTracks.size()){
					// With this setting at 0, the first footer tap loads one more page and any
					// later tap shows a message instead. Otherwise each tap loads the next page.
					if(GlobalData.databaseStorage.getConfigParameter("lastobdocnnected")==0){
						if(!getMoreRoutes){
							closeActivity = false;
							showErrorPopup(getString(R.string.msg_for_more_routes_prem));
						}else{
							getMoreRoutes = false;
							getMoreRoutes(view);
						}
					}else{
						getMoreRoutes(view);
					}
				}else{
					Track t = listTracks.get(position);
					Intent intent;
					// Tracks with obdLink 1 open the statistics screen unless the filterwindowmap
					// setting is on. All other tracks open the plain route detail.
					if(t.getObdLink()==1 && !GlobalData.databaseStorage.getBooleanConfigParameter("filterwindowmap")){
						intent = new Intent(context, DetailRouteStatisticsActivity.class);
						intent.putExtra("routeId", listTracks.get(position).getId());
					}else{
						intent = new Intent(context, DetailRouteActivity.class);
						intent.putExtra("routeId", listTracks.get(position).getId());
					}
					// The shared detail fields are cleared before launching, so the opened screen
					// starts without data left from a route viewed earlier.
					GlobalData.detailRouteTrack = null;
					GlobalData.detailRoutePoints = null;
					GlobalData.detailRouteEvents = null;
					startActivity(intent);
				}
			}
		});
	}

	private void getMoreRoutes(View view){
		// When there is no next page, the footer is collapsed to a height of 1 pixel and hidden,
		// so it can no longer be tapped.
		if (pag.getNext() != null) {
			getListRoutesFromServer(pag.getNext());
		} else {
			view.requestLayout();
			view.getLayoutParams().height = 1;
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onHttpTaskDataError(HttpTask task, String message) {
		pd.dismiss();
		// Set before the popup is shown, so that accepting it finishes the activity.
		closeActivity = true;
		showErrorPopup(getString(R.string.error_connectoin_internet));
		// A server login failure, in either the English or the Spanish message, also logs the user
		// out and opens the login screen.
		if(message!=null){
			if(message.equals("The email or the password are not correct") ||
					message.equals("El email o la contrase\u00f1a introducida no son correctos")){
				LogOutUser.removeServices(this);
				LogOutUser.goToLoginActivity(this);
			}
		}
	}

	private void showErrorPopup(String msg){
		// While the activity is finishing or paused the popup is skipped, and the message is
		// dropped.
		if(!this.isFinishing() && shouldShowDialog){
			InfoPopupFragment errorPopup = new InfoPopupFragment();
			errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
			errorPopup.setPopupText(msg);
			errorPopup.setListener(this);
			errorPopup.show(getSupportFragmentManager(), "Error Popup List Routes");
		}
	}

	@Override
	public void questionClickAcept(QuestionFragment qf) {
		if(closeActivity){
			finish();
		}
	}

	@Override
	public void questionClickCancel(QuestionFragment qf) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Consuming the menu key keeps any options menu from opening.
		if ( keyCode == KeyEvent.KEYCODE_MENU)
		{
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
