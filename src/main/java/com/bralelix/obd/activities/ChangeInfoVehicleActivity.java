/*
 * Edits the vehicle's make, model and kilometres. onCreate restores the last saved choice from
 * LocalStorage, builds two spinners, then requests the list of makes. Choosing a make requests
 * that make's models. The savedLocally flag carries the restore step from the makes response to
 * the next models response. Save checks the input and sends a PUT through HttpApiKey, and only on
 * success are the values written back to LocalStorage. The single pd field always holds the
 * progress dialog of the latest request.
 */
package com.bralelix.obd.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.apiclient.CTCClient;
import com.bralelix.obd.apiclient.CTCServiceGenerator;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.HttpDataTaskListener;
import com.bralelix.obd.mixpanel.MixpanelHelper;
import com.bralelix.obd.models.Marca;
import com.bralelix.obd.models.Marcas;
import com.bralelix.obd.models.Modelo;
import com.bralelix.obd.models.Modelos;
import com.bralelix.obd.requests.HttpApiKey;
import com.bralelix.obd.requests.HttpTask;
import com.bralelix.obd.storage.LocalStorage;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeInfoVehicleActivity extends ActionBarActivity implements HttpDataTaskListener {

	/**
	 * Latest makes response; spinner positions index into its getCar_makes list.
	 */
	private Marcas marcas;
	private Modelos modelos;
	/**
	 * Each request replaces this, so a callback dismisses whichever dialog is current, not
	 * necessarily the one its own request opened.
	 */
	private ProgressDialog pd;
	private Marca marcaSelected;
	private Modelo modeloSelected;
	private ArrayAdapter<Marca> marcaAdapter;
	private ArrayAdapter<Modelo> modeloAdapter;
	/**
	 * True only after the stored make was found in the makes response; the next models response
	 * uses it once and clears it.
	 */
	private boolean savedLocally;
	/**
	 * Kept in a field so the success callback saves exactly the value that was sent.
	 */
	private String kmsInput;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_info_vehicle);
		((GlobalData)getApplication()).getTracker(GlobalData.TrackerName.APP_TRACKER);
		savedLocally = false;
		// This must run before getMarcas so marcaSelected already holds the stored make when the
		// makes arrive.
		getInfoLocal();
		loadViews();
		getMarcas();
	}
	
	private void getInfoLocal() {
		String marcaName = LocalStorage.getString("ls_marca");
		String marcaId = LocalStorage.getString("ls_marca_id");
		String modeloName = LocalStorage.getString("ls_modelo");
		String modeloId = LocalStorage.getString("ls_modelo_id");
		
		// A partial record (name without id, or the reverse) leaves the selection null.
		if (marcaName != null && marcaId != null) {
			this.marcaSelected = new Marca();
			this.marcaSelected.setName(marcaName);
			this.marcaSelected.setId(marcaId);
		}
		
		if (modeloName != null && modeloId != null) {
			this.modeloSelected = new Modelo();
			this.modeloSelected.setName(modeloName);
			this.modeloSelected.setId(modeloId);
		}
	}
	
	private void loadViews() {
		Spinner s = (Spinner) findViewById(R.id.marcas_spinner);
		marcaAdapter = new ArrayAdapter<Marca>(this, android.R.layout.simple_spinner_item, new ArrayList<Marca>());
		marcaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(marcaAdapter);
		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, 
		            int pos, long id) {
		    	// This also fires when getMarcas calls setSelection, which is how restoring the
		    	// stored make loads its models.
		    	marcaSelected = marcas.getCar_makes().get(pos);
		    	getModelos(marcaSelected);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
		Spinner s1 = (Spinner) findViewById(R.id.modelos_spinner);
		modeloAdapter = new ArrayAdapter<Modelo>(this, android.R.layout.simple_spinner_item, new ArrayList<Modelo>());
		modeloAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s1.setAdapter(modeloAdapter);
		s1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, 
		            int pos, long id) {
		    	// pos indexes the latest models response, the same list the adapter was filled
		    	// from.
		    	modeloSelected = modelos.getCar_models().get(pos);
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
		String kmLocal = LocalStorage.getString("ls_kms");
		EditText kmsEditText = (EditText) findViewById(R.id.km_vehicle_edittext);
		// Prefills the kilometres saved on the last successful update.
		kmsEditText.setText(kmLocal);
		Button save_profile_btn = (Button) findViewById(R.id.save_vehicle_info_btn);
		save_profile_btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				buttonClicked();
			}
		});
	}
	
	private void getMarcas() {
		CTCClient client = CTCServiceGenerator.createService(CTCClient.class);
		Call<Marcas> call = client.getMarcas(CTCSecurity.generateToken());
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setMessage(getString(R.string.loader_login));
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		call.enqueue(new Callback<Marcas>() {
			@Override
			public void onResponse(Call<Marcas> call, Response<Marcas> response) {
				pd.dismiss();
				marcas = response.body();
				// A missing body, such as on an error status, leaves the spinner empty and the
				// dialog already dismissed.
				if (marcas == null) return;
				marcaAdapter.clear();
				marcaAdapter.addAll(marcas.getCar_makes());
				marcaAdapter.notifyDataSetChanged();
				if (marcaSelected != null) {
					Spinner marcasSpinner = (Spinner) findViewById(R.id.marcas_spinner);
					for (int i = 0; i < marcas.getCar_makes().size(); i++) {
						// Ids are compared ignoring case; if none matches, savedLocally stays
						// false and no stored model is restored.
						if (marcaSelected.getId().equalsIgnoreCase(marcas.getCar_makes().get(i).getId())) {
							marcasSpinner.setSelection(i);
							savedLocally = true;
							break;
						}
					}
				}
			}
			
			@Override
			public void onFailure(Call<Marcas> call, Throwable t) {
				pd.dismiss();
				Log.e("app", ":(:(:(:(:(:((:");
			}
		});
	}
	
	private void getModelos(Marca marca) {
		CTCClient client = CTCServiceGenerator.createService(CTCClient.class);
		// The models request needs the make's id plus a freshly generated token.
		Call<Modelos> call = client.getModelos(marca.getId(),CTCSecurity.generateToken());
		pd = new ProgressDialog(this);
		pd.setIndeterminate(true);
		pd.setMessage(getString(R.string.loader_login));
		pd.setCanceledOnTouchOutside(false);
		pd.show();
		call.enqueue(new Callback<Modelos>() {
			@Override
			public void onResponse(Call<Modelos> call, Response<Modelos> response) {
				pd.dismiss();
				modelos = response.body();
				if (modelos == null) return;
				modeloAdapter.clear();
				modeloAdapter.addAll(modelos.getCar_models());
				modeloAdapter.notifyDataSetChanged();
				// Only the first models load after a restored make reselects the stored model;
				// clearing the flag makes later make changes keep the spinner's default model.
				if (savedLocally) {
					Spinner modelosSpinner = (Spinner) findViewById(R.id.modelos_spinner);
					for (int i = 0; i < modelos.getCar_models().size(); i++) {
						if (modeloSelected.getId().equalsIgnoreCase(modelos.getCar_models().get(i).getId())) {
							modelosSpinner.setSelection(i);
							break;
						}
					}
					savedLocally = false;
				}
			}
			
			@Override
			public void onFailure(Call<Modelos> call, Throwable t) {
				pd.dismiss();
			}
		});
	}
	
	private void buttonClicked() {
		EditText kmsEditText = (EditText) findViewById(R.id.km_vehicle_edittext);
		kmsInput = kmsEditText.getText().toString();
		// If the kilometres are empty or either selection is missing, the click does nothing and
		// gives no message.
		if (!kmsInput.isEmpty() && marcaSelected != null && modeloSelected != null) {
			try {
				// Parsing only validates; the original text is what gets sent. For example
				// "120000" passes, while "12a" or "3000000000" (past the int range) returns
				// without a request.
				Integer.parseInt(kmsInput);
			}
			catch (Exception e) {
				return;
			}
			
			String token = CTCSecurity.generateToken();
			// With no token, only a log line is written: no dialog, no request.
			if (token == null) Log.d("app", "Error al crear el token de seguridad");
			else {
				// The endpoint travels as its own list, and the form fields as a second one;
				// HttpApiKey receives both as an array in that order.
				List<NameValuePair> url = new LinkedList<NameValuePair>();
				url.add(new BasicNameValuePair("url","https://app.example/api/customer_profile"));
				
				List<NameValuePair> params = new LinkedList<NameValuePair>();
				params.add(new BasicNameValuePair("sec",token));
				params.add(new BasicNameValuePair("email",LocalStorage.getString("email")));
				params.add(new BasicNameValuePair("api_key",GlobalData.databaseStorage.getStringConfigParameter("api_key")));
				params.add(new BasicNameValuePair("car_make_id",marcaSelected.getId()));
				params.add(new BasicNameValuePair("car_model_id",modeloSelected.getId()));
				params.add(new BasicNameValuePair("current_kilometers",kmsInput));
				params.add(new BasicNameValuePair("password",LocalStorage.getString("password")));
				pd = new ProgressDialog(this);
				pd.setIndeterminate(true);
				pd.setMessage(getString(R.string.loader_register));
				pd.setCanceledOnTouchOutside(false);
				pd.show();
				// The result returns through onHttpTaskDataComplete or onHttpTaskDataError on this
				// activity.
				HttpApiKey http = new HttpApiKey(this, "customer_profile", "put");
				http.setContext(this);
				http.execute(new List[] {url,params});
			}
		}
	}
	
	@Override
	public void onHttpTaskDataComplete(HttpTask task, String response) {
		pd.dismiss();
		// save local
		LocalStorage.setString("ls_marca",marcaSelected.getName());
		LocalStorage.setString("ls_marca_id",marcaSelected.getId());
		LocalStorage.setString("ls_modelo",modeloSelected.getName());
		LocalStorage.setString("ls_modelo_id",modeloSelected.getId());
		LocalStorage.setString("ls_kms",kmsInput);
		if (marcaSelected != null) {
			MixpanelHelper.addPropertyToUser(this, "marca_coche", marcaSelected.getName());
		}
		if (modeloSelected != null) {
			MixpanelHelper.addPropertyToUser(this, "modelo_coche", modeloSelected.getName());
		}
	}
	
	@Override
	public void onHttpTaskDataError(HttpTask task, String response) {
		// On error nothing is saved locally, so the previous stored values remain.
		pd.dismiss();
	}
}
