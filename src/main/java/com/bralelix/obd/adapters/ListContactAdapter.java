/*
 * Lists Contact entries, each row showing a name and number plus a delete icon, built with the
 * view-holder pattern and the Kirvy-Light font. Deleting is not done here. Tapping the icon asks
 * the ListView for the tapped row's position and passes it to the RemoveContactInterface supplied
 * by the caller, leaving removal and any refresh to that callback.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.interfaces.RemoveContactInterface;
import com.bralelix.obd.models.Contact;

import java.util.ArrayList;

public class ListContactAdapter extends BaseAdapter {
	private ArrayList<Contact> contactList;
    private Context context;
    private RemoveContactInterface listener;
    /**
     * Needed so click handlers can map a tapped icon back to the row position it currently
     * occupies.
     */
    private ListView lv;
 
    public ListContactAdapter(
    					Context context, 
    					ArrayList<Contact> contactList,
    					RemoveContactInterface listener,
    					ListView lv) {
    	
        this.contactList = contactList;
        this.context = context;
        this.listener = listener;
        this.lv = lv;
        
    }
 
    public int getCount() {
    	
        return this.contactList.size();
        
    }
 
    public Contact getItem(int position) {
    	
        return this.contactList.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        return position;
        
    }
 
    
 	@Override
    public View getView(int position, View view, ViewGroup parent) {
    	
		ListContactHolder listHolder = null;
    	
		if (view == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			view = mInflater.inflate(R.layout.row_contact_list, null);
	
			listHolder = new ListContactHolder();
			
			listHolder.tvName = (TextView) view.findViewById(R.id.row_contact_name);
			listHolder.tvNumber = (TextView) view.findViewById(R.id.row_contact_number);
			listHolder.ivDel = (ImageView) view.findViewById(R.id.row_contact_btn_del);
			
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			
			listHolder.tvName.setTypeface(kirvyLight);
			listHolder.tvNumber.setTypeface(kirvyLight);
	
			listHolder.position = position;
			view.setTag(listHolder);
			
		} else {
			
			listHolder = (ListContactHolder) view.getTag();
		
		}
		

		Contact c = this.getItem(position);
	
		listHolder.tvName.setText(c.getName());
		listHolder.tvNumber.setText(c.getNumber());

		// A fresh listener is set on every bind, replacing the one from the row's previous use. It
		// does not capture position; lv.getPositionForView resolves it at click time, so the index
		// follows the row even after it is recycled for another contact. For a view not inside the
		// list, that call yields ListView.INVALID_POSITION, which is forwarded unchanged.
		listHolder.ivDel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int position = lv.getPositionForView(v);
				listener.removeContact(position);
	
			}
			
		});
		
   
		return view;
    
    }
    
    private static class ListContactHolder {
    	
        TextView tvName;
        TextView tvNumber;
        ImageView ivDel;
        int position;
   
    }
}
