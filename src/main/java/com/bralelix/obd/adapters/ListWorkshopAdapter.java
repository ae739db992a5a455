/*
 * Lists workshops as rows showing each one's name, address and distance. The caller's list is kept
 * by reference and read on each getCount and getView call. Each row view is inflated once, tagged
 * with a holder of its three text views, and refilled from the workshop at its position whenever
 * the list view asks for it.
 */
package com.bralelix.obd.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.models.Workshop;

import java.util.ArrayList;

public class ListWorkshopAdapter extends BaseAdapter {

	private ArrayList<Workshop> listWorkshop;
    private Context context;
	
	/**
	 * The list is shared with the caller, so changes to it show only after the owning view is
	 * notified.
	 */
	public ListWorkshopAdapter (Context context, ArrayList<Workshop> listWorkshop) {
        this.listWorkshop = listWorkshop;
        this.context = context;
    }
	
	@Override
	public int getCount() {
		return listWorkshop.size();
	}

	@Override
	public Workshop getItem(int position) {
		return listWorkshop.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Position stands in as the id, so ids shift whenever the list's order or length changes.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListWorkshopHolder holder = null;
		
		// A null view means a fresh row: inflate the layout, cache its text views in the holder
		// and apply the asset font, which is done only once per new view.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_talleres_list, null);

			holder = new ListWorkshopHolder();

			holder.tvName = (TextView) view.findViewById(R.id.row_taller_list_name);
			holder.tvAddress = (TextView) view.findViewById(R.id.row_taller_list_address);
			holder.tvDistance = (TextView) view.findViewById(R.id.row_taller_list_distance);

			Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Kirvy-Light.otf");
			holder.tvName.setTypeface(face);
			holder.tvAddress.setTypeface(face);
			holder.tvDistance.setTypeface(face);

			view.setTag(holder);
		} else {
			holder = (ListWorkshopHolder) view.getTag();
		}

		// All three fields are rewritten on each call, because a recycled view still holds text
		// from its last position.
		Workshop w = getItem(position);

		holder.tvName.setText(w.getName());
		holder.tvAddress.setText(w.getAddress());
		holder.tvDistance.setText(w.getDistance());

		return view;
	}

	private static class ListWorkshopHolder {
		TextView tvName;
		TextView tvAddress;
		TextView tvDistance;
	}

}
