/*
 * Stand-in for MPAndroidChart (not served), from the calls in LineChartGraph and FragTrackGraph:
 * the legend (a colour square and the label of each data set).
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
