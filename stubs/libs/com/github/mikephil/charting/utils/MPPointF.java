/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * a point (used as a marker's drawing offset).
 */
package com.github.mikephil.charting.utils;

public class MPPointF {

	public float x;
	public float y;

	public MPPointF(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
