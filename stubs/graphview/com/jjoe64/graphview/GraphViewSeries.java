/*
 * Stand-in for GraphView 3's GraphViewSeries (com.jjoe64.graphview), which is not served at that
 * version. Written for this project from its callers: the points of one line and its style.
 */
package com.jjoe64.graphview;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {

	private final GraphViewData[] values;
	private final GraphViewSeriesStyle style = new GraphViewSeriesStyle();

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values;
	}

	public GraphViewSeriesStyle getStyle() {
		return style;
	}

	public static class GraphViewSeriesStyle {
		public int color = 0xff0077cc;
	}
}
