/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * a view inflated from a layout and drawn by the chart at the selected value.
 */
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

public class MarkerView extends RelativeLayout {

	public MarkerView(Context context, int layoutResource) {
		super(context);
		LayoutInflater.from(context).inflate(layoutResource, this);
	}

	/** Called before each drawing with the selected entry; subclasses fill their views here. */
	public void refreshContent(Entry e, Highlight highlight) {
	}

	/** Where the marker's top-left corner goes, relative to the point. */
	public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
		return new MPPointF(0, 0);
	}

	/** Lays the view out at its wanted size and draws it at the point plus the offset. */
	public void draw(Canvas canvas, float posX, float posY) {
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
		MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
		int save = canvas.save();
		canvas.translate(posX + offset.x, posY + offset.y);
		draw(canvas);
		canvas.restoreToCount(save);
	}
}
