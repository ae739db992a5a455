/*
 * Shows a two-step registration dialog: the account fields come first, then the vehicle fields,
 * and the next and previous buttons switch between them by changing which layout section is
 * visible. When the view is built it requests the car makes from the CTC service. Picking a make
 * requests that make's models, and each list fills a spinner whose positions index straight into
 * the fetched list. Accept validates the selections and text, stores the fuel type, hands the data
 * to the LoginListener and saves the make, model and kilometres to LocalStorage. Load failures
 * report through the listener without a null check, so setListener must be called before the
 * dialog is shown.
 */
package com.bralelix.obd.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.activities.CondicionesDeUsoActivity;
import com.bralelix.obd.apiclient.CTCClient;
import com.bralelix.obd.apiclient.CTCServiceGenerator;
import com.bralelix.obd.encription.CTCSecurity;
import com.bralelix.obd.interfaces.LoginListener;
import com.bralelix.obd.models.Marca;
import com.bralelix.obd.models.Marcas;
import com.bralelix.obd.models.Modelo;
import com.bralelix.obd.models.Modelos;
import com.bralelix.obd.storage.LocalStorage;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CTCRegisterDialog extends DialogFragment implements View.OnClickListener {

    private Button btnAceptar;
    private Button btnCancelar;

    private View layout;

    /**
     * Shared by both loads: each call to getMarcas or getModelos replaces it with a new progress
     * dialog, and each callback dismisses whichever one the field holds when it runs.
     */
    private ProgressDialog pd;

    private LoginListener listener;

    /**
     * Body of the makes response; its getCar_makes list holds the same items in the same order as
     * marcaAdapter, so one spinner position indexes both.
     */
    private Marcas marcas;
    private ArrayAdapter<Marca> marcaAdapter;
    /**
     * Null until the make spinner reports a selection; it is the first thing checked when
     * accepting.
     */
    private Marca marcaSelected;

    private ArrayAdapter<Modelo> modeloAdapter;
    /**
     * Body of the latest models response; it is replaced on every make selection, and
     * modeloAdapter is refilled from it.
     */
    private Modelos modelos;
    /**
     * Set by the model spinner and again after each models load; null when the loaded list leaves
     * no valid position.
     */
    private Modelo modeloSelected;

    private ArrayAdapter<CharSequence> fuelAdapter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar; 0 keeps the default theme for that style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to a parent, so the returned view is the dialog's content; it
        // is kept in layout because the click handlers look up fields in it later.
        layout = inflater.inflate(R.layout.fragment_ctcregister_dialog, (ViewGroup) getActivity().findViewById(R.id.rl_rootLogin), false);
        btnAceptar = (Button)layout.findViewById(R.id.btn_twitter_confirm_aceptar);
        btnAceptar.setOnClickListener(this);
        btnCancelar = (Button)layout.findViewById(R.id.btn_twitter_confirm_cancelar);
        btnCancelar.setOnClickListener(this);

        // One typeface is loaded from assets and applied to each text widget below.
        Typeface myTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");

        TextView et_title_register = (TextView)layout.findViewById(R.id.et_title_register);
        et_title_register.setTypeface(myTypeFace);

        EditText et_user_reg = (EditText)layout.findViewById(R.id.et_register_email);
        et_user_reg.setTypeface(myTypeFace);

        EditText et_pass_reg = (EditText)layout.findViewById(R.id.et_register_password);
        et_pass_reg.setTypeface(myTypeFace);

        EditText et_pass_reg_con = (EditText)layout.findViewById(R.id.et_register_password_confirm);
        et_pass_reg_con.setTypeface(myTypeFace);

        EditText et_n_plate = (EditText)layout.findViewById(R.id.et_register_nplate);
        et_n_plate.setTypeface(myTypeFace);

        EditText et_kms = (EditText)layout.findViewById(R.id.et_register_kms);
        et_kms.setTypeface(myTypeFace);

        ((Button)layout.findViewById(R.id.btn_twitter_confirm_cancelar)).setTypeface(myTypeFace);
        ((Button)layout.findViewById(R.id.btn_twitter_confirm_aceptar)).setTypeface(myTypeFace);
        ((TextView)layout.findViewById(R.id.step_1_tv)).setTypeface(myTypeFace);
        ((TextView)layout.findViewById(R.id.step_2_tv)).setTypeface(myTypeFace);

        Button nextBtn = (Button) layout.findViewById(R.id.btn_reg_next);
        nextBtn.setTypeface(myTypeFace);
        // Moves to step two by hiding the account fields and header and showing the vehicle
        // fields; nothing is validated before the switch.
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.findViewById(R.id.ll_reg_user).setVisibility(View.GONE);
                layout.findViewById(R.id.ll_reg_veh).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.registration_header).setVisibility(View.GONE);
            }
        });

        Button prevBtn = (Button) layout.findViewById(R.id.btn_reg_prev);
        prevBtn.setTypeface(myTypeFace);
        // Back to step one; the entered text stays in the hidden fields, because only visibility
        // changes.
        prevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout.findViewById(R.id.ll_reg_user).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.registration_header).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.ll_reg_veh).setVisibility(View.GONE);
            }
        });

        TextView termsConditionsTv = (TextView) layout.findViewById(R.id.show_tv_terms_and_cond);
        termsConditionsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), CondicionesDeUsoActivity.class));
            }
        });

        // Fuel Spinner
        Spinner spinner = (Spinner) layout.findViewById(R.id.fuel_type_spinner);
        // Entries come from a string array; onClick compares the text of the chosen entry with the
        // gasoline string to decide the stored fuel type.
        fuelAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.fuel_types_spinner, android.R.layout.simple_spinner_item);
        fuelAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(fuelAdapter);

        // Transport Spinner
        Spinner spinnerTransport = (Spinner) layout.findViewById(R.id.transporte_spinner);
        // The order of this array matters, because onClick maps positions 0, 1 and anything else
        // to three fixed transport labels.
        ArrayAdapter<CharSequence> transportAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.more_used_transport, android.R.layout.simple_spinner_item);
        transportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTransport.setAdapter(transportAdapter);

        // Marca Spinner
        Spinner spinnerMarca = (Spinner) layout.findViewById(R.id.marcas_spinner);
        // Starts empty and is filled by getMarcas once the makes arrive.
        marcaAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Marca>());
        marcaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMarca.setAdapter(marcaAdapter);

        spinnerMarca.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // The position indexes the fetched list directly, and each newly selected
                        // make triggers a fresh models request.
                        marcaSelected = marcas.getCar_makes().get(pos);
                        getModelos(marcaSelected);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Modelo Spinner
        Spinner spinnerModelo = (Spinner) layout.findViewById(R.id.modelos_spinner);
        modeloAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<Modelo>());
        modeloAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerModelo.setAdapter(modeloAdapter);
        spinnerModelo.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {
                        // Also set in getModelos when a brand's models load, as the spinner may
                        // keep its position and report no new selection.
                        modeloSelected = modelos.getCar_models().get(pos);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Starts the makes request; the make and model spinners stay empty until it answers.
        getMarcas();

        return layout;
    }

        /**
         * Fetches the car makes with a freshly generated token, behind a progress dialog that
         * touches outside it cannot close. On success the adapter is cleared and refilled. A
         * missing body or a failed call ends in onFailure, which reports through the listener and
         * closes the whole registration dialog.
         */
        private void getMarcas() {
            CTCClient client = CTCServiceGenerator.createService(CTCClient.class);
            Call<Marcas> call = client.getMarcas(CTCSecurity.generateToken());

            pd = new ProgressDialog(getActivity());
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.loader_login));
            pd.setCanceledOnTouchOutside(false);
            pd.show();


            call.enqueue(new Callback<Marcas>() {
                @Override
                public void onResponse(Call<Marcas> call, Response<Marcas> response) {
                    pd.dismiss();
                    marcas = response.body();
                    // An error status has no body: reported as a failed call.
                    if (marcas == null) {
                        onFailure(call, null);
                        return;
                    }

                    // Clearing first keeps a repeated load from adding the makes twice.
                    marcaAdapter.clear();
                    marcaAdapter.addAll(marcas.getCar_makes());
                    marcaAdapter.notifyDataSetChanged();
                }

                @Override
                public void onFailure(Call<Marcas> call, Throwable t) {
                    pd.dismiss();
                    listener.loginCancelar(getActivity().getResources().getString(R.string.no_modelo_load));
                    getDialog().dismiss();
                }
            });
        }

    /**
     * Follows the same flow as getMarcas, using the chosen make's id. It runs on every make
     * selection, so switching makes replaces both modelos and the model spinner's items.
     */
    private void getModelos(Marca marca) {

        CTCClient client = CTCServiceGenerator.createService(CTCClient.class);
        Call<Modelos> call = client.getModelos(marca.getId(), CTCSecurity.generateToken());

        pd = new ProgressDialog(getActivity());
        pd.setIndeterminate(true);
        pd.setMessage(getString(R.string.loader_login));
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        call.enqueue(new Callback<Modelos>() {
            @Override
            public void onResponse(Call<Modelos> call, Response<Modelos> response) {
                pd.dismiss();
                modelos = response.body();
                if (modelos == null) {
                    onFailure(call, null);
                    return;
                }

                modeloAdapter.clear();
                modeloAdapter.addAll(modelos.getCar_models());
                modeloAdapter.notifyDataSetChanged();
                // The spinner keeps its position and may report no new selection: the model now
                // shown there is the one selected.
                int pos = ((Spinner) layout.findViewById(R.id.modelos_spinner)).getSelectedItemPosition();
                // For example, a position of 3 with only 2 loaded models is out of range and gives
                // null, so accepting then reports that no model is selected.
                modeloSelected = pos >= 0 && pos < modelos.getCar_models().size() ? modelos.getCar_models().get(pos) : null;
            }

            @Override
            public void onFailure(Call<Modelos> call, Throwable t) {
                pd.dismiss();
                // A models failure is handled like a makes failure: the whole dialog closes, not
                // only the model spinner.
                listener.loginCancelar(getActivity().getResources().getString(R.string.no_modelo_load));
                getDialog().dismiss();
            }
        });

    }

    @Override
    public void onClick(View v) {

        if (v==btnAceptar) {

            // Without a listener nothing is validated or saved, and the dialog just closes further
            // down.
            if (listener!=null) {

                // Each failed check reports a message through loginCancelar and returns before
                // dismissing, so the dialog stays open for correction.
                if (marcaSelected == null) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.no_marca_selected));
                    return;
                }

                if (modeloSelected == null) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.no_modelo_selected));
                    return;
                }

                String email = ((EditText) layout.findViewById(R.id.et_register_email)).getText().toString();
                String psw = ((EditText) layout.findViewById(R.id.et_register_password)).getText().toString();
                String psw_confirm = ((EditText) layout.findViewById(R.id.et_register_password_confirm)).getText().toString();
                String nplate = ((EditText) layout.findViewById(R.id.et_register_nplate)).getText().toString();
                String kms = ((EditText) layout.findViewById(R.id.et_register_kms)).getText().toString();

                int positionTransporte = ((Spinner) layout.findViewById(R.id.transporte_spinner)).getSelectedItemPosition();
                String transporte;
                // Maps the spinner position to a fixed label: 0 gives "Coche", 1 gives "Transporte
                // Público", and any other position gives "A pie".
                if (positionTransporte==0)
                    transporte = "Coche";
                else if (positionTransporte==1)
                    transporte = "Transporte P\u00fablico";
                else
                    transporte = "A pie";

                // Only kms is trimmed before it is sent and saved, so " 12000 " becomes "12000".
                // The email is checked in trimmed form but sent as typed, and the passwords are
                // compared exactly.
                kms = kms.trim();

                if (email.trim().isEmpty()) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.error_reg_no_email));
                    return;
                }

                if (!psw.equals(psw_confirm)) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.error_reg_passwords_different));
                    return;
                }

                if (marcaSelected == null)
                    listener.loginCancelar(getActivity().getResources().getString(R.string.choose_marca));
                if (modeloSelected == null)
                    listener.loginCancelar(getActivity().getResources().getString(R.string.choose_modelo));

                // The selected item is the CharSequence from the fuel array. A case-insensitive
                // match with the gasoline string stores 0 under configfueltype, and any other
                // entry stores 1.
                String spinnerValue = ((Spinner) layout.findViewById(R.id.fuel_type_spinner)).getSelectedItem().toString();

                if (spinnerValue.equalsIgnoreCase(getString(R.string.gasoline))) {
                    GlobalData.databaseStorage.updateConfigParameter("configfueltype", 0);
                } else {
                    GlobalData.databaseStorage.updateConfigParameter("configfueltype", 1);
                }

                // The listener receives all the registration data; this dialog makes no register
                // request itself.
                listener.registerAcept(((EditText)layout.findViewById(R.id.et_register_email)).getText().toString(),
                        psw,
                        nplate,
                        kms,
                        marcaSelected,
                        modeloSelected,
                        transporte);

                // Saved after the hand-off so later screens can read the chosen make, model and
                // kilometres; the make id is stored as its decimal string.
                LocalStorage.setString("ls_marca", marcaSelected.getName());
                LocalStorage.setString("ls_marca_id", String.valueOf(marcaSelected.getId()));
                LocalStorage.setString("ls_modelo", modeloSelected.getName());
                LocalStorage.setString("ls_modelo_id", modeloSelected.getId());
                LocalStorage.setString("ls_kms", kms);
            }
            getDialog().dismiss();

        }
        // Cancel passes a null message, which tells the listener apart from a validation or load
        // error.
        if (v==btnCancelar) {
            if (listener!=null) {
                listener.loginCancelar(null);
            }
            getDialog().dismiss();
        }
    }

    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

}
