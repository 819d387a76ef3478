package cz.ixvovo.android;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * The Google map of the map, traffic and road screens; the map itself comes with getMapAsync.
 */
public class FragGoogleMap extends SupportMapFragment {
    public FragGoogleMap() {}

    public static FragGoogleMap newInstance() {
        FragGoogleMap fragment = new FragGoogleMap();
        return fragment;
    }

    /**
     * Prepares the parent the way the other map screens do.
     */
    public static void setupView(View parentView, Activity ctx) {
        OpenlayersTrackMapFragment.setupView(parentView, ctx);
    }
}
