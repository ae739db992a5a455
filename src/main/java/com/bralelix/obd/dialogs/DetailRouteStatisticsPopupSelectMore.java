/*
 * Lets the user choose which PIDs are shown as graphs, from a list given through setListPidsString
 * before the dialog is shown. Each tap on a row at once adds or removes that PID in the stored set
 * of shown PIDs and flips the row's check box. When the stored lastobdocnnected value is 0, PIDs
 * outside the default allowed set are refused with an error popup. Accept asks the
 * GraphicSelectorListener to refresh its list; cancel only closes, so taps already written to
 * storage stay in place.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListGraphSelectorAdapter;
import com.bralelix.obd.interfaces.GraphicSelectorListener;
import com.bralelix.obd.interfaces.QuestionListener;
import com.bralelix.obd.models.AllPids;

import java.util.ArrayList;

public class DetailRouteStatisticsPopupSelectMore extends DialogFragment implements QuestionListener {


    /**
     * Null until setListPidsString is called; the adapter and the click handler both index into it
     * by row position.
     */
    private ArrayList<String> listPidsString = null;
    View layout;
    private GraphicSelectorListener listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        layout = inflater.inflate(R.layout.fragment_detail_route_statistics_popup_select_more, (ViewGroup) getActivity().findViewById(R.id.rl_graphic_actictivity));
        ListView lv = (ListView) layout.findViewById(R.id.lv_select_graphic);
        ListGraphSelectorAdapter adapter = new ListGraphSelectorAdapter(GlobalData.appContext,listPidsString);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String idPid = listPidsString.get(position);
                CheckBox cb = (CheckBox)view.findViewById(R.id.checkBox_statistics_select);

                // Without a premium OBD only the default PIDs may be selected
                if(GlobalData.databaseStorage.getConfigParameter("lastobdocnnected") == 0) {
                    // The allowed check uses the PID's name, looked up from its id, rather than
                    // the id itself.
                    String nameTextPid = AllPids.getNameOfPid(idPid);
                    if (!GlobalData.checkIfDefaultAllowedPid(nameTextPid)) {
                        InfoPopupFragment errorPopup = new InfoPopupFragment();
                        errorPopup.setType(InfoPopupFragment.ERRORPOPUP);
                        showErrorPopup(getString(R.string.msg_for_more_graph_prem), errorPopup);
                        return;
                    }
                }

                // The check box state sets the direction: a checked row means the PID is stored as
                // shown and gets deleted, an unchecked row gets inserted.
                if (cb.isChecked()) {
                    GlobalData.databaseStorage.deletePidShowing(idPid);
                    cb.setChecked(false);
                } else {
                    GlobalData.databaseStorage.insertShowPid(idPid);
                    cb.setChecked(true);
                }



            }
        });

        Typeface fontLight = Typeface.createFromAsset(GlobalData.appContext.getAssets(), "fonts/Kirvy-Light.otf");
        Button b = (Button)layout.findViewById(R.id.btn_statistics_confirm_aceptar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // listener is used without a null check, so setListener must be called before
               // accept is pressed.
               listener.refreshMainList();
               dismiss();

            }
        });
        b.setTypeface(fontLight);

        b = (Button)layout.findViewById(R.id.btn_statistics_confirm_cancelar);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        b.setTypeface(fontLight);

        return layout;
    }

    public void setListPidsString(ArrayList<String> listString){
        this.listPidsString = listString;
    }
    public void setListener (GraphicSelectorListener listener){
        this.listener = listener;
    }

    /**
     * The error popup reports back to this fragment as its QuestionListener.
     */
    private void showErrorPopup(String msg, InfoPopupFragment frg){
        frg.setPopupText(msg);
        frg.setListener(this);
        frg.show(getActivity().getSupportFragmentManager(), "Error Popup DetailRouteStaticisSelectMore");
    }

    @Override
    public void questionClickAcept(QuestionFragment qf) {

    }

    @Override
    public void questionClickCancel(QuestionFragment qf) {

    }
}
