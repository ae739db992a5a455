/*
 * Collects an email and password in a titleless dialog and hands them to the listener set through
 * setListener. Accept validates the fields before reporting them; cancel reports a null message.
 * With no listener, either button just closes the dialog without checking anything. The listener
 * is read at click time, so it must be set before the user taps.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.interfaces.LoginListener;

/**
 * E-mail login dialog. Results go out only through the LoginListener given to setListener.
 */
public class CTCLoginDialog extends DialogFragment implements View.OnClickListener {

    private Button btnAceptar;
    private Button btnCancelar;

    private View layout;

    /**
     * Held only in this instance, not in the arguments, so a fragment the system recreates has no
     * listener until setListener is called again.
     */
    private LoginListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.fragment_ctclogin_dialog, (ViewGroup) getActivity().findViewById(R.id.rl_rootCtcLogin));
        btnAceptar = (Button)layout.findViewById(R.id.btn_login_aceptar);
        btnAceptar.setOnClickListener(this);
        btnCancelar = (Button)layout.findViewById(R.id.btn_login_cancelar);
        btnCancelar.setOnClickListener(this);

        Typeface myTypeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Kirvy-Light.otf");

        TextView et_title_login = (TextView)layout.findViewById(R.id.et_title_login);
        et_title_login.setTypeface(myTypeFace);

        EditText et_user_login = (EditText)layout.findViewById(R.id.et_login_email);
        et_user_login.setTypeface(myTypeFace);

        EditText et_pass_login = (EditText)layout.findViewById(R.id.et_login_password);
        et_pass_login.setTypeface(myTypeFace);

        btnAceptar.setTypeface(myTypeFace);
        btnCancelar.setTypeface(myTypeFace);

        return layout;
    }

    @Override
    public void onClick(View v) {

        // Checks run in order: email, then password. The first failure reports through
        // loginCancelar and returns, and the dialog stays open so the user can correct it.
        if (v==btnAceptar) {

            if (listener!=null) {

                // The fields are read from the layout at click time, so they hold whatever the
                // user typed last.
                String email = ((EditText) layout.findViewById(R.id.et_login_email)).getText().toString();
                String psw = ((EditText) layout.findViewById(R.id.et_login_password)).getText().toString();

                if (email.trim().isEmpty()) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.error_reg_no_email));
                    return;
                }

                // No trim here, so a password of one space counts as given.
                if (psw.isEmpty()) {
                    listener.loginCancelar(getActivity().getResources().getString(R.string.error_login_no_password));
                    return;
                }

                listener.loginAceptar(email, psw);
            }
            // Reached after a valid accept or when no listener is set; the failed checks above
            // returned before this.
            getDialog().dismiss();

        }
        if (v==btnCancelar) {
            if (listener!=null) {
                // A null message marks a plain cancel.
                listener.loginCancelar(null);
            }
            getDialog().dismiss();
        }
    }

    /**
     * Replaces any earlier listener; passing null turns the buttons into plain close buttons.
     */
    public void setListener(LoginListener listener) {
        this.listener = listener;
    }

}
