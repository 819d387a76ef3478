package cz.ixvovo.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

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
     * Adds a transparent full-size FrameLayout on top of the parent's children; parentView must be
     * a ViewGroup, or the cast throws.
     */
    public static void setupView(View parentView, Activity ctx) {
        FrameLayout frameLayout = new FrameLayout(ctx);
        frameLayout.setBackgroundColor(Color.TRANSPARENT);
        ((ViewGroup) parentView).addView(frameLayout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
