/*
 * Supplies a list view with one row per Achievement, showing its message and date in the
 * Kirvy-Light font. Rows follow the view-holder pattern. A new row is inflated and its text views
 * are looked up once. The holder is then stored as the row's tag, so recycled rows skip the
 * lookups. The adapter reads the list it was given directly, so changes to that list show only
 * once the list view is refreshed.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.models.Achievement;

import java.util.ArrayList;

public class ListAchievementsAdapter extends BaseAdapter {
	
    private Context context;
    private ArrayList<Achievement> listAchievements;
 
    public ListAchievementsAdapter(
    					Context context, 
    					ArrayList<Achievement> listAchievements) {
    	
        this.context = context;
        this.listAchievements = listAchievements;
        
    }
 
    public int getCount() {
    	
        return this.listAchievements.size();
        
    }
 
    public Achievement getItem(int position) {
    	
        return this.listAchievements.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        // The id is just the position, so ids are not tied to achievements and shift when the list
        // is reordered.
        return position;
        
    }
 
    
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ListAchievementHolder holder = null;
    	
		if (convertView == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.row_achievements_list, null);
	
			holder = new ListAchievementHolder();
			
			holder.tvMsg = (TextView) convertView.findViewById(R.id.row_achievement_text);
			holder.tvDate = (TextView) convertView.findViewById(R.id.row_achievements_date);
			
			// The font is loaded from assets only when a row is first inflated; recycled rows keep
			// the typeface already set on them.
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			
			holder.tvMsg.setTypeface(kirvyLight);
			holder.tvDate.setTypeface(kirvyLight);
	
			convertView.setTag(holder);
			
		} else {
			
			holder = (ListAchievementHolder) convertView.getTag();
		
		}
    	
		Achievement a = this.getItem(position);
	
		
		holder.tvMsg.setText(a.getMsg());
		holder.tvDate.setText(a.getDate());
   
		return convertView;
    
    }
    
    private static class ListAchievementHolder {
    
        TextView tvMsg;
        TextView tvDate;
        
    }

}
