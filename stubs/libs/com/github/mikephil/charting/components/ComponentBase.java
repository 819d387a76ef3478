/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * what axes, legend and description share: on/off, text size and colour, vertical text offset.
 */
package com.github.mikephil.charting.components;

import android.content.res.Resources;
import android.graphics.Color;

public abstract class ComponentBase {

	protected boolean enabled = true;
	protected float textSize = dp(10);
	protected int textColor = Color.BLACK;
	protected float yOffset = dp(5);

	static float dp(float dp) {
		return dp * Resources.getSystem().getDisplayMetrics().density;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** Size in dp. */
	public void setTextSize(float size) {
		textSize = dp(size);
	}

	/** Size in px. */
	public float getTextSize() {
		return textSize;
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public int getTextColor() {
		return textColor;
	}

	/** Offset in dp. */
	public void setYOffset(float offset) {
		yOffset = dp(offset);
	}

	/** Offset in px. */
	public float getYOffset() {
		return yOffset;
	}
}
