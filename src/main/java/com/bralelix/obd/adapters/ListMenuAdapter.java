/*
 * Builds the navigation drawer rows, each showing a menu title from the given list and an icon
 * chosen by the row's position. Rows are inflated once, given the Kirvy-Light font, and recycled
 * through a holder stored as the view's tag.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralelix.obd.R;

import java.util.ArrayList;

public class ListMenuAdapter extends BaseAdapter {
	
	private ArrayList<String> menuList;
    private Context context;
 
    /**
     * Unlike the other adapters here, this one takes the menu titles first and the context second.
     */
    public ListMenuAdapter(
    					ArrayList<String> m,
    					Context context) {
    	
        this.menuList = m;
        this.context = context;
 
    }
 
    public int getCount() {
    	
        return this.menuList.size();
        
    }
 
    public String getItem(int position) {
    	
        return this.menuList.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        return position;
        
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ListMenuHolder listHolder = null;
		
    	
		if (convertView == null) {
			
			LayoutInflater mInflater = (LayoutInflater) this.context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			convertView = mInflater.inflate(R.layout.nav_drawer_obd_layout, null);
	
			listHolder = new ListMenuHolder();
			
			listHolder.tvName = (TextView) convertView.findViewById(R.id.title_menu);
			listHolder.ivIcon = (ImageView) convertView.findViewById(R.id.icon_menu);

			// Loaded only when inflating; recycled rows keep the typeface already set on them.
			Typeface kirvyLight = Typeface.createFromAsset(this.context.getAssets(), "fonts/Kirvy-Light.otf");
			listHolder.tvName.setTypeface(kirvyLight);
	
			convertView.setTag(listHolder);
			
		} else {
			listHolder = (ListMenuHolder) convertView.getTag();
		}
    	

		String name = this.getItem(position);

		listHolder.tvName.setText(name);
		// Icons are tied to positions 0 to 7, not to the title text, so the title list must be in
		// the matching order; reordering it pairs names with the wrong icons. A position outside 0
		// to 7 sets no icon, so a recycled row keeps the icon it last showed.
		switch(position){
			case 0:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_rutas);
				break;
			case 1:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_aparcado);
				break;
			case 2:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_contactos);
				break;
			case 3:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_usuario);
				break;
			case 4:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_talleres);
				break;
			case 5:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_logros);
				break;
			case 6:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_notificaciones);
				break;
			case 7:
				listHolder.ivIcon.setImageResource(R.drawable.ic_menu_tutorial);
				break;
		}
    
    	return convertView;
    
    }
    
    private static class ListMenuHolder {
    	
        TextView tvName;
        ImageView ivIcon;
   
    }

	
	
}
