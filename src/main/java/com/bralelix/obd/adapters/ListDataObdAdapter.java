/*
 * Shows PID readings as rows of name, value and unit. getView looks up the display name and unit
 * for the PID's type through AllPids, formats the stored value string, and applies the Kirvy-Light
 * font on each bind. Row views are recycled through a holder kept as the view's tag.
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
import com.bralelix.obd.models.AllPids;
import com.bralelix.obd.models.PID;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ListDataObdAdapter extends BaseAdapter{

    private Context context;
    private ArrayList<PID> listData;
 
    /*
     * Constructor de la clase
     */
    public ListDataObdAdapter(
    		Context context, 
    		ArrayList<PID> listPidsToDisplay) {

        this.context = context;
        this.listData = listPidsToDisplay;
    }
 
    public int getCount() {
        return this.listData.size();
    }
 
    public PID getItem(int position) {
        return this.listData.get(position);
    }
 
    public long getItemId(int position) {
        return position;
    }
 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
		ListDataObdHolder listHolder = null;
    	
		if (convertView == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			convertView = mInflater.inflate(R.layout.row_route_detail_data, null);
	
			listHolder = new ListDataObdHolder();
			
			listHolder.pidName = (TextView) convertView.findViewById(R.id.row_detail_route_data_name);
			listHolder.pidValue = (TextView) convertView.findViewById(R.id.row_detail_route_data_value);
			listHolder.pidUnit = (TextView) convertView.findViewById(R.id.row_detail_route_data_units);
	
			convertView.setTag(listHolder);
			
		} else {
			listHolder = (ListDataObdHolder) convertView.getTag();
		}
		
		// The font is loaded from assets on every bind, not only when a row is inflated.
		Typeface kirvyLight = Typeface.createFromAsset(context.getAssets(), "fonts/Kirvy-Light.otf");

		PID p = this.getItem(position);
	
		listHolder.pidName.setText(AllPids.getNameOfPid(p.getType()));
		
		// Valor
		double numero = Double.parseDouble(p.getValue());
		// The value string must parse as a double, or a NumberFormatException escapes getView. A
		// non-zero remainder modulo 1 marks a fractional value, rendered with pattern 0.00 in the
		// default locale, so 12.5 gives "12.50". Whole values show the original string, so "90"
		// stays "90" and "90.0" stays "90.0".
		if(numero%1 != 0){ // Dividir en decimales
			if(numero>999) {
				listHolder.pidValue.setText(numero+"");
			}
			// Decima, se muestran decimales
			DecimalFormat df = new DecimalFormat("0.00");
			listHolder.pidValue.setText(df.format(numero));
		} else {
			listHolder.pidValue.setText(p.getValue());
		}
		
		// Unidad de medida
		String unit = AllPids.getUnitOfPid(p.getType());
		// A PID with no unit gets an empty string, so a recycled row does not keep the unit of the
		// row it last showed.
		if(unit != null){
			listHolder.pidUnit.setText(unit);
		} else {
			listHolder.pidUnit.setText("");
		}
		
		
		listHolder.pidName.setTypeface(kirvyLight);
		listHolder.pidValue.setTypeface(kirvyLight);
		listHolder.pidUnit.setTypeface(kirvyLight);
		
   
		return convertView;
    
    }
    
    private static class ListDataObdHolder {
    	
        TextView pidName;
        TextView pidValue;
        TextView pidUnit;
        
   
    }
 
 
}
