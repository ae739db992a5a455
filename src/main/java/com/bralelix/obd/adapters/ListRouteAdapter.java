/*
 * Turns a list of recorded tracks into list rows using two row layouts, picked by each track's OBD
 * link value. Row views are recycled per view type. Each new view gets a holder of its views and
 * the asset font, and every call then rebinds start and end times, addresses, event counts with
 * red or grey styling, distance, score icon, speed and fuel. Track date strings are expected as
 * two space-separated parts. The second part is shown as a time, and the first part is trimmed to
 * give the end date.
 */
package com.bralelix.obd.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.models.Track;

import java.util.ArrayList;

public class ListRouteAdapter extends BaseAdapter {

    private ArrayList<Track> listTrack;
    private Context context;

    /**
     * The list is held by reference, not copied, so it must not change while the widget is drawing
     * without the adapter being notified.
     */
    public ListRouteAdapter(Context context,
                            ArrayList<Track> listTrack) {
        this.listTrack = listTrack;
        this.context = context;
    }

    @Override
    public int getCount() {
        return listTrack.size();
    }

    @Override
    public Track getItem(int position) {
        return listTrack.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids do not follow a track when the list is reordered.
        return position;
    }

    /**
     * Two view types let the list recycle each layout separately, so getView only ever receives a
     * recycled view inflated for the same type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Links 0 and 6 map to type 0, the new autodetected layout, and any other value maps to
        // type 1. For example, a link of 6 gives 0 and a link of 3 gives 1. The value must stay in
        // 0..getViewTypeCount()-1.
        if(getItem(position).getObdLink() == 0 || getItem(position).getObdLink() == 6){
            return 0;
        }else{
            return 1;
        }
    }

    @Override
	public View getView(int position, View view, ViewGroup parent) {
        // rowType only matters when a new view is inflated, because a recycled view already has
        // the matching layout. Both layouts are bound through the same holder, so each must
        // contain every id looked up below.
        int rowType = getItemViewType(position);
		Track track = getItem(position);
		LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            if (rowType == 0) {
                view = inflater.inflate(R.layout.row_route_list_new_autodetected,
                        null);
            } else {
                view = inflater.inflate(R.layout.row_route_list, null);
            }

            ListRouteHolder holder = new ListRouteHolder();
            holder.tvStartTime = (TextView) view
                    .findViewById(R.id.principal_historico_time_a);
            holder.tvEndDate = (TextView) view
                    .findViewById(R.id.principal_historico_date_b);
            holder.tvEndTime = (TextView) view
                    .findViewById(R.id.principal_historico_time_b);
            holder.tvStartLocation = (TextView) view
                    .findViewById(R.id.principal_historico_address_a);
            holder.tvEndLocation = (TextView) view
                    .findViewById(R.id.listarutas_historico_address_b);
            holder.tvAcceleration = (TextView) view
                    .findViewById(R.id.listarutas_historico_aceleraciones);
            holder.tvBreak = (TextView) view
                    .findViewById(R.id.listarutas_historico_frenazos);
            holder.tvSpeedAlarm = (TextView) view
                    .findViewById(R.id.listarutas_historico_velalarm);

            holder.ivAccleration = (ImageView) view
                    .findViewById(R.id.listarutas_iv_acc);
            holder.ivBreak = (ImageView) view
                    .findViewById(R.id.listarutas_iv_breaks);
            holder.ivSpeedAlarm = (ImageView) view
                    .findViewById(R.id.listarutas_iv_speedalarm);
            holder.tvKm = (TextView) view
                    .findViewById(R.id.principal_historico_distancia);
            holder.ivScore = (ImageView) view
                    .findViewById(R.id.listroute_score);
            holder.tvSpeed = (TextView) view
                    .findViewById(R.id.principal_historico_velmedia);
            holder.tvFuel = (TextView) view
                    .findViewById(R.id.principal_historico_consumo);

            holder.tvA = (TextView) view
                    .findViewById(R.id.principal_historico_spot_a);
            holder.tvB = (TextView) view
                    .findViewById(R.id.principal_historico_spot_b);
            holder.historicoLine = view
                    .findViewById(R.id.principal_historico_line_ab);

            // The font is loaded only for newly inflated views, and every text field in the holder
            // gets it, including the A and B labels.
            Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Kirvy-Light.otf");
            holder.tvStartTime.setTypeface(face);
            holder.tvEndDate.setTypeface(face);
            holder.tvEndTime.setTypeface(face);
            holder.tvStartLocation.setTypeface(face);
            holder.tvEndLocation.setTypeface(face);
            holder.tvAcceleration.setTypeface(face);
            holder.tvBreak.setTypeface(face);
            holder.tvSpeedAlarm.setTypeface(face);
            holder.tvKm.setTypeface(face);
            holder.tvSpeed.setTypeface(face);
            holder.tvFuel.setTypeface(face);
            holder.tvA.setTypeface(face);
            holder.tvB.setTypeface(face);

            view.setTag(holder);
        }

        // The tag is read back in both paths, so a view built just above and a recycled view are
        // handled the same way.
        ListRouteHolder holder = (ListRouteHolder) view.getTag();

        // A start date needs exactly two parts. With "X Y", Y is shown as the time, and any other
        // part count shows "??".
        String[] dateParts = splitDates(track.getStartDate());
        if (dateParts.length == 2) {
            holder.tvStartTime.setText(dateParts[1]);
        } else {
            holder.tvStartTime.setText("??");
        }
        dateParts = splitDates(track.getEndDate());
        if (dateParts.length == 2) {
            StringBuilder dateBuilder = new StringBuilder(dateParts[0]);
            // The characters at index 7 and then 6 are removed, higher index first, so that index
            // 6 still points at the original sixth character. For example, "abcdefghij" becomes
            // "abcdefij". The date part needs at least 8 characters or deleteCharAt throws.
            dateBuilder.deleteCharAt(7);
            dateBuilder.deleteCharAt(6);

            holder.tvEndDate.setText(dateBuilder.toString());
            holder.tvEndTime.setText(dateParts[1]);
        } else {
            holder.tvEndDate.setText("??");
            holder.tvEndTime.setText("??");
        }
        // An empty address and the literal text "null" both fall back to the localized "not found"
        // string.
        if (track.getStartAddress().length() != 0
                && !track.getStartAddress().equals("null")) {
            holder.tvStartLocation
                    .setText(track.getStartAddress());
        } else {

            holder.tvStartLocation.setText(context
                    .getString(R.string.no_orig_found));
        }


        if (track.getEndAddress().length() != 0
                && !track.getEndAddress().equals("null")) {
            holder.tvEndLocation
                    .setText(track.getEndAddress());
        } else {

            holder.tvEndLocation.setText(context
                    .getString(R.string.no_dest_found));

        }
        // Every branch sets both the colour and the icon, because a recycled row would otherwise
        // keep the previous track's red or grey styling. Any count above zero turns red with the
        // warning icon, and zero gives grey with the OK icon.
        holder.tvAcceleration.setText(track.getNumAccelerations()
                + "");
        if (track.getNumAccelerations() > 0) {
            holder.tvAcceleration.setTextColor(context.getResources()
                    .getColor(R.color.color_rojo));
            holder.ivAccleration
                    .setImageResource(R.drawable.ic_accelerations);
        } else {
            holder.tvAcceleration.setTextColor(context.getResources()
                    .getColor(R.color.color_gris));
            holder.ivAccleration
                    .setImageResource(R.drawable.ic_accelerations_ok);
        }
        holder.tvBreak.setText(track.getNumBreaks() + "");
        if (track.getNumBreaks() > 0) {
            holder.tvBreak.setTextColor(context.getResources().getColor(
                    R.color.color_rojo));
            holder.ivBreak.setImageResource(R.drawable.ic_deccelerations);
        } else {
            holder.tvBreak.setTextColor(context.getResources().getColor(
                    R.color.color_gris));
            holder.ivBreak.setImageResource(R.drawable.ic_deccelerations_ok);
        }
        holder.tvSpeedAlarm.setText(track.getNumSpeedalarms()
                + "");
        if (track.getNumSpeedalarms() > 0) {
            holder.tvSpeedAlarm.setTextColor(context.getResources()
                    .getColor(R.color.color_rojo));
            holder.ivSpeedAlarm.setImageResource(R.drawable.ic_exceso);
        } else {
            holder.tvSpeedAlarm.setTextColor(context.getResources()
                    .getColor(R.color.color_gris));
            holder.ivSpeedAlarm.setImageResource(R.drawable.ic_exceso_ok);
        }
        holder.tvKm.setText(track.getKmServer());
        // The score bands are below 3 for good, 3 to 6 inclusive for medium and above 6 for bad.
        // For example, 2 is good, 6 is medium and 7 is bad.
        if (track.getScore() < 3) { // BUENO
            holder.ivScore
                    .setImageResource(R.drawable.ic_levelsmall_good);
        } else if (track.getScore() >= 3 && track.getScore() <= 6) { // MEDIO
            holder.ivScore
                    .setImageResource(R.drawable.ic_levelsmall_medium);
        } else { // PEOR
            holder.ivScore
                    .setImageResource(R.drawable.ic_levelsmall_bad);
        }
        holder.tvSpeed
                .setText(track.getSpeedServer() + "");
        // The fuel value is rounded to one decimal in the device's default locale, so 7.46 shows
        // as "7.5", or as "7,5" in locales that use a decimal comma.
        holder.tvFuel.setText(String.format("%.1f",
                track.getFuel()));

		return view;
	}

    /**
     * The holder caches view lookups so findViewById runs once per inflated row and not on every
     * bind.
     */
    private static class ListRouteHolder {
        TextView tvStartTime;
        TextView tvEndDate;
        TextView tvEndTime;
        TextView tvStartLocation;
        TextView tvEndLocation;
        TextView tvAcceleration;
        TextView tvBreak;
        TextView tvSpeedAlarm;
        TextView tvKm;
        TextView tvSpeed;
        TextView tvFuel;
        TextView tvA;
        TextView tvB;
        ImageView ivScore;
        ImageView ivAccleration;
        ImageView ivBreak;
        ImageView ivSpeedAlarm;
        View historicoLine;

    }

    /**
     * Holds the views of the autodetected layout, which adds one text view to the time and address
     * fields.
     */
    private class ListAutodetectedRouteHolder {
        TextView tvStartTime;
        TextView tvEndDate;
        TextView tvEndTime;
        TextView tvStartLocation;
        TextView tvEndLocation;
        TextView tvAutoDetectedText;
    }

    /**
     * Splits on single spaces only, so two spaces in a row produce an empty part and the length-2
     * checks fall through to "??".
     */
    private String[] splitDates(String date) {
        return date.split(" ");
    }

    /**
     * Binds a row of the row_route_list_autodetected layout. It uses the same recycle-or-inflate
     * pattern, time trimming and address fallback as getView, but it sets no counts, score,
     * distance, speed or fuel. The extra autodetected text view only receives the font here.
     */
    private View createAutoDetectedRow(int position, View view, ViewGroup parent, Track track){
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_route_list_autodetected,
                    null);

            ListAutodetectedRouteHolder holder = new ListAutodetectedRouteHolder();
            holder.tvStartTime = (TextView) view
                    .findViewById(R.id.principal_historico_time_a);
            holder.tvEndDate = (TextView) view
                    .findViewById(R.id.principal_historico_date_b);
            holder.tvEndTime = (TextView) view
                    .findViewById(R.id.principal_historico_time_b);
            holder.tvStartLocation = (TextView) view
                    .findViewById(R.id.principal_historico_address_a);
            holder.tvEndLocation = (TextView) view
                    .findViewById(R.id.listarutas_historico_address_b);

            holder.tvAutoDetectedText = (TextView) view.findViewById(R.id.autodetected_text);

            Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Kirvy-Light.otf");
            holder.tvStartTime.setTypeface(face);
            holder.tvEndDate.setTypeface(face);
            holder.tvEndTime.setTypeface(face);
            holder.tvStartLocation.setTypeface(face);
            holder.tvEndLocation.setTypeface(face);
            holder.tvAutoDetectedText.setTypeface(face);

            view.setTag(holder);
        }

        ListAutodetectedRouteHolder holder = (ListAutodetectedRouteHolder) view.getTag();

        String[] dateParts = splitDates(track.getStartDate());
        if (dateParts.length == 2) {
            holder.tvStartTime.setText(dateParts[1]);
        } else {
            holder.tvStartTime.setText("??");
        }
        dateParts = splitDates(track.getEndDate());
        if (dateParts.length == 2) {
            StringBuilder dateBuilder = new StringBuilder(dateParts[0]);
            dateBuilder.deleteCharAt(7);
            dateBuilder.deleteCharAt(6);

            holder.tvEndDate.setText(dateBuilder.toString());
            holder.tvEndTime.setText(dateParts[1]);
        } else {
            holder.tvEndDate.setText("??");
            holder.tvEndTime.setText("??");
        }
        if (track.getStartAddress().length() != 0
                && !track.getStartAddress().equals("null")) {
            holder.tvStartLocation
                    .setText(track.getStartAddress());
        } else {

            holder.tvStartLocation.setText(context
                    .getString(R.string.no_orig_found));
        }

        if (track.getEndAddress().length() != 0
                && !track.getEndAddress().equals("null")) {
            holder.tvEndLocation
                    .setText(track.getEndAddress());
        } else {

            holder.tvEndLocation.setText(context
                    .getString(R.string.no_dest_found));

        }
        return view;
    }

}
