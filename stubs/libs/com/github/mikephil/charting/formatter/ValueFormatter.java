/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * turns an axis value into its label; subclasses override getFormattedValue.
 */
package com.github.mikephil.charting.formatter;

public class ValueFormatter {

	/** Whole numbers without decimals, others with one. */
	public String getFormattedValue(float value) {
		if (value == Math.rint(value)) return String.valueOf((long) value);
		return String.format("%.1f", value);
	}
}
