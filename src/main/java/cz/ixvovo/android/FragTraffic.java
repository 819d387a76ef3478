/*
 * Shows the traffic screen by keeping one child fragment in the trafficSubContent container and
 * swapping it between a map, a list of sections and a list of favourites. In onStart this fragment
 * registers itself as the header's TrafficListener, so header taps call showMap, showUseky or
 * showFavourites. Each of those replaces the child, records the new choice in the mode field and
 * saves its ordinal under MODE. When onStart finds the container empty, the saved ordinal decides
 * which child to show, so the last chosen view comes back on a fresh start.
 */
package cz.ixvovo.android;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.view.FragHeader;

public class FragTraffic extends Fragment implements FragHeader.TrafficListener {

    /**
     * Preference key for the ordinal of the current mode. onStart reads it back through
     * TrafficMode.values(), so the key and the enum order must stay in step.
     */
    public static final String MODE = "FragTraffic.mode";
    private FragHeader header;
    /**
     * Child last shown by this instance. It is null until a show method runs, and each show method
     * checks it to skip a replace when that child is already showing.
     */
    private TrafficMode mode;

    public static FragTraffic newInstance() {

        FragTraffic fragment = new FragTraffic();
        Bundle args = new Bundle();
        args.putBoolean("dummy", false);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e("Test dopravy", "FragTraffic onCreateView");
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_traffic, container, false);
        Log.e("FragOthers.IS_TRAFFIC_MAP", "FragTraffic onCreateView - set true");
        // Sets a shared-settings flag that the traffic screen has been created. Nothing in this
        // class clears it.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("isTrafficMap", true);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // The header belongs to the activity, not to this fragment, so it is looked up once
        // through the activity's fragment manager and then kept.
        if (header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setTrafficListener(this);

        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.trafficSubContent) == null) {
            // The saved ordinal indexes the enum directly: 0 gives mapa, 1 gives useky and 2 gives
            // oblibene.
            switch (TrafficMode.values()[SharedSettingsHelper.INSTANCE.getValueInt(MODE)]) {
                case mapa:
                    showMap();
                    break;

                case oblibene:
                    showFavourites();
                    break;
                case useky:
                    showUseky();
                    break;
                default:
                    showMap();
            }
        } else {
            // The container already holds a child, so its type decides the call. If mode already
            // matches, the show method returns at once; otherwise it replaces the child with a new
            // instance. Any other child, such as the map, is left in place.
            if (getActivity().getSupportFragmentManager().findFragmentById(R.id.trafficSubContent) instanceof FragTrafficUseky) {
                showUseky();
            } else if (getActivity().getSupportFragmentManager().findFragmentById(R.id.trafficSubContent) instanceof FragTrafficFavourites) {
                showFavourites();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the current child before the transaction so that, when mode is mapa, it can be cast to
     * FragTrafficMap and told to hide its map before being removed. That cast requires the child
     * to be a FragTrafficMap whenever mode is mapa.
     */
    public void hideAll() {
        FragmentManager manager;
        FragmentTransaction transaction;

        Fragment fm = getFragmentManager().findFragmentById(R.id.trafficSubContent);

        manager = getFragmentManager();
        transaction = manager.beginTransaction();
        if (mode == TrafficMode.mapa)
            ((FragTrafficMap) fm).hideMap();
        transaction.remove(manager.findFragmentById(R.id.trafficSubContent));
        transaction.commit();
    }

    @Override
    public void showMap() {
        // A null mode means nothing has been shown yet. It is set to mapa, but the method falls
        // through instead of returning, so the first call still fills the container; only a repeat
        // call while the map is showing is skipped.
        if (mode == null)
            mode = TrafficMode.mapa;
        else if (mode == TrafficMode.mapa)
            return;

        Log.e("FragOtherOrMap", "showTraffic - showMap");
        FragmentManager manager;
        FragmentTransaction transaction;

        manager = getActivity().getSupportFragmentManager();
        transaction = manager.beginTransaction();
        // replace removes whatever the container holds, so trafficSubContent never keeps more than
        // one child from these methods.
        transaction.replace(R.id.trafficSubContent, FragTrafficMap.newInstance());
        transaction.commit();

        mode = TrafficMode.mapa;
        // Saving the ordinal lets onStart restore this view on a later fresh start.
        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

    @Override
    public void showUseky() {
        // Unlike showMap, a null mode needs no special case here and simply falls through to the
        // replace.
        if (mode == TrafficMode.useky)
            return;
        Log.e("FragTrafficUseky", "showUseky (ve FragTraffic)");
        FragmentManager manager;
        FragmentTransaction transaction;

        manager = getActivity().getSupportFragmentManager();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.trafficSubContent, FragTrafficUseky.newInstance());
        transaction.commit();

        mode = TrafficMode.useky;
        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

    @Override
    public void showFavourites() {
        if (mode == TrafficMode.oblibene)
            return;

        Log.e("FragOtherOrMap", "showTraffic - showFavourites");
        FragmentManager manager;
        FragmentTransaction transaction;

        manager = getFragmentManager();
        transaction = manager.beginTransaction();
        transaction.replace(R.id.trafficSubContent, FragTrafficFavourites.newInstance());
        transaction.commit();

        mode = TrafficMode.oblibene;
        SharedSettingsHelper.INSTANCE.saveValueInt(MODE, mode.ordinal());
    }

    /**
     * Modes are saved by ordinal, so adding or reordering constants changes what values already
     * stored mean.
     */
    public enum TrafficMode {
        mapa,
        useky,
        oblibene
    }
}
