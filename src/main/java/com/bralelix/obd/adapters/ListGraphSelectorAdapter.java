/*
 * Lists PID names as checkboxes for choosing which graphs to show. Each item is a PID key. Its
 * label comes from AllPids, and its checked state comes from
 * GlobalData.databaseStorage.isPidShowing. The adapter only renders that state and attaches no
 * change listener to the checkbox.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.bralelix.obd.GlobalData;
import com.bralelix.obd.R;
import com.bralelix.obd.models.AllPids;

import java.util.ArrayList;

public class ListGraphSelectorAdapter extends BaseAdapter {
	
    private Context context;
    private ArrayList<String> listGraph;
 
    public ListGraphSelectorAdapter(
    					Context context, 
    					ArrayList<String> listPidsToDisplay) {
    	
        this.context = context;
        this.listGraph = listPidsToDisplay;
        
    }
 
    public int getCount() {
    	
        return this.listGraph.size();
        
    }
 
    public String getItem(int position) {
    	
        return this.listGraph.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        return position;
        
    }
 
    
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ListGraphSelectorHolder listHolder = null;
    	
		if (convertView == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.row_route_detail_statistics_popup_select, null);
	
			listHolder = new ListGraphSelectorHolder();
			
			listHolder.cb = (CheckBox)convertView.findViewById(R.id.checkBox_statistics_select);
	
			convertView.setTag(listHolder);
			
		} else {
			
			listHolder = (ListGraphSelectorHolder) convertView.getTag();
		
		}
    	
		String namePid = this.getItem(position);
		
		String nameTextPid = AllPids.getNameOfPid(namePid);

		Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");

		listHolder.cb.setText(nameTextPid);
		listHolder.cb.setTypeface(kirvyLight);
		
		// Estado real del PID antes de chequear la conexión
		listHolder.cb.setChecked(GlobalData.databaseStorage.isPidShowing(namePid));
		
		// Chequeo de la conexión
		if(GlobalData.checkIfDefaultAllowedPid(nameTextPid)){
			listHolder.cb.setTextColor(Color.parseColor("#FFFFFF"));
		} else {
			if(GlobalData.databaseStorage.getConfigParameter("lastobdocnnected")==0){
				// Unchecking here changes only the view; the stored showing flag is left as it is.
				listHolder.cb.setChecked(false);
				listHolder.cb.setTextColor(Color.parseColor("#333333"));
			} else {
				listHolder.cb.setTextColor(Color.parseColor("#FFFFFF"));
			}
		}
   	
		return convertView;
    
    }
    
    private static class ListGraphSelectorHolder {
    	
        CheckBox cb;
   
    }
}
