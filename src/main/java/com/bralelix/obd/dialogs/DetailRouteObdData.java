/*
 * Shows, in a titled popup, the OBD PID readings recorded for one interval of a route. setMins and
 * setListObdData must be called before the dialog is shown, because onCreateView reads both to
 * build the title and the list.
 */
package com.bralelix.obd.dialogs;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.adapters.ListDataObdAdapter;
import com.bralelix.obd.models.PID;

import java.util.ArrayList;

public class DetailRouteObdData extends DialogFragment {


    /**
     * Interval index; the title shows this value multiplied by 5.
     */
    private int mins;
    private ArrayList<PID> listData;
    private View layout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Unlike the untitled dialogs, this one keeps a title bar in a custom style, because
        // onCreateView sets its text.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.custom_popup_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Builds the title as the minuto string, the minute count and the de_la_ruta string,
        // separated by spaces; for example, mins 3 puts 15 in the middle.
        String title = GlobalData.appContext.getString(R.string.minuto);
        title += " ";
        title += (mins * 5);
        title += " ";
        title += GlobalData.appContext.getString(R.string.de_la_ruta);
        getDialog().setTitle(title);
        layout = inflater.inflate(R.layout.fragment_detail_route_obd_data, (ViewGroup) getActivity().findViewById(R.id.rl_layout_detail_route_obd_data));

        Typeface myTypeFace = Typeface.createFromAsset(GlobalData.appContext.getAssets(), "fonts/Kirvy-Light.otf");
        ListView lv = (ListView) layout.findViewById(R.id.list_view_obd_data_detail);
        ListDataObdAdapter adapter = new ListDataObdAdapter(GlobalData.appContext,this.listData);

        TextView tv = (TextView)layout.findViewById(R.id.notificationempty);
        tv.setTypeface(myTypeFace);
        // With no readings the list shows the notificationempty text instead.
        lv.setEmptyView(tv);
        lv.setAdapter(adapter);


        ImageView b = (ImageView)layout.findViewById(R.id.popup_detail_route_back_btn);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return layout;
    }

    public void setListObdData(ArrayList<PID> listData){
        this.listData = listData;
    }
    public void setMins(int mins){
        this.mins = mins;
    }
}
