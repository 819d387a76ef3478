/*
 * Draws a filled single-line chart over time, either from GPS positions or from measured points.
 * setOwnData is the entry point: it picks the source and graph type, fills chart entries, writes
 * summary numbers into two caller-given TextViews, and colours the line, fill and Y labels. Every
 * timestamp becomes whole seconds counted from midnight UTC on 1 January of the year before its
 * own. The X-axis formatter turns such a value back into a UTC hour and minute.
 */
package cz.ixvovo.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.GPSPoloha;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class LineChartGraph extends LineChart {

    /**
     * Must be set before setOwnData; with GPS data, only VYSKA or RYCHLOST produce any entries.
     */
    TypeGraph type;
    /**
     * Smallest and largest X value of the last data set, reset on every setOwnData call; stays
     * Long.MAX_VALUE if no entry was added.
     */
    long minTime;
    long maxTime;


    public TypeGraph getType() {
        return type;
    }

    public void setType(TypeGraph type) {
        this.type = type;
    }

    public long getMinTime() {
        return minTime;
    }

    public LineChartGraph(Context context) {
        super(context);

        initChart();
    }

    public LineChartGraph(Context context, AttributeSet attrs) {
        super(context, attrs);

        initChart();
    }

    public LineChartGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initChart();
    }

    /**
     * Shared by all three constructors: transparent background, no legend or description, five
     * forced X labels at the bottom, and only a left Y axis starting at 0 with four forced labels.
     */
    private void initChart(){

        //  odebrani barvy z pozadi grafu
        setBackgroundColor(Color.parseColor("#00ffffff"));        //Barva pozadi grafu
        setDrawGridBackground(false);           //Barva pozadi
        Legend l = getLegend();
        l.setEnabled(false);

        setViewPortOffsets(KJPda.convertToDp(35), 50, KJPda.convertToDp(35), 50); //Nastaveni velikosti grafu

        Description description = new Description();
        description.setText("");
        setDescription(description);                                          // desc pro graf

        //X Axis
        XAxis xAxis = getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);                                  //Pozice osy
        xAxis.setTextSize(12);                                                          // Velikost textu
        xAxis.setTextColor(Color.parseColor("#989898"));                                //Barva textu
        xAxis.setDrawAxisLine(true);                                                    // Rysovat osu grafu hlavni osu x
        xAxis.setDrawGridLines(true);                                                   // Rysovat vedlejsi osy
        xAxis.setLabelCount(5, true);                                                   // Pocet popisku
        xAxis.setValueFormatter(new MyCustomXAxisValueFormatter());

        //Y right axis
        YAxis rightAxis = getAxisRight();
        rightAxis.setEnabled(false);

        //Y left axis
        YAxis leftAxis = getAxisLeft();
        leftAxis.setTextSize(12);                                                          // Velikost textu
        leftAxis.setTextColor(Color.parseColor("#00C2C7"));                                //Barva textu
        leftAxis.setAxisMinimum(0);
        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(true);
        leftAxis.setLabelCount(4, true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setYOffset(-8);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        leftAxis.getRequiredWidthSpace(p);

    }

    /**
     * GPS positions win when both lists are given; points are used only when gpsPolohy is null.
     * Colours are parsed with Color.parseColor, so malformed strings throw
     * IllegalArgumentException.
     */
    public void setOwnData(List<GPSPoloha> gpsPolohy, List<Bod> body, TextView maxHodnota,
                           TextView minHodnota, String colorFrameLine, String colorAreaLine) {

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();

        minTime = Long.MAX_VALUE;
        maxTime = Integer.MIN_VALUE;
        ArrayList<Entry> vals1 = new ArrayList<Entry>();
        ArrayList<Entry> cpoyOfVal1 = new ArrayList<Entry>();

        if (gpsPolohy != null)
        {
            if (type == TypeGraph.RYCHLOST)
            {
                setSpeedData(gpsPolohy, vals1, maxHodnota, minHodnota);
            }
            else if (type == TypeGraph.VYSKA)
            {
                setVyskaData(gpsPolohy, vals1, maxHodnota, minHodnota);
            }
        }
        else if(body != null)
        {
            int max = 0;
            float result = 0.00f;
                for (Bod b : body)
                {
                    // The epoch seconds are shifted by the start of the previous year to keep X
                    // values small. A float Entry holds values under two years of seconds to
                    // within a few seconds, whereas raw epoch seconds would be rounded to about
                    // two minutes. The shift is whole days, so the time of day survives: a reading
                    // at 10:30 UTC becomes some multiple of 86400 plus 37800.
                    int time = (int)(Utils.getDate(b.Datum).getTime() / 1000);
                    time = time - getTimeToYear(Utils.getYear(b.Datum));        // UTC
                    if (minTime > time)
                        minTime = time;

                    if (maxTime < time)
                        maxTime = time;

                    vals1.add(new Entry(time, b.Hodnota));

                    if (Math.round(b.Hodnota) > max)
                        max = Math.round(b.Hodnota);

                    result = result + b.Hodnota;
                }

            // body must not be empty here, as its size is the divisor. The min field gets the
            // integer average instead of a minimum. For values 1.4, 2.6 and 3.0 the sum 7.0 gives
            // 7 / 3 = 2, and max is 3. max starts at 0, so all-negative values show 0.
            int avg = Math.round(result) / body.size();
            minHodnota.setText(avg + "");
            maxHodnota.setText(max + "");
        }

        // Replaces the Y label colour set in initChart with the fill colour.
        setYAxisTextColor(Color.parseColor(colorAreaLine));
        // The data set receives fresh Entry copies rather than the objects collected in vals1.
        for (Entry e : vals1)
        {
            cpoyOfVal1.add(new Entry(e.getX(), e.getY()));
        }

        // Nastaveni barvy ramecku grafu a jeho plochy
        LineDataSet set1 = new LineDataSet(cpoyOfVal1, "DataSet ");
        set1.setLineWidth(1f);
        set1.setDrawValues(false);

        set1.setDrawFilled(true);

        set1.setColor(Color.parseColor(colorFrameLine));
        set1.setFillColor(Color.parseColor(colorAreaLine));

        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);

        // set data
        this.setData(data);
        this.invalidate();
    }

    /**
     * Shows only the top speed, formatted with km/h; minHodnota is left untouched. With an empty
     * list the text would be Integer.MIN_VALUE.
     */
    private void setSpeedData(List<GPSPoloha> gpsPolohy, ArrayList<Entry> vals1, TextView maxHodnota, TextView minHodnota)
    {
        int max =  Integer.MIN_VALUE;
        for (GPSPoloha g : gpsPolohy)
        {
            int time = (int)(Utils.getDate(g.Cas).getTime() / 1000);
            time = time - getTimeToYear(Utils.getYear(g.Cas));  // UTC
            if (minTime > time)
                minTime = time;

            if (maxTime < time)
                maxTime = time;

            vals1.add(new Entry(time, g.Rychlost));

            if (g.Rychlost > max)
                max = g.Rychlost;
        }
        maxHodnota.setText(TextFormatter.formatTrackDetailText(getContext(), max + "", "km/h"));
    }

    /**
     * Both extremes are shown as plain numbers without a unit.
     */
    private void setVyskaData(List<GPSPoloha> gpsPolohy, ArrayList<Entry> vals1, TextView maxHodnota, TextView minHodnota)
    {
        int max =  Integer.MIN_VALUE;
        int min =  Integer.MAX_VALUE;
        for (GPSPoloha g : gpsPolohy)
        {
            int time = (int)(Utils.getDate(g.Cas).getTime() / 1000);
            time = time - getTimeToYear(Utils.getYear(g.Cas));  // UTC

            if (minTime > time)
                minTime = time;

            if (maxTime < time)
                maxTime = time;

            vals1.add(new Entry(time, g.Vyska));

            if (g.Vyska > max)
                max = g.Vyska;

            if (g.Vyska < min)
                min = g.Vyska;
        }

        minHodnota.setText(min + "");
        maxHodnota.setText(max + "");
    }

    private void setYAxisTextColor(int color)
    {
        YAxis leftAxis = getAxisLeft();
        leftAxis.setTextColor(color);      // Barva textu na ose y
    }

    /**
     * Clearing the calendar zeroes the hours, minutes, seconds and milliseconds, so the result is
     * exactly midnight UTC on 1 January of year - 1, in epoch seconds.
     */
    private int getTimeToYear(int year)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("UTC"));  // Set timezone as UTC
        c.clear();                                  // Clear all fields
        c.set(year - 1, 0, 1);
        long miliesTime = c.getTimeInMillis();

        return (int)(miliesTime / 1000);
    }

    class MyCustomXAxisValueFormatter extends ValueFormatter
    {
        @Override
        public String getFormattedValue(float value)
        {
            // The float is cut to whole seconds, and the long multiplier keeps the millisecond
            // product from overflowing int. Since the offset removed earlier is whole days, H:mm
            // in UTC gives the original time of day, for example 37800 plus any multiple of 86400
            // prints 10:30.
            long miliesTime = (int)value * 1000L;

            SimpleDateFormat formatter = new SimpleDateFormat("H:mm");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC")); // Set timezone as UTC
            return formatter.format(miliesTime);
        }
    }

    /**
     * Only VYSKA and RYCHLOST are handled by setOwnData.
     */
    public enum TypeGraph
    {
        VYSKA,
        RYCHLOST,
        STAV_NADRZE,
        OTACKY
    }
}
