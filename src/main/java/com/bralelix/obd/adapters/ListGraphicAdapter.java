/*
 * Renders a list of Graphic items, each row a title above a line chart built with the GraphView
 * library. Every bind creates a fresh LineGraphView from the item's values. It styles the chart
 * with a red series, a transparent grid and a custom Y-axis label formatter, then adds it to the
 * row's LinearLayout. Recycled rows are emptied first, so only one chart sits in a row.
 */
package com.bralelix.obd.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralelix.obd.R;
import com.bralelix.obd.models.Graphic;
import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphView.GraphViewData;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ListGraphicAdapter extends BaseAdapter {
	
	private ArrayList<Graphic> listGraphics;
    private Context context;
 
    public ListGraphicAdapter(
    					Context context, 
    					ArrayList<Graphic> listGraphics) {
    	
        this.listGraphics = listGraphics;
        this.context = context;
        
    }
 
    public int getCount() {
    	
        return this.listGraphics.size();
        
    }
 
    public Graphic getItem(int position) {
    	
        return this.listGraphics.get(position);
        
    }
 
    public long getItemId(int position) {
    	
        return position;
        
    }
 
    
 	@Override
    public View getView(int position, View view, ViewGroup parent) {
    	
		ListGraphicHolder listHolder = null;
    	
		if (view == null) {
			
			LayoutInflater mInflater = 
					(LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			
			view = mInflater.inflate(R.layout.row_graphic, null);
	
			listHolder = new ListGraphicHolder();
			
			listHolder.ll = (LinearLayout)view.findViewById(R.id.ll_row_graphic);
			listHolder.tv = (TextView)view.findViewById(R.id.row_graphic_title_text);
	
			view.setTag(listHolder);
			
		} else {
			
			listHolder = (ListGraphicHolder) view.getTag();
			
			// Borrar gráficas antiguas
			listHolder.ll.removeAllViews();
		
		}
		
		Graphic g = this.getItem(position);
    	
		Typeface kirvyLight = Typeface.createFromAsset(this.context.getAssets(), "fonts/Kirvy-Light.otf");

		listHolder.tv.setText(g.getName());
		listHolder.tv.setTypeface(kirvyLight);
		
		// series data, one point every 5 units on the X axis
		int num = g.getListValues().size();
		// An empty value list gives an empty array and a chart with no points.
		GraphViewData[] data = new GraphViewData[num];
		
		for(int i = 0; i<num; i++){
			// Points sit at x = 0, 5, 10…; e.g. four values give x = 0, 5, 10, 15. A null value
			// throws on unboxing.
			data[i] = new GraphViewData(i*5, g.getListValues().get(i));
		}
		  
		GraphViewSeries serie = new GraphViewSeries(data);
		serie.getStyle().color = Color.parseColor("#E62314");
      
		GraphView graphView = new LineGraphView(
        		this.context // context
              , "" // heading
      	);

		graphView.setCustomLabelFormatter(new CustomLabelFormatter() {
	        @Override
	        public String formatLabel(double value, boolean isValueX) {
	        	String s = null;
	            // Only Y labels are formatted here; X labels get null. Fractional values above 999
	            // are truncated to whole numbers, so 1234.7 gives "1234". Smaller fractions get
	            // two decimals, so 3.14159 gives "3.14". Whole values print without decimals, so
	            // 7.0 gives "7".
	            if (!isValueX) {
		    		if(value%1 != 0){ // Dividir en decimales
			    		// Unidades, se omiten decimales
			    		if(value>999) {
			    			s = (long) value+"";
			    		} else {
			    			// Decima, se muestran decimales
			    			DecimalFormat df = new DecimalFormat("0.00");
			    			s = df.format(value);
			    		}
			    	} else {
			    		s = (long) value+"";
			    	}
	            }
	            // no format/
	            return s;
	        }
		});
		
		// With more than six points the X axis shows at most six labels; shorter series use the
		// library's default count.
		if(num > 6){
			graphView.getGraphViewStyle().setNumHorizontalLabels(6);
		}
    	
		graphView.addSeries(serie); // data
		graphView.getGraphViewStyle().setGridColor(Color.parseColor("#00cccccc")); // disable grid colors
		// The same fixed width for Y labels in every row keeps the plotting areas of different
		// charts lined up.
		graphView.getGraphViewStyle().setVerticalLabelsWidth(100);
    	
		listHolder.ll.addView(graphView);
		
   
		return view;
    
    }
	
	/**
	 * Adds m minutes to an "HH:mm" string and returns the result in the same format, wrapping past
	 * midnight, so "23:50" plus 15 gives "00:05". A parse failure is only logged.
	 */
	private String addMinutesToTime(String initTime, int m){
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Date d = null;
		try {
			d = df.parse(initTime);
		} catch (Exception e) {
			Log.d("Error","Error al parsear date en ListGraphicAdapter");
		}
		
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(d);
	    cal.add(Calendar.MINUTE, m);
	    
		return df.format(cal.getTime());
	}
    
    private static class ListGraphicHolder {
    	
        TextView tv;
        LinearLayout ll; 
   
    }

}
