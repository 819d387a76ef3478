/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * what the chart reads from a line data set to draw it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet {
	String getLabel();

	int getEntryCount();

	Entry getEntryForIndex(int index);

	int getColor();

	int getFillColor();

	/** Line width in dp. */
	float getLineWidth();

	boolean isDrawFilledEnabled();

	boolean isDrawValuesEnabled();
}
