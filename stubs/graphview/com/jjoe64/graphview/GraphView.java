/*
 * Stand-in for GraphView 3's GraphView (com.jjoe64.graphview), which is not served at that version.
 * Written for this project from its callers: a LinearLayout with a plain background that keeps its
 * title, series, label formatter and style; it draws no chart.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends LinearLayout {

	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	private final String title;
	private final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final GraphViewStyle graphViewStyle = new GraphViewStyle();
	private CustomLabelFormatter customLabelFormatter;

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setBackgroundColor(Color.WHITE);
		setMinimumHeight((int) (150 * context.getResources().getDisplayMetrics().density));
	}

	/**
	 * The series is only added to the list; the library's addSeries also redraws the chart, which
	 * never happens here.
	 */
	public void addSeries(GraphViewSeries series) {
		this.series.add(series);
	}

	public void setCustomLabelFormatter(CustomLabelFormatter customLabelFormatter) {
		this.customLabelFormatter = customLabelFormatter;
	}

	public GraphViewStyle getGraphViewStyle() {
		return graphViewStyle;
	}
}
