/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * the entries of one line with its colours and options.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {

	private final List<Entry> entries;
	private final String label;
	private int color = Color.rgb(140, 234, 255);
	private int fillColor = Color.rgb(140, 234, 255);
	/**
	 * Defaults to 1 dp, while MPAndroidChart's line data sets start at 2.5 dp.
	 */
	private float lineWidth = 1f;
	private boolean drawFilled;
	private boolean drawValues = true;

	public LineDataSet(List<Entry> entries, String label) {
		this.entries = entries != null ? entries : new ArrayList<Entry>();
		this.label = label;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setLineWidth(float width) {
		lineWidth = width;
	}

	public void setDrawFilled(boolean filled) {
		drawFilled = filled;
	}

	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getEntryCount() {
		return entries.size();
	}

	@Override
	public Entry getEntryForIndex(int index) {
		return entries.get(index);
	}

	@Override
	public int getColor() {
		return color;
	}

	@Override
	public int getFillColor() {
		return fillColor;
	}

	@Override
	public float getLineWidth() {
		return lineWidth;
	}

	@Override
	public boolean isDrawFilledEnabled() {
		return drawFilled;
	}

	@Override
	public boolean isDrawValuesEnabled() {
		return drawValues;
	}
}
