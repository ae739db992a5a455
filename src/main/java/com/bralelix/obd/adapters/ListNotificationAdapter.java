/*
 * Shows a list of notifications as rows, each with a message and a date. The list given to the
 * constructor is kept by reference and read on every getCount and getView call, so later changes
 * to it appear once the owning list view is told the data changed. Each row view is inflated once
 * and tagged with a holder for its two text views, and is then refilled on every reuse.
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
import com.bralelix.obd.models.Notification;

import java.util.ArrayList;

public class ListNotificationAdapter extends BaseAdapter {

	private ArrayList<Notification> listNotification;
    private Context context;
	
	/**
	 * Stores the caller's list itself, so the adapter and its owner share one list.
	 */
	public ListNotificationAdapter (Context context, ArrayList<Notification> listNotificaciones) {
        this.listNotification = listNotificaciones;
        this.context = context;
    }
	
	@Override
	public int getCount() {
		return listNotification.size();
	}

	@Override
	public Notification getItem(int position) {
		return listNotification.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is also the id, so an id stops pointing at the same notification once items
		// are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ListNotificationHolder holder = null;
		
		// A null view means there is no row to recycle, so the row is inflated, its views are
		// looked up and the asset font is set here, only once per new row.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.row_notifications_list, null);

			holder = new ListNotificationHolder();

			holder.tvMsg = (TextView) view.findViewById(R.id.row_notifications_text);
			holder.tvDate = (TextView) view.findViewById(R.id.row_notifications_date);
			
			Typeface face = Typeface.createFromAsset(context.getAssets(),
					"fonts/Kirvy-Light.otf");
			holder.tvMsg.setTypeface(face);
			holder.tvDate.setTypeface(face);
			
			view.setTag(holder);
		} else {
			holder = (ListNotificationHolder) view.getTag();
		}

		// The text is set on every call, because a recycled row still shows the previous item's
		// values.
		Notification notification = getItem(position);
		
		holder.tvMsg.setText(notification.getMsg());
		holder.tvDate.setText(notification.getDate());
		
		return view;
	}

	private static class ListNotificationHolder {
		TextView tvMsg;
		TextView tvDate;
	}

}
