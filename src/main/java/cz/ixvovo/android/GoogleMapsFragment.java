/*
 * Displays vehicle data on a Google Map in one of four modes, chosen from the host activity's map
 * mode: one vehicle's last position, a recorded track, several selected vehicles, or the nearest
 * unit. Requests go out through Vozidlo and getVehicle() with this fragment as listener.
 * onResponse passes the JSON to a SaveTask, or parses it directly for the nearest unit.
 * onSaveTaskEnd stores the result and draws it. For a track it first restarts loader 0, and
 * onLoadFinished attaches the resulting cursor to the track before drawing. The markerMap field
 * records which markers are currently drawn big, and onMarkerClick toggles that state. The refresh
 * code decides what onResume and refreshMap reload, and a retained LastPositionFrag keeps the last
 * position when the fragment is recreated.
 */
package cz.ixvovo.android;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.OrientationDataFragment;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.GPSPoloha;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class GoogleMapsFragment extends FragmentRoot implements MapMenu.MapMenuListener,
        KJPDARequest.KJPDAListener, GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks,
        OnMapReadyCallback, SaveTask.OnSaveTaskEndListener,GoogleMap.OnMarkerClickListener, LoaderManager.LoaderCallbacks<Cursor>,
        FragHeader.HeaderInterface {

    /**
     * Used both as the log tag and as the owner name passed to every m_mapMenu.setUpForMode call.
     */
    private final String TAG = "FragMap";

    private MapMenu m_mapMenu;
    private GoogleMap map;
    private GoogleApiClient mGoogleApiClient;
    private GPSPoloha tmpDeparture;
    private GPSPoloha tmpArrival;

    /**
     * Set by search() and cleared by stopSearch(); while it is true, onResume asks the activity
     * for the searched car instead of requesting the vehicle's last position.
     */
    boolean isInSearch;
    /**
     * Only assigned, to true, in onResume; every show method, showMyLocation and toggleMapLayers
     * draw only while it is true.
     */
    private boolean hasServices;

    /**
     * Keys come from MapUtils.countUniqueId applied to a marker's latitude and longitude, and the
     * value is true while that marker is drawn big. Insertion order matters: in track mode
     * onMarkerClick tells the two end markers apart by their index in keySet(). Two markers at
     * identical coordinates share one entry.
     */
    private final LinkedHashMap<Double, Boolean> markerMap = new LinkedHashMap<Double, Boolean>();

    /**
     * Single-vehicle last position; it is written to lastPositionFrag in onStop and read back in
     * onCreateView, so it survives view recreation.
     */
    private Pozice posledniPozice;
    /**
     * Filled from the multi-vehicle response in onSaveTaskEnd and walked by showLastPositions and
     * onMarkerClick.
     */
    private Pozice[] posledniViceVozidel;
    /**
     * Filled from the nearest-unit response in onResponse; null means the server returned no unit,
     * which makes showNearestPosition show an alert.
     */
    private Pozice nejblizsiPoziceJednotky;

    private boolean checkTrasa;
    /**
     * False only right after onCreateView in track mode, which makes the next onResume request the
     * last track once; onResume then sets it back to true.
     */
    private boolean checkTrasa1;
    private OrientationDataFragment orientationData;

    /**
     * Static, so it is shared by all instances. The delayed runnable in onSaveTaskEnd reads and
     * clears it: when it is set and a null track arrives, the cached track is dropped and
     * requested again.
     */
    public static boolean authRefresh;

    private LastPositionFrag lastPositionFrag;
    private FragGoogleMap fragment;
    /**
     * Last loaded track. Its cPolohy cursor is replaced in onLoadFinished, and showTrack reuses it
     * while that cursor is open and non-empty.
     */
    private Trasa posledniTrasa;
    /**
     * True after onCreateView. onResume sends its initial request only while it is true and then
     * clears it, so each created view loads once; without a network connection it stays true and
     * the next resume tries again.
     */
    public boolean check;
    static boolean unusedFlag;
    public boolean offline;
    /**
     * int to know, which item should by refresh on resume
     */
    private int refresh;

    /**
     * Point on the screen, where the marker was clicked
     */
    private Point markerScreenLocation;
    /**
     * Header v mapě
     */
    private FragHeader header;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // orientationData is looked up by tag in the activity, not created here. It must already
        // exist, because the show methods and onMarkerClick call it without a null check.
        super.onCreate(savedInstanceState);
        Log.d("FragmentLifecycle", "onCreate");
        orientationData = (OrientationDataFragment)getActivity().getSupportFragmentManager().findFragmentByTag("orientationData");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        View retValue = inflater.inflate(R.layout.map, container, false);

        FragmentManager fm = getFragmentManager();
        // The data fragment is found again after the activity is recreated, so a cached position
        // can be drawn at once; on first creation it is added with no UI.
        lastPositionFrag = (LastPositionFrag) fm.findFragmentByTag ( "data_last_position" );
        if (lastPositionFrag != null){
            posledniPozice = lastPositionFrag.getLastPosition() ;
        } else  {
            lastPositionFrag = new LastPositionFrag();
            fm.beginTransaction().add ( lastPositionFrag , "data_last_position" ).commit ();
        }

        m_mapMenu = (MapMenu) retValue.findViewById(R.id.mapMenu);
        m_mapMenu.setMapMenuListener(this);

        // All flags are reset on each new view before the mode switch below clears the ones that
        // mode needs. For example, Trasa sets refresh to 2 and checkTrasa1 to false, so onResume
        // fetches the track.
        checkTrasa = true;
        checkTrasa1 = true;
        check = true;
        offline = true;
        switch (((ActivityTabHost) getActivity()).getMapMode()){
            case Poloha:
                refresh = 1;
                checkTrasa = false;
                m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);
                break;
            case Trasa:
                refresh = 2;
                checkTrasa1 = false;
                m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
                break;
            case ViceVozidel:
                refresh = 3;
                m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);
                break;
            case NejblizsiJednotka:
                m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.nearestUnitPosition);
                break;
        }
        Log.d("FragmentLifecycle", "onCreateView");
        return retValue;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        // The map child fragment is restored with the child fragment manager; a new one is created
        // only when none is attached to R.id.mapView.
        fragment = (FragGoogleMap) fm.findFragmentById(R.id.mapView);
        if (fragment == null) {
            Log.d("FragmentLifeCycle","FragGoogleMap null");
            fragment = FragGoogleMap.newInstance();
            fm.beginTransaction().replace(R.id.mapView, fragment).commit();
        } else {
            Log.d("FragmentLifeCycle","FragGoogleMap neni null");
        }

        // The client is only built here; onResume connects it and onPause disconnects it, and
        // showMyLocation uses it only while it is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        Log.d("FragmentLifecycle", "onActivityCreated");
    }

    @Override
    public void onStart() {
        super.onStart();
        setupHeader();
        Log.d("FragmentLifecycle","onStart");

    }

    @Override
    public void onStop(){
        if (m_mapMenu != null){
            // Auto-refresh is stopped and the current position is saved into the retained fragment
            // before the refresh and search toggles are unchecked.
            m_mapMenu.stopAutorefreshingMap();
        }
        if (posledniPozice != null){
            lastPositionFrag.setLastPosition(posledniPozice);
        }
        Log.d("FragmentLifecycle", "onStop");

        m_mapMenu.mapRefresh.setChecked(false);
        m_mapMenu.mapSearch.setChecked(false);
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        // MapUtils.running is cleared on resume, on pause and on every marker click.
        MapUtils.running = false;

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        hasServices = true;
        // getMapAsync is called only while no map has been delivered; the show methods dereference
        // map, so they depend on onMapReady having run first.
        if (map == null) {
            // Try to obtain the map from the map fragment.
            fragment.getMapAsync(this);
        }
        if (haveNetworkConnection()) {
            if (check) {
                // Branch order: refresh 3 wins, then an unset checkTrasa1 selects the position or
                // search path, and otherwise the track is fetched once. Replies arrive in
                // onResponse or onSaveTaskEnd.
                if (refresh == 3) {
                    Log.d("ZobrazeniMapy","onResume getVicePozic");
                    Vozidlo.getVicePozic(getFragmentManager(), this,
                            VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                } else if (checkTrasa1) {
                    if (!isInSearch) {
                        Log.d("ZobrazeniMapy","onResume getPosledniPozice");
                        getVehicle().getPosledniPozice(getFragmentManager(), this, true);
                    } else {
                        ((ActivityTabHost) getActivity()).getSearchedCar();
                    }
                } else {
                    Log.d("ZobrazeniMapy","onResume getPosledniTrasa, getVehicle() " + getVehicle());
                    Log.d("TEST","TEST - MK9 - onResume");
                    // checkTrasa1 is restored right after this request, so later resumes go back
                    // to requesting the last position unless the view is recreated in track mode.
                    getVehicle().getPosledniTrasa(getFragmentManager(), this, true, true);
                    checkTrasa1 = true;
                }
                check = false;
            }
        } else {
            // check is left true on this path, so the initial load is attempted again on the next
            // resume.
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for later drawing and turns off the built-in controls the fragment doesn't
        // use. The my-location layer is enabled but its button is hidden, and the traffic layer
        // starts off until showTraffic is called.
        map = googleMap;
        map.setTrafficEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.setOnMarkerClickListener(this);

    }

    @Override
    public void onPause() {
        super.onPause();
        MapUtils.running = false;

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        // Loader 0 is the track-point loader restarted in onSaveTaskEnd; destroying it here means
        // the next track result creates a fresh one.
        this.getLoaderManager().destroyLoader(0);
        Log.d("FragmentLifecycle", "onPause");
    }



    private void showLastPositions() {
        // Map type codes 1 to 4 map to normal, satellite, terrain and hybrid; any other stored
        // value leaves the current type unchanged.
        int type = ((ActivityTabHost) getActivity()).getMapType();
        switch (type) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        if (hasServices) {
            // The map and markerMap are cleared together, so the stored marker states always match
            // the markers actually drawn.
            map.clear();
            markerMap.clear();
            m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.morePositions);
            ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.ViceVozidel);
            if ((posledniViceVozidel != null) && (posledniViceVozidel.length != 0)) {
                // The bounds start at opposite infinities so that the first vehicle sets every
                // corner. For example, vehicles at (50.1, 14.4) and (49.9, 14.6) end with maxima
                // 50.1/14.6 and minima 49.9/14.4, which give bounds from (49.9, 14.4) to (50.1,
                // 14.6).
                double dNWCornerLat = Double.NEGATIVE_INFINITY;
                double dNWCornerLong = Double.NEGATIVE_INFINITY;
                double dSECornerLat = Double.POSITIVE_INFINITY;
                double dSECornerLong = Double.POSITIVE_INFINITY;
                Vozidlo vozidlo;
                for (Pozice aPosledniViceVozidel : posledniViceVozidel) {
                    // Each vehicle's entry starts as false, whether orientationData makes its
                    // marker big or small.
                    markerMap.put(MapUtils.countUniqueId(aPosledniViceVozidel.WGS_Sirka, aPosledniViceVozidel.WGS_Delka), false);
                    vozidlo = VozidloMeta.getMapVehicle(getActivity().getContentResolver(), aPosledniViceVozidel.VozidloID);
                    if (orientationData.getVozidloID(aPosledniViceVozidel.VozidloID)) {
                        MapUtils.drawBigMarker(map, null, aPosledniViceVozidel, vozidlo, getActivity());
                    } else {
                        MapUtils.drawSmallMarker(map, null, aPosledniViceVozidel, getActivity(), vozidlo);
                    }
                    dNWCornerLat = Math.max(dNWCornerLat, aPosledniViceVozidel.WGS_Sirka);
                    dSECornerLat = Math.min(dSECornerLat, aPosledniViceVozidel.WGS_Sirka);
                    dNWCornerLong = Math.max(dNWCornerLong, aPosledniViceVozidel.WGS_Delka);
                    dSECornerLong = Math.min(dSECornerLong, aPosledniViceVozidel.WGS_Delka);
                }
                // The corner built from the minima goes first and the one built from the maxima
                // second, which is the southwest and northeast order LatLngBounds takes.
                LatLngBounds mapRegion = new LatLngBounds(new LatLng(dSECornerLat, dSECornerLong), new LatLng(dNWCornerLat, dNWCornerLong));
                Log.d("MapZoom", "showLastPositions");
                // The camera is fitted with 20 px padding only when the map tab is chosen; an
                // empty array skips this whole block, leaving a cleared map.
                if (orientationData.isTabMapChosen()) {
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapRegion, 20));
                }
            }
        }
    }

    private void showNearestPosition() {
        int type = ((ActivityTabHost) getActivity()).getMapType();
        switch (type) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        if (hasServices) {
            map.clear();
            markerMap.clear();
            ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.NejblizsiJednotka);
            m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.nearestUnitPosition);
            // With no unit found, the user sees an alert and the camera falls back to the device
            // location; markerMap stays empty.
            if (nejblizsiPoziceJednotky == null) {
                Rtns.ShowAlertDialog(R.string.error, R.string.mapLoadingNoUnits, getActivity());
                showMyLocation();
                return;
            }
            LatLng position = new LatLng(nejblizsiPoziceJednotky.WGS_Sirka, nejblizsiPoziceJednotky.WGS_Delka);
            // Stored as true because this marker is always drawn big, so the first click shrinks
            // it.
            markerMap.put(MapUtils.countUniqueId(nejblizsiPoziceJednotky.WGS_Sirka, nejblizsiPoziceJednotky.WGS_Delka), true);
            Vozidlo vozidlo = VozidloMeta.getIdsNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
            MapUtils.drawBigMarker(map, null, nejblizsiPoziceJednotky, vozidlo, getActivity());
            Log.d("MapZoom", "showNearestPosition");
            // Zoom 16 centres closely on the single marker, as showLastPosition does.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16));
        }
    }

    private void showLastPosition() {
        int type = ((ActivityTabHost) getActivity()).getMapType();
        switch (type) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        if (hasServices) {
            map.clear();
            markerMap.clear();
            ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Poloha);
            m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.position);
            // With no cached position, an alert is shown and the map falls back to the device
            // location.
            if (posledniPozice == null) {
                Rtns.ShowAlertDialog(R.string.error, R.string.noPositon, getActivity());
                showMyLocation();
                return;
            }

            markerMap.put(MapUtils.countUniqueId(posledniPozice.WGS_Sirka, posledniPozice.WGS_Delka), false);

            // Whether the marker was last expanded is kept in orientationData, so the big or small
            // choice survives redraws and refreshes.
            if (orientationData.isShowedWindow()) {
                Log.d("LastPosition", "showed window");
                MapUtils.drawBigMarker(map, null, posledniPozice, getVehicle(), getActivity());
            } else {
                Log.d("LastPosition", "not showed window");
                MapUtils.drawSmallMarker(map, null, posledniPozice, getActivity(), getVehicle());
            }

            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(posledniPozice.WGS_Sirka, posledniPozice.WGS_Delka), 16));
            Log.d("MapZoom", "showLastPosition");
            ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void showLastTrack() {
        // Without a track, the vehicle's last position is shown instead.
        if (posledniTrasa == null) {
            showLastPosition();
            return;
        }
        markerMap.clear();
        int type = ((ActivityTabHost) getActivity()).getMapType();

        switch (type) {
            case 1:
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
            case 2:
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                break;
            case 3:
                map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;
            case 4:
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;
        }
        if (hasServices) {
            // For a track flagged Soukroma, auto-refresh is stopped, a warning is shown, and the
            // last position is drawn in its place.
            if (posledniTrasa.Soukroma) {
                m_mapMenu.stopAutorefreshingMap();
                Rtns.ShowAlertDialog(R.string.error, R.string.personalTripMapWarning, getActivity());
                map.clear();
                showLastPosition();

            } else {
                // An empty cursor draws nothing. drawTraceCursor returns the area to fit, and a
                // null area falls back to the last position.
                if (posledniTrasa.cPolohy.moveToFirst()) {
                    LatLngBounds mapRegion = MapUtils.drawTraceCursor(map, getActivity(), posledniTrasa, markerMap, orientationData.isShowWindowDeparture(), orientationData.isShowWindowArrival());
                    if (mapRegion == null){
                        showLastPosition();
                        return;
                    }
                    // If drawing left the cursor closed, showTrack requests the track again,
                    // because a closed cursor fails its reuse check.
                    if (posledniTrasa.cPolohy.isClosed()){
                        showTrack();
                    }
                    // Padding of 100 px keeps the end markers away from the screen edge, and the
                    // speed legend is scaled to the track's MaxRychlost.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapRegion, 100));
                    m_mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.track);
                    m_mapMenu.setupSpeedLegend(posledniTrasa.MaxRychlost);

                }
            }
        }
    }

    @Override
    public void onUnitChanged() {
        // The pending track loader is dropped first. The mode then follows
        // ActivityCarSelect.hasSelected: one vehicle with refresh 1, or the selected vehicles with
        // refresh 3.
        getLoaderManager().destroyLoader(0);
        if (!ActivityCarSelect.hasSelected) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, true);
            refresh = 1;
        } else {
            Vozidlo.getVicePozic(getFragmentManager(), this,
                    VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
            refresh = 3;
        }

    }

    @Override
    public void showMyLocation() {
        // Runs only when the API client is connected; the fused provider's last location may be
        // null, and it is passed to MapUtils as it is.
        if (hasServices && mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            MapUtils.showMyLocation(getActivity(), map, location);
        }
    }

    @Override
    public void toggleMapLayers() {
        if (hasServices) {
            MapUtils.toggleMapLayers(map);
            final ActivityTabHost fm = ((ActivityTabHost) getActivity());
            // The type chosen by MapUtils is stored in the activity so the show methods can
            // reapply it after map.clear().
            fm.setMapType(map.getMapType());
        }
    }

    @Override
    public void navigateToPosition() {
        Pozice pozice = null;
        // Only position and nearest-unit modes supply a target; in any other mode pozice stays
        // null and an alert is shown.
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                pozice = posledniPozice;
                break;
            case NejblizsiJednotka:
                pozice = nejblizsiPoziceJednotky;
                break;

        }
        if (pozice == null) {
            Rtns.ShowAlertDialog(R.string.error, R.string.errorPosition, getActivity());
        } else {
            // The coordinates are joined into a navigation URI; for example, 50.08 and 14.42 give
            // "google.navigation:q=50.08,14.42".
            String sUri = "google.navigation:q=" + pozice.WGS_Sirka + "," + pozice.WGS_Delka;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no installed app handles the navigation intent, startActivity throws; the
            // exception is caught and a short toast is shown instead.
            try {
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "No navigation", Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void search() {
        this.isInSearch = true;
        ((ActivityTabHost) getActivity()).startSearch();
    }

    @Override
    public void stopSearch() {
        ((ActivityTabHost) getActivity()).stopSearch();
        // Leaving search restores the activity's map mode from before the search, then asks it to
        // refresh with notifyActivity(true).
        this.isInSearch = false;
        ((ActivityTabHost) getActivity()).mapMode = ((ActivityTabHost) getActivity()).lastMapMode;
        ((ActivityTabHost) getActivity()).notifyActivity(true);
    }

    @Override
    public void showTrack() {

        // refresh and the activity mode are switched to track before any network check, so a later
        // refreshMap reloads the track even when this call fails.
        refresh = 2;
        ((ActivityTabHost) getActivity()).setMapMode(ZobrazeniMapy.Trasa);
        if (haveNetworkConnection()) {
            // The conditions short-circuit in order, so the cursor is tested for null and closed
            // before moveToFirst; the cached track is redrawn only when it still has rows.
            if (posledniTrasa == null || posledniTrasa.cPolohy == null || posledniTrasa.cPolohy.isClosed() || !posledniTrasa.cPolohy.moveToFirst()) {
                Log.d("TEST","TEST - MK9 - showTrack");
                getVehicle().getPosledniTrasa(getFragmentManager(), this, true,true);
            } else {
                showLastTrack();
            }
        } else {
            Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
        }

    }

    @Override
    public void showDrivingStyle(boolean show) {
    }

    @Override
    public void showPosition() {
        refresh = 1;
        // A network request is made only when no position is cached; otherwise the cached one is
        // drawn directly.
        if (posledniPozice == null) {
            getVehicle().getPosledniPozice(getFragmentManager(), this, false);
        } else {
            showLastPosition();
        }
    }

    /**
     * Holds the last single-vehicle position with no UI; setRetainInstance keeps the same instance
     * through activity recreation, such as rotation.
     */
    public static class LastPositionFrag extends Fragment {

        private Pozice lastPosition;

        @Override
        public void onCreate ( Bundle savedInstanceState ) {
            super.onCreate ( savedInstanceState );
            setRetainInstance(true);
        }

        public void setLastPosition(Pozice lastPosition) {
            this.lastPosition = lastPosition;
        }

        public Pozice getLastPosition() {
            return lastPosition;
        }
    }

    @Override
    public void onDestroy() {

        Log.d("FragmentLifecycle", "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onReauthenticateError(KJPDARequest.KJPDARequestType callType) {

    }

    @Override
    public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType callType) {
        // Any failed request closes the progress dialog and shows the same connection error,
        // whatever its callType.
        DialogHelper.INSTANCE.dismissProgressDialog();
        Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
    }

    @Override
    public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType callType) {
        // Position replies are saved off the UI thread by SaveTask and come back through
        // onSaveTaskEnd. The getActivity() checks skip that work when the fragment is no longer
        // attached.
        switch (callType) {
            case posledniPozice:
                if (getActivity() != null) {
                    SaveTask saveTask = new SaveTask(getActivity().getContentResolver(), this,
                            SaveTask.SaveTaskType.posledniPozice);
                    saveTask.execute(response);

                }
                break;
            case posledniPoziceViceVozidel:
                if (getActivity() != null) {
                    SaveTask saveTask = new SaveTask(getActivity().getContentResolver(), this,
                            SaveTask.SaveTaskType.posledniPoziveViceVozidel);
                    saveTask.execute(response);

                }
                break;
            case nejblizsiJednotkaOkoliBodu:
                // The nearest-unit reply is parsed inline. It is stored and the dialog is
                // dismissed even when detached, but it is drawn only while an activity is
                // attached.
                nejblizsiPoziceJednotky = NetworkUtils.INSTANCE.parse(response, CallPoziceResult.class).Pozice;
                DialogHelper.INSTANCE.dismissProgressDialog();
                if (getActivity() != null) {
                    showNearestPosition();
                }
                break;
        }
    }

    @Override
    public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType saveTaskType) {
        switch (saveTaskType) {
            case posledniPozice:
                DialogHelper.INSTANCE.dismissProgressDialog();
                // The new position is shared with the vehicle object, so other code reading
                // getVehicle().posledniPozice sees the same value.
                posledniPozice = ((CallPoziceResult) result).Pozice;
                getVehicle().posledniPozice = posledniPozice;
                Log.d("ZobrazeniMapy","onSaveTaskEnd posledniPozice");
                showLastPosition();
                break;
            case trasa:
                Trasa novaTrasa = (Trasa) result;

                // A null track is handled after a 1000 ms delay. If authRefresh is set, the cache
                // is dropped and the track is fetched again. With no cached track, a no-route
                // alert is shown, the legend is reset to 0 and the device location is shown.
                // Otherwise the cached track is redrawn.
                if (novaTrasa == null) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (authRefresh){
                                authRefresh = false;
                                posledniTrasa = null;
                                showTrack();
                            } else {
                                if (posledniTrasa == null) {
                                    Log.d("TEST", "TEST - noRoute message, FragMap");
                                    Rtns.ShowAlertDialog(R.string.error, R.string.noRoute, getActivity());
                                    m_mapMenu.setupSpeedLegend(0.0);
                                    showMyLocation();
                                } else {
                                    showTrack();
                                }
                            }
                        }
                    }, 1000);
                } else {
                    posledniTrasa = novaTrasa;
                    // initLoader reuses an existing loader with the same id, so destroying it
                    // first forces a new query for the new track's points.
                    this.getLoaderManager().destroyLoader(0);
                    this.getLoaderManager().initLoader(0, null, this);
                }
                break;
            case posledniPoziveViceVozidel:
                DialogHelper.INSTANCE.dismissProgressDialog();
                posledniViceVozidel = ((CallAktualniPoziceViceVozidel) result).Pozice;
                showLastPositions();
                break;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }


    @Override
    public boolean onMarkerClick(final Marker marker) {

        MapUtils.running = false;
        // The clicked marker is found in markerMap by its coordinate id. A marker missing from the
        // map returns false, which lets the map apply its default click behaviour.
        Double markerId = MapUtils.countUniqueId(marker.getPosition().latitude, marker.getPosition().longitude);
        Boolean isShown = markerMap.get(markerId);
        ZobrazeniMapy mapMode = ((ActivityTabHost) getActivity()).getMapMode();
        if (isShown == null) {
            Log.d("onMarkerClick", "state: null");
            return false;
        } else if (isShown) {
            //  Shrinking marker
            Projection p = map.getProjection();

            // The round trip through screen coordinates yields the marker's own position, which
            // the camera is then centred on.
            markerScreenLocation = p.toScreenLocation(marker.getPosition());
            LatLng location = p.fromScreenLocation(markerScreenLocation);

            orientationData.setShowedWindow(false);
            // Shrinking depends on the mode: the action bar icon is updated only in position mode,
            // and every branch redraws the same marker small.
            switch (mapMode) {
                case Poloha:
                    ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                    MapUtils.drawSmallMarker(map, marker, posledniPozice, getActivity(), getVehicle());
                    break;
                case Trasa:
                    // In track mode the key at index 1 is taken as the departure marker, drawn
                    // green, and any other key as the arrival marker, drawn red.
                    if (markerMap.size() >= 2 && ((Double) markerMap.keySet().toArray()[1]).doubleValue() == markerId) {
                        orientationData.setShowWindowDeparture(false);
                        MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(),R.drawable.map_marker_small_green);
                    } else {
                        orientationData.setShowWindowArrival(false);
                        MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(),R.drawable.map_marker_small_red);
                    }
                    break;
                case ViceVozidel:

                    // The vehicle is found by comparing each position's coordinate id with the
                    // clicked one; at shared coordinates the first match wins.
                    for (Pozice aPosledniViceVozidel : posledniViceVozidel) {
                        if (MapUtils.countUniqueId(aPosledniViceVozidel.WGS_Sirka, aPosledniViceVozidel.WGS_Delka).doubleValue() == markerId) {
                            Vozidlo vozidlo = VozidloMeta.getMapVehicle(getActivity().getContentResolver(), aPosledniViceVozidel.VozidloID);
                            orientationData.setVozidloID(aPosledniViceVozidel.VozidloID,false);
                            MapUtils.drawSmallMarker(map, marker, aPosledniViceVozidel, getActivity(), vozidlo);
                            break;
                        }
                    }

                    break;
                case NejblizsiJednotka:
                    Vozidlo vozidlo = VozidloMeta.getIdsNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
                    MapUtils.drawSmallMarker(map, marker, nejblizsiPoziceJednotky, getActivity(), vozidlo);
                    break;
            }
            // The camera is recentred on the clicked marker.
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
        } else {
            // extending marker
            Projection p = map.getProjection();
            markerScreenLocation = p.toScreenLocation(marker.getPosition());
            LatLng location = p.fromScreenLocation(markerScreenLocation);

            orientationData.setShowedWindow(true);
            switch (mapMode) {
                case Poloha:
                    ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                    MapUtils.drawBigMarker(map, marker, posledniPozice, getVehicle(), getActivity());
                    break;
                case Trasa:
                    if (posledniTrasa != null) {
                        if (markerMap.keySet().toArray().length >= 2) {
                            // The key at index 0 is the arrival marker, matching the index rule
                            // used when shrinking. With fewer than two keys, the track is
                            // requested again instead.
                            if (((Double) markerMap.keySet().toArray()[0]).doubleValue() == markerId) { //metoda, ktora zisti ktry je Vyjezd a ktory prijezd
                                if (posledniTrasa.cPolohy != null && !posledniTrasa.cPolohy.isClosed()) {
                                    // While the cursor is open, the last row is read again;
                                    // otherwise the tmpArrival cached in onLoadFinished supplies
                                    // the speed for the info marker.
                                    posledniTrasa.cPolohy.moveToLast();
                                    tmpArrival = PolohyMeta.make(posledniTrasa.cPolohy);
                                    if (tmpArrival != null)
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpArrival.Rychlost, posledniTrasa.Prijezd, posledniTrasa.MistoPrijezdu, getActivity(),R.drawable.map_marker_big_red);
                                } else if (tmpArrival != null) {
                                    MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpArrival.Rychlost, posledniTrasa.Prijezd, posledniTrasa.MistoPrijezdu, getActivity(),R.drawable.map_marker_big_red);
                                }
                                orientationData.setShowWindowArrival(true);

                            } else {

                                // Likewise, row 0 gives the departure; once the cursor is closed,
                                // the cached tmpDeparture is used.
                                if (posledniTrasa.cPolohy != null && !posledniTrasa.cPolohy.isClosed()) {
                                    Log.d("MapMarkerBad","TEST - onMarkerClick - big - green");
                                    posledniTrasa.cPolohy.moveToPosition(0);
                                    tmpDeparture = PolohyMeta.make(posledniTrasa.cPolohy);
                                    if (tmpDeparture != null)
                                        MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpDeparture.Rychlost, posledniTrasa.Vyjezd, posledniTrasa.MistoVyjezdu, getActivity(),R.drawable.map_marker_big_green);
                                } else if (tmpDeparture != null) {
                                    MapUtils.drawTrackMarker(map, marker, marker.getPosition(), tmpDeparture.Rychlost, posledniTrasa.Vyjezd, posledniTrasa.MistoVyjezdu, getActivity(),R.drawable.map_marker_big_green);
                                }
                                orientationData.setShowWindowDeparture(true);
                            }
                        } else {
                            showTrack();
                        }
                    } else {
                        // With no track loaded, the marker is redrawn small instead of expanded,
                        // and refreshMap reloads the data for the current refresh code.
                        if (((Double) markerMap.keySet().toArray()[0]).doubleValue() == markerId) {
                            orientationData.setShowWindowArrival(false);
                            MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(),R.drawable.map_marker_small_red);
                        } else {
                            orientationData.setShowWindowDeparture(false);
                            MapUtils.drawTrackSmallMarker(map, marker, marker.getPosition(), getActivity(),R.drawable.map_marker_small_green);
                        }
                        refreshMap();
                    }
                    break;
                case ViceVozidel:
                    for (Pozice aPosledniViceVozidel : posledniViceVozidel) {
                        if (MapUtils.countUniqueId(aPosledniViceVozidel.WGS_Sirka, aPosledniViceVozidel.WGS_Delka).doubleValue() == markerId) {
                            Vozidlo vozidlo = VozidloMeta.getMapVehicle(getActivity().getContentResolver(), aPosledniViceVozidel.VozidloID);
                            MapUtils.drawBigMarker(map, marker, aPosledniViceVozidel, vozidlo, getActivity());
                            orientationData.setVozidloID(aPosledniViceVozidel.VozidloID,true);
                            break;
                        }
                    }
                    break;
                case NejblizsiJednotka:
                    Vozidlo vozidlo = VozidloMeta.getIdsNearestVehicle(getActivity().getContentResolver(), nejblizsiPoziceJednotky.VozidloID);
                    MapUtils.drawBigMarker(map, marker, nejblizsiPoziceJednotky, vozidlo, getActivity());
                    break;
            }
            map.animateCamera(CameraUpdateFactory.newLatLng(location));
        }
        // The stored state is flipped after drawing, so the next click on this marker does the
        // opposite; returning true stops the map's default handling.
        markerMap.put(markerId, !isShown);
        return true;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loader id 0 is the only id used in this fragment; it loads every row PolohyMeta
        // provides.
        return PolohyMeta.getAll(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (posledniTrasa != null){
            // The new cursor replaces the track's point cursor before any drawing reads it.
            posledniTrasa.cPolohy = cursor;
        }

        Log.d("ZobrazeniMapy","onLoadFinished");
        DialogHelper.INSTANCE.dismissProgressDialog();
        switch (((ActivityTabHost) getActivity()).getMapMode()) {
            case Poloha:
                Log.d("ZobrazeniMapy","Poloha v onLoadFinished");
                ((ActivityTabHost) getActivity()).setActionBarVehicleIcon();
                showLastPosition();
                break;
            case Trasa:
                if (posledniTrasa != null) {
                    // The first and last rows are cached as tmpDeparture and tmpArrival, so
                    // onMarkerClick can still fill the end-marker info after the cursor closes.
                    if (posledniTrasa.cPolohy != null && posledniTrasa.cPolohy.moveToFirst() && !posledniTrasa.cPolohy.isClosed()) {
                        posledniTrasa.cPolohy.moveToPosition(0);
                        this.tmpDeparture = PolohyMeta.make(posledniTrasa.cPolohy);
                    }
                    if (posledniTrasa.cPolohy != null && posledniTrasa.cPolohy.moveToLast() && !posledniTrasa.cPolohy.isClosed()){
                        posledniTrasa.cPolohy.moveToPosition(posledniTrasa.cPolohy.getCount() - 1);
                        this.tmpArrival = PolohyMeta.make(posledniTrasa.cPolohy);
                    }
                }
                showLastTrack();
                break;
            case ViceVozidel:
                Log.d("ZobrazeniMapy","Vice vozidel v onLoadFinished");
                // In multi-vehicle mode, fresh positions are requested while the current cached
                // ones are drawn straight away.
                Vozidlo.getVicePozic(getFragmentManager(),this,
                        VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                showLastPositions();
                break;
            case NejblizsiJednotka:
                showNearestPosition();
                break;
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void setupHeader() {
        // The header is looked up in the activity once and then reused; the listener is set again
        // on every onStart.
        if (header == null) {
            header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
        }
        header.setupForMap();
        header.setHeaderListener(this);
    }

    @Override
    public void onHeaderSmallBtnClick() {
        ((ActivityTabHost) getActivity()).showSettings();
    }

    @Override
    public void onChatClick() {
        Intent chat = new Intent(getContext(), ActivityChat.class);
        startActivity(chat);
    }

    @Override
    public void showFullscreen(boolean show) {
        ((ActivityTabHost) getActivity()).changeMap(show);
    }

    @Override
    public void showTraffic(boolean show) {
        if (map != null) {
            map.setTrafficEnabled(show);
        }
    }

    @Override
    public void refreshMap() {
        Log.d(TAG, "refreshMap " + refresh);
        // Any pending track loader is destroyed first. Codes 1 to 3 then re-request position,
        // track or multiple positions, and any other value does nothing more.
        getLoaderManager().destroyLoader(0);
        switch (refresh) {
            case 1:
                getVehicle().getPosledniPozice(getFragmentManager(), this, true);
                break;
            case 2:
                showTrack();
                break;
            case 3:
                Vozidlo.getVicePozic(getFragmentManager(), this,
                        VozidloMeta.getVybranaVozidlaIds(getActivity().getContentResolver()), true);
                break;
        }
    }

    public boolean haveNetworkConnection() {
        // Returns true when any network whose type name is WIFI or MOBILE, compared ignoring case,
        // is connected; networks of other types don't count.
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : netInfo) {
            if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                if (ni.isConnected())
                    haveConnectedWifi = true;
            if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                if (ni.isConnected())
                    haveConnectedMobile = true;
        }
        return (haveConnectedWifi || haveConnectedMobile);
    }
}
