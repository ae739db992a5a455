/*
 * Feeds an expandable list of events grouped by day. Each group is a ListEventInfo whose header
 * shows its date with the three slash-separated parts reversed. Its children are that group's
 * EventInfo entries, each showing the time part of its date string and the event text. Groups and
 * children index straight into the nested lists passed in. Both row kinds cache their views in
 * small holder classes stored as the view's tag.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.models.EventInfo;
import com.bralelix.obd.models.ListEventInfo;

import java.util.ArrayList;

public class ListEventAdapter extends BaseExpandableListAdapter {
	
    private Context context;
    private ArrayList<ListEventInfo> listEvents;
 
    public ListEventAdapter(
    					Context context, 
    					ArrayList<ListEventInfo> listEvents) {
    	
        this.context = context;
        this.listEvents = listEvents;
        
    }
 
    @Override
	public int getGroupCount() {
	
		return this.listEvents.size();
    
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		
		// Child counts come from each group's own list, so a group with an empty list shows a
		// header with no rows under it.
		return this.listEvents.get(groupPosition).getListEvents().size();
	
	}

	@Override
	public ListEventInfo getGroup(int groupPosition) {
		
		return this.listEvents.get(groupPosition);
	
	}

	@Override
	public EventInfo getChild(int groupPosition, int childPosition) {
		
		return this.listEvents.get(groupPosition).getListEvents().get(childPosition);
	
	}

	@Override
	public long getGroupId(int groupPosition) {
	
		return groupPosition;
	
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
	
		return childPosition;
	
	}

	@Override
	public boolean hasStableIds() {
	
		// Ids are plain positions that change when the data changes; returning false tells the
		// list not to rely on them.
		return false;
	
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
	
		RowHeader rh = null;
		ListEventInfo lei = this.getGroup(groupPosition);
		
		if(convertView == null){
			LayoutInflater inflater = 
					(LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_events_header, null);
			
			rh = new RowHeader();
			rh.tvRow = (TextView) convertView.findViewById(R.id.row_events_date);
			
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			rh.tvRow.setTypeface(kirvyLight);
			
			convertView.setTag(rh);
		} else {
			rh = (RowHeader) convertView.getTag();
		}
		
		rh.tvRow.setText(this.reformatDate(lei.getDate()));
        
		return convertView;
	
	}
        	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		
		RowEvent re = null;
		EventInfo ei = this.getChild(groupPosition, childPosition);
		
		if(convertView == null){
			LayoutInflater inflater = 
					(LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_events, null);
			
			re = new RowEvent();
			re.tvTime = (TextView) convertView.findViewById(R.id.row_events_time);
			re.tvEvent = (TextView) convertView.findViewById(R.id.row_events_text);
			
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			re.tvTime.setTypeface(kirvyLight);
			re.tvEvent.setTypeface(kirvyLight);
			
			convertView.setTag(re);
		} else {
			re = (RowEvent) convertView.getTag();
		}
		
		re.tvTime.setText(this.getTimeFromDate(ei.getDate()));
		re.tvEvent.setText(ei.getEvent());
		
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
	
		return false;
			
	}

	/**
	 * Splits on "/" and joins the first three parts in reverse order, so "a/b/c" becomes "c/b/a".
	 * Parts beyond the third are dropped, and fewer than three parts throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String reformatDate(String d){
		
		String[] splits = d.split("/");
		
		return splits[2] + "/" + splits[1] + "/" + splits[0];
	
	}

	/**
	 * Returns the second space-separated token, so "a b" gives "b". A string with no space throws
	 * ArrayIndexOutOfBoundsException, and a double space yields an empty token.
	 */
	private String getTimeFromDate(String d){
	
		String[] splits = d.split(" ");
		
		return splits[1];
	
	}
    
    private class RowHeader {
        TextView tvRow;
    }
    
    private class RowEvent {
        TextView tvTime;
        TextView tvEvent;
    }
	
}
