package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.util.ArrayList;

/**
 * Shows the road sections of one komunikaceId as traffic lines on a Google map. Most MapMenu
 * actions do nothing on this screen.
 */
public class ActivityCustomTrafficMap extends ActivityRoot implements MapMenu.MapMenuListener, LoaderManager.LoaderCallbacks<Cursor>, com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener, com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {
	private MapMenu mapMenu;
	private GoogleMap map;
	private int komunikaceId;
	private FragGoogleMap fragment;

	private FragHeader header;
	private boolean hasServices;

	private GoogleApiClient mGoogleApiClient; // Store a reference to the Google API Client.
	private final String TAG = "ActivityCustomTrafficMap";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.custom_map);

        mapMenu = findViewById(R.id.mapMenu);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.trafficCustomMap);
        mapMenu.setMapMenuListener(this);

        final Intent t = getIntent();

        // Defaults to 0 when the intent has no "komunikaceId", and the loader then queries with 0.
        komunikaceId = t.getIntExtra("komunikaceId", 0);

		FragGoogleMap.setupView(findViewById(R.id.customMapContainer), this);

		FragmentManager fm = getSupportFragmentManager();

		// Get map fragment
		fragment = (FragGoogleMap) fm.findFragmentById(R.id.customMap);
		// If we are returning from orientation change than there is still a fragment with map
		if (fragment == null) {
			//create fragment with map
			fragment = FragGoogleMap.newInstance();
			// add map fragment to content_view
			fm.beginTransaction().replace(R.id.customMap, fragment).commit();
		}

		// Get header fragment
		header = (FragHeader) fm.findFragmentById(R.id.header);
		// If we are returning from orientation change than there is still a fragment
		if (header == null) {
			// create fragment
			header = FragHeader.newInstance();
			// add header fragment to content_view
			fm.beginTransaction().replace(R.id.header, header).commit();
		}

		// Create a GoogleApiClient instance
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}

	@Override
	public void onResume() {
		super.onResume();

        // Connect to Google play services
        if (mGoogleApiClient != null)
          mGoogleApiClient.connect();

        // Set on every resume whatever the connection outcome is. toggleMapLayers checks only this
        // flag.
        hasServices = true;

		final View map = findViewById(R.id.customMap);
		ViewTreeObserver vto = map.getViewTreeObserver();
		// The loader is started only after the map view has been laid out.
		// CameraUpdateFactory.newLatLngBounds with padding needs a measured map size when
		// onLoadFinished animates the camera.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ViewTreeObserver obs = map.getViewTreeObserver();
				// Removed on its first call, so each resume initialises the loader once.
				obs.removeGlobalOnLayoutListener(this);
				getSupportLoaderManager().initLoader(0, null, ActivityCustomTrafficMap.this);
			}
		});

		// The map is requested only until the first onMapReady stores it. Later resumes reuse the
		// same map.
		if (this.map == null){
			fragment.getMapAsync(this);
		}

	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.map = googleMap;
		map.getUiSettings().setCompassEnabled(false);
		map.getUiSettings().setZoomControlsEnabled(false);
		// Needs location permission to be granted, otherwise the Maps API throws
		// SecurityException.
		map.setMyLocationEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(false);
		// A loader that finished before the map came is asked again for its rows, now that they
		// can be drawn.
		if (getSupportLoaderManager().getLoader(0) != null) {
			getSupportLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		
		// Loader 0 is destroyed here and created again after the next layout in onResume, so every
		// resume reloads the sections.
		getSupportLoaderManager().destroyLoader(0);
	}

	@Override
	public void refreshMap() {
		
	}

	@Override
	public void showTrack() {
		
	}

	@Override
	public void showPosition() {
		
	}

	@Override
	public void stopSearch() {
		
	}

	@Override
	public void navigateToPosition() {
		
	}

	@Override
	public void search() {
		
	}

	@Override
	public void showMyLocation(){
		// The location is passed on only while the client is connected. getLastLocation can return
		// null when no fix is known.
		if (mGoogleApiClient.isConnected()) {
			Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			MapUtils.showMyLocation(this, map, mCurrentLocation);
		}
	}

	@Override
	public void toggleMapLayers() {
		// Make sure we have service to be able to show something relevant
		if (hasServices)
			MapUtils.toggleMapLayers(map);
	}

	@Override
	public void showFullscreen(boolean isFullscreen) {
		final View v = findViewById(R.id.customMapFrame);
		ViewGroup.LayoutParams params;

		// Fullscreen fills the parent. Otherwise the current params are kept and the frame is
		// pinned below the header.
		if (isFullscreen)
			 params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		else {
			params = v.getLayoutParams();
			((RelativeLayout.LayoutParams)params).addRule(RelativeLayout.BELOW, R.id.header);
		}
		v.setLayoutParams(params);
	}

	@Override
	public void showTraffic(boolean value){
		
	}
	
	@Override
	public void showDrivingStyle(boolean value){
		
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// onLoadFinished reads the columns serverId, latitude, longitude, propustnostProti and
		// propustnostPri from this cursor.
		return UsekyMeta.getUsekyGPS(this, komunikaceId);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	@Override
	public void onConnected(Bundle arg0) {
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Rows are grouped by serverId, and each run of consecutive rows with the same serverId
		// becomes one line. For example, serverIds 5,5,5,8,8 give two lines of 3 and 2 points.
		// Rows must come ordered by serverId, because a serverId that reappears later starts a
		// separate line.
		ArrayList<LatLng> currentPart = new ArrayList<>();
		double propustnostProti = 0.0;
		double propustnostPri = 0.0;
		// -1 makes the first row open a section, unless its serverId is itself -1.
		long actualSection = -1;
		// Create a lat lng boundaries to zoom by
		double southLatitude = Double.MAX_VALUE;
		double westLongitude = Double.MAX_VALUE;
		double northLatitude = -Double.MAX_VALUE;
		double eastLongitude = -Double.MAX_VALUE;
		
		// Without the map yet, onMapReady draws these rows when it comes
		if (map == null) {
			return;
		}
		// Remove old lines, new is going to be add
		map.clear();
		
		if (data.moveToFirst()) {
			do {
				// Get the 'serverId' value from cursor, see it we are still in segment or is new segment started
	            long aktualSekce = data.getLong(data.getColumnIndex("serverId"));
	            if (actualSection != aktualSekce) {
	            	// Draw road traffic line if we have all points
	            	if (currentPart.size() != 0) {
                        // Draws the finished section before the new one starts. Its capacity
                        // values are the ones read from its last row.
                        MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(currentPart, 7.0), propustnostProti, propustnostPri);
                    }
	            	// Clear the line because we have new section to show
	            	currentPart.clear();
                    // Remember the ID of the current section
	            	actualSection = aktualSekce;
                }
				
	            // Get the 'latitude' and 'longitude' values from cursor
				double lat = data.getDouble(data.getColumnIndex("latitude"));
				double lon = data.getDouble(data.getColumnIndex("longitude"));
				// These are overwritten by every row, so only the last row of a section decides
				// how it is drawn.
				propustnostProti = data.getDouble(data.getColumnIndex("propustnostProti"));
				propustnostPri = data.getDouble(data.getColumnIndex("propustnostPri"));
				// Add track point and complete the line
				LatLng mPosition = new LatLng(lat, lon);
				currentPart.add(mPosition);
				// Change the min and max values of boundaries to be able make zoom level later
				southLatitude = Math.min(mPosition.latitude, southLatitude);
				northLatitude = Math.max(mPosition.latitude, northLatitude);
				
				westLongitude = Math.min(mPosition.longitude, westLongitude);
				eastLongitude = Math.max(mPosition.longitude, eastLongitude);
	        } while (data.moveToNext());
		}
		else {
			// Show current position
			showMyLocation();
		}
		
		// Draw road traffic line if we have all points
		if (currentPart.size() != 0) {
			// The last section has no following row to trigger the draw inside the loop, so it is
			// drawn here.
			MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(currentPart, 7.0), propustnostProti, propustnostPri);
		}
		
		// Without any points there is no area to zoom to
		if (data.getCount() > 0) {
			// Create a LatLngBounds that includes the sought area
			LatLngBounds bounds = new LatLngBounds(new LatLng(southLatitude, westLongitude), new LatLng(northLatitude, eastLongitude));
			// Animate a camera update to show the designated area
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
		}
	}
}
