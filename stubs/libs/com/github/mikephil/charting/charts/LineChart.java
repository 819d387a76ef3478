/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph: a View
 * that draws its LineData as lines (optionally filled) inside the view-port offsets, with axis
 * labels, grid and axis lines, legend and description; a touch selects the nearest value, which
 * goes to the OnChartValueSelectedListener and is shown with the marker.
 */
package com.github.mikephil.charting.charts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public class LineChart extends View {

	private final XAxis xAxis = new XAxis();
	private final YAxis axisLeft = new YAxis();
	private final YAxis axisRight = new YAxis();
	private final Legend legend = new Legend();
	private Description description = new Description();
	private LineData data;
	private MarkerView marker;
	private OnChartValueSelectedListener selectedListener;
	private Highlight highlight;
	private Entry highlighted;
	/**
	 * Starts true, while MPAndroidChart leaves the grid background off until
	 * setDrawGridBackground(true) is called.
	 */
	private boolean drawGridBackground = true;
	private float[] offsets;
	private final RectF content = new RectF();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private float xMin, xMax, yMin, yMax;

	public LineChart(Context context) {
		super(context);
	}

	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LineChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public XAxis getXAxis() {
		return xAxis;
	}

	public YAxis getAxisLeft() {
		return axisLeft;
	}

	public YAxis getAxisRight() {
		return axisRight;
	}

	public Legend getLegend() {
		return legend;
	}

	public void setDescription(Description description) {
		this.description = description;
	}

	public void setDrawGridBackground(boolean enabled) {
		drawGridBackground = enabled;
	}

	/** Fixed distances in px between the view's edges and the drawing area. */
	public void setViewPortOffsets(float left, float top, float right, float bottom) {
		offsets = new float[]{left, top, right, bottom};
		invalidate();
	}

	public void setMarker(MarkerView marker) {
		this.marker = marker;
	}

	public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
		selectedListener = l;
	}

	public void setData(LineData data) {
		this.data = data;
		highlight = null;
		highlighted = null;
		invalidate();
	}

	public LineData getData() {
		return data;
	}

	private float dp(float v) {
		return v * getResources().getDisplayMetrics().density;
	}

	private float toPixelX(float x) {
		return content.left + (x - xMin) / (xMax - xMin) * content.width();
	}

	private float toPixelY(float y) {
		return content.bottom - (y - yMin) / (yMax - yMin) * content.height();
	}

	/** Sets the drawing area and the value range; false when there is nothing to draw. */
	private boolean prepare() {
		if (data == null || data.getEntryCount() == 0) return false;
		// Without setViewPortOffsets the margins are fixed at 40, 15, 15 and 30 dp, whereas
		// MPAndroidChart sizes them from the axis labels and legend.
		float[] o = offsets != null ? offsets : new float[]{dp(40), dp(15), dp(15), dp(30)};
		content.set(o[0], o[1], getWidth() - o[2], getHeight() - o[3]);
		xMin = data.getXMin();
		xMax = data.getXMax();
		if (xMax <= xMin) xMax = xMin + 1;
		yMin = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : data.getYMin();
		// The top is the highest value itself, without the spare room that MPAndroidChart's YAxis
		// adds above it by default.
		yMax = Math.max(data.getYMax(), yMin);
		if (yMax <= yMin) yMax = yMin + 1;
		axisLeft.setLabelMaximum(yMax);
		axisRight.setLabelMaximum(yMax);
		return content.width() > 0 && content.height() > 0;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Null data leaves the view blank, whereas MPAndroidChart draws its no-data text.
		if (!prepare()) return;
		if (drawGridBackground) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(content, paint);
		}
		drawXAxis(canvas);
		drawYAxis(canvas, axisLeft, true);
		drawYAxis(canvas, axisRight, false);
		for (ILineDataSet set : data.getDataSets()) {
			drawDataSet(canvas, set);
		}
		if (highlighted != null) {
			float px = toPixelX(highlighted.getX());
			float py = toPixelY(highlighted.getY());
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(dp(1));
			paint.setColor(Color.rgb(255, 187, 115));
			// Only a vertical highlight line is drawn; MPAndroidChart's line data sets also draw a
			// horizontal one by default.
			canvas.drawLine(px, content.top, px, content.bottom, paint);
			if (marker != null) {
				marker.refreshContent(highlighted, highlight);
				marker.draw(canvas, px, py);
			}
		}
		drawLegendAndDescription(canvas);
	}

	private void drawDataSet(Canvas canvas, ILineDataSet set) {
		int n = set.getEntryCount();
		if (n == 0) return;
		path.reset();
		for (int i = 0; i < n; i++) {
			Entry e = set.getEntryForIndex(i);
			if (i == 0) path.moveTo(toPixelX(e.getX()), toPixelY(e.getY()));
			else path.lineTo(toPixelX(e.getX()), toPixelY(e.getY()));
		}
		if (set.isDrawFilledEnabled()) {
			Path fill = new Path(path);
			fill.lineTo(toPixelX(set.getEntryForIndex(n - 1).getX()), content.bottom);
			fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), content.bottom);
			fill.close();
			paint.setStyle(Paint.Style.FILL);
			// The fill colour is used as it is, without the reduced fill alpha that MPAndroidChart
			// applies by default.
			paint.setColor(set.getFillColor());
			canvas.drawPath(fill, paint);
		}
		// Entries get no circles, which MPAndroidChart's LineDataSet draws by default.
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(set.getLineWidth()));
		paint.setColor(set.getColor());
		canvas.drawPath(path, paint);
		if (set.isDrawValuesEnabled()) {
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(dp(9));
			paint.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < n; i++) {
				Entry e = set.getEntryForIndex(i);
				// Values go through the left axis formatter, not through the data set's own
				// formatter as in MPAndroidChart.
				canvas.drawText(axisLeft.getValueFormatter().getFormattedValue(e.getY()),
						toPixelX(e.getX()), toPixelY(e.getY()) - dp(5), paint);
			}
		}
	}

	private void setupTextPaint(ComponentBase component, Paint.Align align) {
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(component.getTextSize());
		paint.setColor(component.getTextColor());
		paint.setTextAlign(align);
	}

	private void setupLinePaint() {
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(dp(1));
		paint.setColor(Color.GRAY);
	}

	private void drawXAxis(Canvas canvas) {
		if (!xAxis.isEnabled()) return;
		boolean bottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
		float axisY = bottom ? content.bottom : content.top;
		int count = xAxis.getLabelCount();
		for (int i = 0; i < count; i++) {
			float value = xMin + i * (xMax - xMin) / (count - 1);
			float px = toPixelX(value);
			if (xAxis.isDrawGridLinesEnabled()) {
				setupLinePaint();
				canvas.drawLine(px, content.top, px, content.bottom, paint);
			}
			setupTextPaint(xAxis, Paint.Align.CENTER);
			float baseline = bottom ? axisY + xAxis.getYOffset() + xAxis.getTextSize() : axisY - xAxis.getYOffset();
			canvas.drawText(xAxis.getValueFormatter().getFormattedValue(value), px, baseline, paint);
		}
		if (xAxis.isDrawAxisLineEnabled()) {
			setupLinePaint();
			canvas.drawLine(content.left, axisY, content.right, axisY, paint);
		}
	}

	private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
		if (!axis.isEnabled()) return;
		boolean outside = axis.getLabelPosition() == YAxis.YAxisLabelPosition.OUTSIDE_CHART;
		float axisX = left ? content.left : content.right;
		// Labels go away from the drawing area when outside, into it when inside.
		boolean alignRight = left == outside;
		float labelX = axisX + (alignRight ? -dp(5) : dp(5));
		int count = axis.getLabelCount();
		for (int i = 0; i < count; i++) {
			float value = yMin + i * (yMax - yMin) / (count - 1);
			float py = toPixelY(value);
			if (axis.isDrawGridLinesEnabled()) {
				setupLinePaint();
				canvas.drawLine(content.left, py, content.right, py, paint);
			}
			setupTextPaint(axis, alignRight ? Paint.Align.RIGHT : Paint.Align.LEFT);
			canvas.drawText(axis.getValueFormatter().getFormattedValue(value), labelX,
					py + axis.getTextSize() / 2.5f + axis.getYOffset(), paint);
		}
		if (axis.isDrawAxisLineEnabled()) {
			setupLinePaint();
			canvas.drawLine(axisX, content.top, axisX, content.bottom, paint);
		}
	}

	private void drawLegendAndDescription(Canvas canvas) {
		if (legend.isEnabled()) {
			float x = dp(5);
			float y = getHeight() - dp(5);
			for (ILineDataSet set : data.getDataSets()) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(set.getColor());
				canvas.drawRect(x, y - legend.getTextSize(), x + legend.getTextSize(), y, paint);
				x += legend.getTextSize() + dp(4);
				setupTextPaint(legend, Paint.Align.LEFT);
				String label = set.getLabel() != null ? set.getLabel() : "";
				canvas.drawText(label, x, y, paint);
				x += paint.measureText(label) + dp(10);
			}
		}
		if (description.isEnabled() && !description.getText().isEmpty()) {
			setupTextPaint(description, Paint.Align.RIGHT);
			canvas.drawText(description.getText(), getWidth() - dp(5), getHeight() - dp(5), paint);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		// Down and move events only select a value; there is no dragging or zooming, which
		// MPAndroidChart enables by default.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return true;
		if (!prepare() || !content.contains(ev.getX(), ev.getY())) {
			if (highlight != null && action == MotionEvent.ACTION_DOWN) {
				highlight = null;
				highlighted = null;
				if (selectedListener != null) selectedListener.onNothingSelected();
				invalidate();
			}
			return true;
		}
		// The entry nearest to the finger along the x axis, over all data sets.
		Entry best = null;
		float bestDist = Float.MAX_VALUE;
		for (int s = 0; s < data.getDataSets().size(); s++) {
			ILineDataSet set = data.getDataSets().get(s);
			for (int i = 0; i < set.getEntryCount(); i++) {
				Entry e = set.getEntryForIndex(i);
				float dist = Math.abs(toPixelX(e.getX()) - ev.getX());
				if (dist < bestDist) {
					bestDist = dist;
					best = e;
				}
			}
		}
		// Touching the selected entry again keeps it selected, whereas MPAndroidChart clears the
		// highlight on a second tap.
		if (best != null && best != highlighted) {
			highlighted = best;
			// The Highlight is empty, so listeners and the marker cannot read its x, y or data set
			// from it.
			highlight = new Highlight();
			if (selectedListener != null) selectedListener.onValueSelected(best, highlight);
			invalidate();
		}
		return true;
	}
}
