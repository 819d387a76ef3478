/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * a vertical axis.
 */
package com.github.mikephil.charting.components;

import android.graphics.Paint;

public class YAxis extends AxisBase {

	public enum YAxisLabelPosition { OUTSIDE_CHART }

	private YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
	/** Highest label value drawn so far; its label is the widest one. */
	private float labelMaximum;

	public YAxis() {
		yOffset = 0;
	}

	public void setPosition(YAxisLabelPosition position) {
		this.position = position;
	}

	public YAxisLabelPosition getLabelPosition() {
		return position;
	}

	public void setLabelMaximum(float max) {
		labelMaximum = max;
	}

	/** Width in px the labels need beside the chart (with the paint set to the label size). */
	public float getRequiredWidthSpace(Paint p) {
		p.setTextSize(textSize);
		float min = axisMinimum != null ? axisMinimum : 0;
		float w = Math.max(p.measureText(valueFormatter.getFormattedValue(labelMaximum)),
				p.measureText(valueFormatter.getFormattedValue(min)));
		return w + 2 * dp(5);
	}
}
