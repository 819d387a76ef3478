/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * label count, grid and axis lines, label formatter and an optional fixed minimum.
 */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase extends ComponentBase {

	protected int labelCount = 6;
	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected ValueFormatter valueFormatter = new ValueFormatter();
	protected Float axisMinimum;

	/** Labels sit evenly from the lowest to the highest value; force is accepted as given. */
	public void setLabelCount(int count, boolean force) {
		labelCount = Math.max(2, count);
	}

	public int getLabelCount() {
		return labelCount;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		valueFormatter = formatter != null ? formatter : new ValueFormatter();
	}

	public ValueFormatter getValueFormatter() {
		return valueFormatter;
	}

	public void setAxisMinimum(float min) {
		axisMinimum = min;
	}

	/** The fixed minimum, or null to start at the lowest value. */
	public Float getAxisMinimum() {
		return axisMinimum;
	}
}
