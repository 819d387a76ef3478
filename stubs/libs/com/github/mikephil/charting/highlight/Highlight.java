/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * the selected value of a chart.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
}
