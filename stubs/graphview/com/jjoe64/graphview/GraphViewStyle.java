/*
 * Stand-in for GraphView 3's GraphViewStyle (com.jjoe64.graphview), which is not served at that
 * version. Written for this project from its callers: it keeps the chart settings it is given.
 */
package com.jjoe64.graphview;

public class GraphViewStyle {

	private int numHorizontalLabels;
	private int gridColor = 0xff888888;
	private int verticalLabelsWidth;

	public void setNumHorizontalLabels(int numHorizontalLabels) {
		this.numHorizontalLabels = numHorizontalLabels;
	}

	public void setGridColor(int gridColor) {
		this.gridColor = gridColor;
	}

	public void setVerticalLabelsWidth(int verticalLabelsWidth) {
		this.verticalLabelsWidth = verticalLabelsWidth;
	}
}
