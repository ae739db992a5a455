/*
 * Backs a list of Bluetooth devices, one row per BluetoothDevice showing its name and hardware
 * address. Each new row is inflated once, its two text views are cached in a holder kept as the
 * view's tag, and the Kirvy-Light font is applied. Recycled rows reuse the holder and only have
 * their text replaced. Positions index straight into the list passed to the constructor.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bralelix.obd.R;

import java.util.ArrayList;

public class ListBluetoothAdapter extends BaseAdapter {
	
    private Context context;
    private ArrayList<BluetoothDevice> deviceList;
 
    public ListBluetoothAdapter(
    					Context context, 
    					ArrayList<BluetoothDevice> deviceList){
    	
        this.context = context;
        this.deviceList = deviceList;
        
    }
 
    public int getCount() {
    	
        return this.deviceList.size();
        
    }
 
    public BluetoothDevice getItem(int position) {
    	
        return this.deviceList.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        // Ids equal positions, so they identify a slot in the list, not a device.
        return position;
        
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ListBluetoothHolder holder = null;
    	
		if (convertView == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.row_bluetooth_list, null);
	
			holder = new ListBluetoothHolder();
			
			holder.tvName = (TextView) convertView.findViewById(R.id.row_bluetooth_list_name);
			holder.tvMAC = (TextView) convertView.findViewById(R.id.row_bluetooth_mac_address);
			
			Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");
			
			holder.tvName.setTypeface(kirvyLight);
			holder.tvMAC.setTypeface(kirvyLight);
	
			convertView.setTag(holder);
			
		} else {
			
			holder = (ListBluetoothHolder) convertView.getTag();
		
		}
    	
		BluetoothDevice d = this.getItem(position);
	
		// getName can return null for a device whose name is unknown, in which case the name text
		// is left empty; the address is what tells devices apart.
		holder.tvName.setText(d.getName());
		holder.tvMAC.setText(d.getAddress());
   
		return convertView;
    
    }
    
    private class ListBluetoothHolder {
    	
        TextView tvName;
        TextView tvMAC;
   
    }

	
	
}
