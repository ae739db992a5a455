/*
 * Stand-in for GraphView 3's CustomLabelFormatter (com.jjoe64.graphview), which is not served at that
 * version. Written for this project from its callers: a null answer means the default label.
 */
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
	String formatLabel(double value, boolean isValueX);
}
