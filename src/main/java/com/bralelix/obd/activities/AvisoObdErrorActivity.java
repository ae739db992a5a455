/*
 * Shows the diagnostic trouble codes stored in databaseStorage one at a time, with code, date and
 * solved state from the local record. It asks a remote API for a text description of the current
 * code, showing a progress dialog while waiting. Previous and next arrows move an index through
 * the list, refresh the local fields and fetch again, and each arrow is hidden at its end of the
 * list. The HTTP callbacks fill in the description or, on two login-failure messages, log the user
 * out. A confirmed delete clears all codes and switches to the empty view.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.dialogs.InfoPopupFragment;
import com.bralelix.obd.dialogs.QuestionFragment;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.DTC;
import com.bralelix.obd.requests.HttpOBDCode;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.static_classes.LogOutUser;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AvisoObdErrorActivity extends ActionBarActivity implements
		HttpDataTaskListener, QuestionListener {

	/**
	 * Loaded once in onCreate and not reloaded later.
	 */
	private ArrayList<DTC> listDTCs;
	private ArrayList<String> listDTCHexCode;
	/**
	 * Index into listDTCs. Arrow visibility keeps it between 0 and size - 1.
	 */
	private int position;
	/**
	 * Type tag given to the QuestionFragment so that questionClickAcept can tell the delete
	 * question apart from others.
	 */
	private final String DELETE_ALL_DTCS = "delete_all_dtcs";
	/**
	 * Replaced on each fetch, so only the latest dialog is dismissed by the callbacks.
	 */
	private ProgressDialog pd;
	/**
	 * True only between onResume and onPause, so showErrorPopup never shows a fragment while the
	 * screen is not in front.
	 */
	private boolean showError;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aviso_obd_error);
		
		// --------- Tracker
		GlobalData application = (GlobalData) getApplication();
		application.getTracker(GlobalData.TrackerName.APP_TRACKER);

		listDTCs = GlobalData.databaseStorage.getListDTCData();
		position = 0;
		// initView runs in both cases so the buttons and fonts are set up. The empty case then
		// overwrites the texts and hides the navigation.
		initView();
		if (listDTCs.size() == 0)
			initViewWithNoErrors();
		else
			getOBDCodeInfo(listDTCs.get(position).getCode());

	}

	/**
	 * Used at start and again after a delete. It hides both arrows and the date and solved rows,
	 * which stops any navigation.
	 */
	private void initViewWithNoErrors() {
		TextView txtTitle = (TextView) findViewById(R.id.ErrorObd_txt_title);
		txtTitle.setText(getString(R.string.no_obd_errors));

		TextView txtDescription = (TextView) findViewById(R.id.ErrorObd_descripcion);
		txtDescription.setText(getString(R.string.no_errors_encontrados));

		ImageView btnNext = (ImageView) findViewById(R.id.ErrorObd_next_btn);
		btnNext.setVisibility(View.INVISIBLE);

		ImageView btnPrev = (ImageView) findViewById(R.id.ErrorObd_prev_btn);
		btnPrev.setVisibility(View.INVISIBLE);

		TextView txtNoMoreErrors = (TextView) findViewById(R.id.errorobd_moreerrortext);
		txtNoMoreErrors.setText("");

		TextView txtDate = (TextView) findViewById(R.id.ErrorObd_txt_date);
		txtDate.setText("??/??/????");

		TextView txtNomora = (TextView) findViewById(R.id.errorobd_moreerrortext);
		txtNomora.setVisibility(View.INVISIBLE);

		LinearLayout llDates = (LinearLayout) findViewById(R.id.ll_eobd_dates);
		llDates.setVisibility(View.INVISIBLE);

		LinearLayout llSolved = (LinearLayout) findViewById(R.id.ll_eobd_fixed);
		llSolved.setVisibility(View.INVISIBLE);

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

	/**
	 * getPackageInfo throws NameNotFoundException when the package is absent, and that is read as
	 * false.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	private void initView() {

		findViewById(R.id.ErrorObd_btn_taller).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						String appPackageName = "com.bralelix.app";
						
						Log.d("package", isPackageInstalled(appPackageName, AvisoObdErrorActivity.this) + " <<== package installed");
						// Check if the companion app is installed
						if (isPackageInstalled(appPackageName, AvisoObdErrorActivity.this)) {
							// Launches the installed package's main entry point.
							Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);
							startActivity(LaunchIntent);

						} else {
							// Open the app's store page
							try {
								// The market: scheme needs a store app. Without one,
								// ActivityNotFoundException sends the user to the web store page
								// instead.
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
							} catch (ActivityNotFoundException anfe) {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
							}
						}
					}
				});

		findViewById(R.id.ErrorObd_btn_delete).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new dialog is built on each tap, with this activity as listener and
						// the delete tag, so nothing is deleted until the user confirms.
						QuestionFragment qf = new QuestionFragment();
						qf.setListener(AvisoObdErrorActivity.this);
						qf.setPopupText(getString(R.string.delete_all_dtcs));
						qf.setType(DELETE_ALL_DTCS);
						qf.show(getSupportFragmentManager(), "Question fragment");
					}
				});

		TextView txtTitle = (TextView) findViewById(R.id.ErrorObd_txt_title);
		if (listDTCs.size() != 0)
			txtTitle.setText("Error:\n#" + listDTCs.get(position).getCode());

		final Typeface fontle = Typeface.createFromAsset(getAssets(),
				"fonts/Kirvy-Light.otf");
		txtTitle.setTypeface(fontle);
		TextView txtDescription = (TextView) findViewById(R.id.ErrorObd_descripcion);
		txtDescription.setTypeface(fontle);

		TextView txtTallerBTN = (TextView) findViewById(R.id.ErrorObd_btn_taller_text);
		txtTallerBTN.setTypeface(fontle);

		TextView txtDelete = (TextView) findViewById(R.id.ErrorObd_btn_taller_text_delete);
		txtDelete.setTypeface(fontle);

		TextView txtDateTitle = (TextView) findViewById(R.id.eobd_date_error_title);
		txtDateTitle.setTypeface(fontle);

		TextView txtDate = (TextView) findViewById(R.id.ErrorObd_txt_date);
		txtDate.setTypeface(fontle);

		TextView txtSolved = (TextView) findViewById(R.id.ErrorObd_txt_solved);
		txtSolved.setTypeface(fontle);
		if (listDTCs.size() != 0) {
			ImageView btnNext = (ImageView) findViewById(R.id.ErrorObd_next_btn);
			// With one code the next arrow is never needed. Further down, the previous arrow
			// starts hidden because position starts at 0.
			if (listDTCs.size() == 1)
				btnNext.setVisibility(View.INVISIBLE);
			else {
				btnNext.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// For example, with 3 codes, moving from 1 to 2 reaches size - 1 = 2 and
						// hides the next arrow. The previous arrow is shown again on every forward
						// step.
						position++;
						if (position == listDTCs.size() - 1)
							v.setVisibility(View.INVISIBLE);
						ImageView btnPrev = (ImageView) findViewById(R.id.ErrorObd_prev_btn);
						btnPrev.setVisibility(View.VISIBLE);
						updateInfo();
						getOBDCodeInfo(listDTCs.get(position).getCode());
					}
				});
			}

			ImageView btnPrev = (ImageView) findViewById(R.id.ErrorObd_prev_btn);
			btnPrev.setVisibility(View.INVISIBLE);
			btnPrev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// For example, moving from 1 to 0 hides the previous arrow, and the next arrow
					// is shown again on every backward step.
					position--;
					if (position == 0)
						v.setVisibility(View.INVISIBLE);
					ImageView btnNext = (ImageView) findViewById(R.id.ErrorObd_next_btn);
					btnNext.setVisibility(View.VISIBLE);
					updateInfo();
					getOBDCodeInfo(listDTCs.get(position).getCode());
				}
			});

			updateInfo();
		}

	}

	/**
	 * Refreshes only the fields stored locally. The description is filled separately by the HTTP
	 * callback.
	 */
	private void updateInfo() {
		TextView txtTitle = (TextView) findViewById(R.id.ErrorObd_txt_title);
		txtTitle.setText("Error:\n#" + listDTCs.get(position).getCode());
		TextView txtDate = (TextView) findViewById(R.id.ErrorObd_txt_date);
		// Create a SimpleDateFormat for our existing String.
		SimpleDateFormat fromUser = new SimpleDateFormat("yyyyMMddHHmm");

		// Create SimpleDateFormat for the desired format.
		SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");

		// Reformat stringTime from the original format to the desired format.
		String reformattedStr = null;
		try {
			reformattedStr = myFormat.format(fromUser.parse(listDTCs.get(
					position).getDate()));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// If parsing fails, the date view keeps whatever it showed before, which can be the
		// previous code's date.
		if (reformattedStr != null)
			txtDate.setText(reformattedStr);

		ImageView img = (ImageView) findViewById(R.id.eobd_fixed_img);
		// Only the value 1 counts as solved, and any other value shows the unsolved image.
		if (listDTCs.get(position).getSolved() == 1) {
			img.setImageResource(R.drawable.errorobd_ok);
		} else {
			img.setImageResource(R.drawable.errorobd_no);
		}
	}

	/**
	 * The code is appended to the API path and sent as the "url" pair. The query pairs carry a
	 * security token, the stored api_key and the device language, for example "es".
	 */
	private void getOBDCodeInfo(String code) {

		List<NameValuePair> url = new LinkedList<NameValuePair>();

		url.add(new BasicNameValuePair("url", "https://obd-api.example/api/obd_codes/" + code));

		String token = CTCSecurity.generateToken();
		// With no token, no request is made and no dialog is shown, so the description keeps its
		// earlier text.
		if (token == null)
			Log.d("app", "Error al crear el token de seguridad");
		else {
			List<NameValuePair> params = new LinkedList<NameValuePair>();
			params.add(new BasicNameValuePair("sec", token));
			params.add(new BasicNameValuePair("api_key", GlobalData.databaseStorage.getStringConfigParameter("api_key")));
			params.add(new BasicNameValuePair("locale",	Locale.getDefault().getLanguage()));

			pd = new ProgressDialog(this);
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.loader_obderror));
			// Touching outside does not close the dialog. Only the HTTP callbacks dismiss it.
			pd.setCanceledOnTouchOutside(false);
			pd.show();

			HttpOBDCode httpOBDCode = new HttpOBDCode(this, "get");
			httpOBDCode.setContext(this);
			// The result comes back through onHttpTaskDataComplete or onHttpTaskDataError on this
			// activity.
			httpOBDCode.execute(url, params);

		}
	}

	@Override
	public void onHttpTaskDataComplete(HttpTask task, String dataJson) {
		// Only description requests are handled. A null description shows the not-found text
		// instead.
		if (task instanceof HttpOBDCode) {
			pd.dismiss();
			TextView txtDescription = (TextView) findViewById(R.id.ErrorObd_descripcion);
			String descr = ((HttpOBDCode) task).getDescription();
			if (descr != null)
				txtDescription
						.setText(((HttpOBDCode) task).getDescription());
			else
				txtDescription.setText(getString(R.string.obderror_not_found));

		}
	}


	@Override
	public void onHttpTaskDataError(HttpTask task, String msgError) {

		pd.dismiss();
		// Only these two exact messages, one in English and one in Spanish, clear the user's
		// services and return to login. Any other error just closes the progress dialog.
		if (msgError != null) {
			if (msgError
					.equals("The email or the password are not correct")
					|| msgError.equals("El email o la contraseña introducida no son correctos")){

				LogOutUser.removeServices(this);
				LogOutUser.goToLoginActivity(this);
			}
		}
	}

	private void showErrorPopup(String msg) {
		// isFinishing is checked as well as showError, so no fragment is shown on an activity that
		// is closing.
		if (showError && !isFinishing()) {
			InfoPopupFragment errorPopup = new InfoPopupFragment();
			errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
			errorPopup.setPopupText(msg);
			errorPopup.setListener(this);
			errorPopup.show(getSupportFragmentManager(), "Error Popup Aviso OBD Error");
		}

	}

	@Override
	public void questionClickAcept(QuestionFragment qf) {

		// Confirming any other question type closes the screen.
		if (qf.getType().equals(DELETE_ALL_DTCS)) {
			GlobalData.databaseStorage.deleteAllDtcs();
			// The navigation is hidden here because listDTCs still holds the deleted entries in
			// memory.
			initViewWithNoErrors();

		} else
			this.finish();

	}

	@Override
	public void questionClickCancel(QuestionFragment qf) {

	}

	@Override
	protected void onPause() {
		// Cleared before the superclass pause so that no error popup is shown from this point on.
		showError = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showError = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key is consumed and does nothing on this screen.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
