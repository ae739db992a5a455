/*
 * Stand-in for GraphView 3's LineGraphView (com.jjoe64.graphview), which is not served at that
 * version. Written for this project from its callers: the line chart kind of the plain GraphView.
 */
package com.jjoe64.graphview;

import android.content.Context;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}
}
