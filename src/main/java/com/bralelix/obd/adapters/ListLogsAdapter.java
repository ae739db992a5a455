/*
 * Supplies a list view with one text row per string in listLogs. A row is inflated once, given the
 * Kirvy-Light typeface and stored with its holder as the view tag. Later calls only rebind the
 * text of a recycled row.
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

import java.util.ArrayList;

/**
 * Binds each log name to a row. Row views are reused through a holder kept in the view tag.
 */
public class ListLogsAdapter extends BaseAdapter {

	private ArrayList<String> listLogs;
    private Context context;

	public ListLogsAdapter (Context context, ArrayList<String> listLogs) {
        this.listLogs = listLogs;
        this.context = context;
    }

	@Override
	public int getCount() {
		return listLogs.size();
	}

	@Override
	public String getItem(int position) {
		return listLogs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListLogsHolder holder = null;

		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_logs_list, null);

			holder = new ListLogsHolder();

			holder.tvName = (TextView) view.findViewById(R.id.row_logs_name);

			// The typeface is loaded only when a new row is inflated, so recycled rows keep the
			// face set here without reading the asset again.
			Typeface face = Typeface.createFromAsset(context.getAssets(),
                    "fonts/Kirvy-Light.otf");
			holder.tvName.setTypeface(face);

			view.setTag(holder);
		} else {
			holder = (ListLogsHolder) view.getTag();
		}

		// This runs for new and recycled rows alike, so a reused row always shows the string at
		// its current position.
		holder.tvName.setText(getItem(position));

		return view;
	}

	private static class ListLogsHolder {
		TextView tvName;
	}

}
