/*
 * Shows the charts and summary figures for one track through a two-step load on this fragment's
 * LoaderManager. The track loader's id is the track id. When its row arrives it fills trasa, calls
 * getBodyTrasy, and then restarts a second loader for the track's point list. When the point list
 * arrives, the speed and altitude charts get the GPS positions, and the RPM and tank charts get
 * their own point lists. Each chart has a CustomMarkerView that labels a tapped point with its
 * time and a rounded value in the unit for that chart type.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.FAScreen;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.TextFormatter;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Bod;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.SeznamBodu;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.view.LineChartGraph;

import java.sql.Date;
import java.util.List;

/**
 * Shows the speed, altitude, RPM and tank-level charts for one track. It reads the track row
 * first, then the track's point list, using two loaders on the fragment's own LoaderManager.
 */
public class FragTrackGraph extends FragmentRoot implements LoaderManager.LoaderCallbacks<Cursor>,
        SaveTask.OnSaveTaskEndListener {

    private TextView mTextViewAverageSpeed;
    private TextView mTextViewMaxSpeed;
    private TextView mTextViewMinVyska;
    private TextView mTextViewMaxVyska;
    private TextView mTextViewAverageOtacky;
    private TextView mTextViewMaxOtacky;
    private TextView mTextViewAverageStavyNadrze;
    private TextView mTextViewMaxStavyNadrze;
    private TextView mTextViewOtackyTitle;
    private TextView mTextViewNadrzTitle;
    /**
     * Each chart has its TypeGraph set in onCreateView, and getGraphYValue reads that type back to
     * pick the unit shown in the marker.
     */
    LineChartGraph mLineChartRychlost;
    LineChartGraph mLineChartVyska;
    LineChartGraph mLineChartOtacky;
    LineChartGraph mLineChartNadrz;

    LinearLayout mLayoutSelectedNadrz, mLayoutStatisticNadrz;
    LinearLayout mLayoutSelectedOtacky, mLayoutStatisticOtacky;
    LinearLayout mLayoutSelectedSpeed, mLayoutStatisticSpeed;
    LinearLayout mLayoutSelectedVyska, mLayoutStatisticVyska;
    long minTime;
    /**
     * Set only by the track-row branch of onLoadFinished and read by the point-list branch for the
     * average speed; the point loader is started only after this is assigned.
     */
    Trasa trasa;
    int trasaId;
    /**
     * Derived from the decimal text of the track id, so track 7 gives "7".hashCode() = 55 and
     * track 12 gives 31*49+50 = 1569; onCreateLoader tests trasaId first and this value second.
     */
    int hashTrasaId;

    /**
     * The id goes into the arguments bundle under "trackId" because Android keeps fragment
     * arguments when it recreates the fragment, and onCreate reads it back from there.
     */
    public static FragTrackGraph newInstance(int id) {
        FragTrackGraph f = new FragTrackGraph();
        Bundle args = new Bundle();
        args.putInt("trackId", id);
        f.setArguments(args);
        Log.e("FragTrackGraph", "newInstance - " + id);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance; a fragment built any other way has no bundle to
        // read here.
        trasaId = getArguments().getInt("trackId");
        // separate loader id for the list of points of this track
        hashTrasaId = String.valueOf(trasaId).hashCode();
        Log.e("FragTrackGraph", "onCreate - " + trasaId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The loader id is the track id itself. The loaders live on this fragment's own
        // manager, so they are not shared with other track pages and end with the fragment.
        LoaderManager.getInstance(this).initLoader(trasaId, null, this);
        Log.e("FragTrackGraph", "onActivityCreated - " + trasaId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.track_detail_graphs, container, false);

        Log.e("FragTrackGraph", "onCreateView - " + trasaId);

        mLayoutStatisticNadrz = (LinearLayout) v.findViewById(R.id.layout_statistic_nadrz);
        mLayoutStatisticOtacky = (LinearLayout) v.findViewById(R.id.layout_statistic_otacky);
        mLayoutStatisticSpeed = (LinearLayout) v.findViewById(R.id.layout_statistic_speed);
        mLayoutStatisticVyska = (LinearLayout) v.findViewById(R.id.layout_statistic_vyska);

        mLayoutSelectedNadrz = (LinearLayout) v.findViewById(R.id.layout_selected_nadrz);
        mLayoutSelectedOtacky = (LinearLayout) v.findViewById(R.id.layout_selected_otacky);
        mLayoutSelectedSpeed = (LinearLayout) v.findViewById(R.id.layout_selected_speed);
        mLayoutSelectedVyska = (LinearLayout) v.findViewById(R.id.layout_selected_vyska);

        mLineChartRychlost = (LineChartGraph) v.findViewById(R.id.line_chart_polohy);
        mLineChartRychlost.setType(LineChartGraph.TypeGraph.RYCHLOST);
        // Each chart gets its own marker bound to that chart, so the marker can ask the chart for
        // its type when choosing the unit.
        CustomMarkerView customMarkerViewRychlost = new CustomMarkerView(getActivity(), mLineChartRychlost);
        mLineChartRychlost.setMarker(customMarkerViewRychlost);

        // Selecting a speed value only logs its Y; the marker display is done by CustomMarkerView.
        mLineChartRychlost.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                Log.d("onValueSelected", "" + e.getY());
            }

            @Override
            public void onNothingSelected() {

            }
        });

        mLineChartVyska = (LineChartGraph) v.findViewById(R.id.line_chart_vyska);
        mLineChartVyska.setType(LineChartGraph.TypeGraph.VYSKA);
        CustomMarkerView customMarkerViewVyska = new CustomMarkerView(getActivity(), mLineChartVyska);
        mLineChartVyska.setMarker(customMarkerViewVyska);

        mLineChartOtacky = (LineChartGraph) v.findViewById(R.id.line_chart_otacky);
        mLineChartOtacky.setType(LineChartGraph.TypeGraph.OTACKY);
        CustomMarkerView customMarkerViewOtacky = new CustomMarkerView(getActivity(), mLineChartOtacky);
        mLineChartOtacky.setMarker(customMarkerViewOtacky);

        mLineChartNadrz = (LineChartGraph) v.findViewById(R.id.line_chart_nadrz);
        mLineChartNadrz.setType(LineChartGraph.TypeGraph.STAV_NADRZE);
        CustomMarkerView customMarkerViewStavNadrze = new CustomMarkerView(getActivity(), mLineChartNadrz);
        mLineChartNadrz.setMarker(customMarkerViewStavNadrze);

        mTextViewAverageSpeed = (TextView) v.findViewById(R.id.text_average_speed);
        mTextViewMaxSpeed = (TextView) v.findViewById(R.id.text_max_speed);
        mTextViewMinVyska = (TextView) v.findViewById(R.id.text_average_vyska);
        mTextViewMaxVyska = (TextView) v.findViewById(R.id.text_max_vyska);
        mTextViewAverageOtacky = (TextView) v.findViewById(R.id.text_average_otacky);
        mTextViewMaxOtacky = (TextView) v.findViewById(R.id.text_max_otacky);
        mTextViewAverageStavyNadrze = (TextView) v.findViewById(R.id.text_average_nadrz);
        mTextViewMaxStavyNadrze = (TextView) v.findViewById(R.id.text_max_nadrz);

        mTextViewOtackyTitle = (TextView) v.findViewById(R.id.otacky_title);
        mTextViewNadrzTitle = (TextView) v.findViewById(R.id.nadrz_title);
        return v;

    }

    /**
     * Hides the chart, its selected-value row, its statistics row and its title together, so a
     * track without RPM data leaves no empty section.
     */
    private void hideGrafOtacky() {
        mLineChartOtacky.setVisibility(View.GONE);
        mLayoutSelectedOtacky.setVisibility(View.GONE);
        mLayoutStatisticOtacky.setVisibility(View.GONE);
        mTextViewOtackyTitle.setVisibility(View.GONE);
    }

    /**
     * Does the same as hideGrafOtacky for the four tank-level views.
     */
    private void hideGrafNadrze() {
        mLineChartNadrz.setVisibility(View.GONE);
        mLayoutSelectedNadrz.setVisibility(View.GONE);
        mLayoutStatisticNadrz.setVisibility(View.GONE);
        mTextViewNadrzTitle.setVisibility(View.GONE);
    }

    @Override
    public void onUnitChanged() {

    }

    /**
     * Reports this screen to Firebase Analytics each time the page resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.e("FragTrackGraph", "onResume - " + trasaId);

        final FirebaseAnalytics fa = KJPda.getApplication().getFirebaseAnalytics();
        fa.setCurrentScreen(getActivity(), FAScreen.ZobrazeniGrafuKTrase.toString(), null);
        Log.d("FAScreen", "ZobrazeniGrafuKTrase");
    }


    /**
     * Maps the two loader ids to their queries: the track id gets the single track row, and
     * hashTrasaId gets the point list for the same track; any other id gets no loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == trasaId) {
            return TrasyMeta.getTrasaLoader(trasaId, getActivity());
        } else if (id == hashTrasaId) {
            return SeznamBoduMeta.getSeznamById(getActivity(), trasaId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == trasaId) {
            Log.e("FragTrackGraph", "onLoadFinished - trasa: " + trasaId);
            // An empty cursor leaves trasa unset and starts no point loader, so the charts stay
            // empty.
            if (cursor.moveToFirst()) {
                trasa = TrasyMeta.makeTrasa(cursor);

                // Without an attached activity there is no fragment manager or context for the
                // calls below, so the point load is skipped.
                if (getActivity() != null) {
                    trasa.getBodyTrasy(getActivity().getSupportFragmentManager(), this, trasaId);
                    // initLoader on an existing id would reuse the old loader and its last result,
                    // so destroying it first makes each new track row start a fresh point-list
                    // query.
                    LoaderManager.getInstance(this).destroyLoader(hashTrasaId);
                    LoaderManager.getInstance(this).initLoader(hashTrasaId, null, this);
                }
            }
        } else if (loader.getId() == hashTrasaId) {
            // The progress dialog is dismissed before the cursor is checked, so it also closes
            // when the point list is empty.
            DialogHelper.INSTANCE.dismissProgressDialog();

            if (cursor.moveToFirst()) {
                //setup chart
                SeznamBodu seznamBodu = SeznamBoduMeta.make(cursor);
                if (seznamBodu != null) {
                    List<GPSPoloha> body = seznamBodu.Polohy;
                    if (body != null && body.size() > 0) {
                        Log.e("FragTrackGraph", trasaId + " - onLoadFinished - seznamBodu count: " + body.size());

                        // Uses the average stored on the track, one decimal in the default locale,
                        // for example 42.37 becomes "42.4" (or "42,4" where the comma is the
                        // decimal mark).
                        mTextViewAverageSpeed.setText(TextFormatter.formatTrackDetailText(getActivity(),
                                    String.format("%.1f", trasa.getAverageSpeed()) + "", "km/h"));

                        Log.e("LineChart", "setOwnData rychlost a vyska");
                        // Speed and altitude take the GPS positions as the first list and null as
                        // the second; the colour pairs repeat one RGB value, first opaque and then
                        // with an 88 hex alpha prefix.
                        mLineChartRychlost.setOwnData(body, null, mTextViewMaxSpeed, mTextViewAverageSpeed, "#44BBBF", "#8844BBBF");
                        // If the position list is empty, these two charts are not hidden and
                        // simply get no data.
                        mLineChartVyska.setOwnData(body, null, mTextViewMaxVyska, mTextViewMinVyska, "#ff0000", "#88ff0000");

                    }

                    List<Bod> otacky = seznamBodu.Otacky;
                    // and for otacky line_chart
                    if (otacky != null && otacky.size() > 0) {
                        // RPM and tank level use the opposite argument layout: null for positions
                        // and a Bod list second.
                        mLineChartOtacky.setOwnData(null, otacky, mTextViewMaxOtacky, mTextViewAverageOtacky, "#0000ff", "#880000ff");
                    } else {
                        // A missing or empty RPM list hides the whole RPM section.
                        hideGrafOtacky();
                    }

                    // Follows the same rule as RPM: data fills the chart, and an absent or empty
                    // list hides the section.
                    List<Bod> stavNadrze = seznamBodu.StavyNadrze;
                    if (stavNadrze != null && stavNadrze.size() > 0)
                        mLineChartNadrz.setOwnData(null, stavNadrze, mTextViewMaxStavyNadrze, mTextViewAverageStavyNadrze, "#ffff00", "#88ffff00");
                    else
                        hideGrafNadrze();

                }
            }
        }
    }

    /**
     * The only effect is closing the progress dialog.
     */
    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveType) {
        DialogHelper.INSTANCE.dismissProgressDialog();
        switch (saveType) {
        }
    }

    /**
     * Treats the entry's X as seconds and truncates it, so 3725.9 becomes 3725 and then 3 725 000
     * ms before it is formatted as hours without a leading zero, minutes and seconds.
     */
    private String getGraphXValue(Entry entry) {
        long seconds = (long) entry.getX();

        Date date = new Date(seconds * 1000);
        return Utils.getTimeForGraph("H:mm:ss", date);
    }

    /**
     * Picks the unit string resource from the chart's type and appends it to the Y value rounded
     * to the nearest whole number, so 87.5 prints as 88 followed by the unit.
     */
    private String getGraphYValue(LineChartGraph graph, Entry entry) {
        int unit = 0;
        switch (graph.getType())
        {
            case RYCHLOST:
                unit = R.string.speedUnit;
                break;
            case VYSKA:
                unit = R.string.charts_vyskaUnit;
                break;
            case OTACKY:
                unit = R.string.charts_otackyUnit;
                break;
            case STAV_NADRZE:
                unit = R.string.charts_stavNadrzeUnit;
                break;
        }
        long roundValueLong = Math.round(entry.getY());
        return roundValueLong + " " + getString(unit);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * An inner class, so refreshContent can call the fragment's getGraphXValue and getGraphYValue
     * with the chart given at construction.
     */
    class CustomMarkerView extends MarkerView {
        private final TextView yValue;
        private final TextView xValue;
        private final LineChartGraph graph;

        public CustomMarkerView(Context context, LineChartGraph graph) {
            super(context, R.layout.custom_marker_view_layout);
            this.graph = graph;
            yValue = (TextView) findViewById(R.id.y_value);
            xValue = (TextView) findViewById(R.id.x_value);
        }

        // callbacks every time the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight highlight) {
            // The marker shows two lines: the rounded value with its unit, and the time of the
            // point.
            yValue.setText(getGraphYValue(graph, e));
            xValue.setText(getGraphXValue(e));
        }

        @Override
        public MPPointF getOffsetForDrawingAtPoint(float xpos, float ypos) {
            // Centres the marker horizontally over the point and puts its bottom one pixel above
            // it; a 120×60 marker gets an offset of (-60, -61).
            float xOffset = -(getWidth() / 2f);
            float yOffset = -getHeight() -1;
            return new MPPointF(xOffset, yOffset);
        }
    }

}
