/*
 * Shows a Google map of traffic segments around the device's last known location, each segment
 * drawn as a double line by its throughput values. The first onResume after a view is created
 * connects the location client and requests the map, and onConnected then starts a chain. The
 * chain runs in this order: a segments request, saving it with SaveTask, loader 2 reading an ID
 * array, a definitions request for those IDs, a second save, then cursor loader 0, which draws the
 * routes. Changing the distance or refreshing the map reruns the chain from the first request. The
 * flags check and hasServices decide when each step may run.
 */
package cz.ixvovo.android;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import cz.ixvovo.android.common.BodyLoader;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.Rtns;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.network.TrafficRequest;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.view.DistanceSettingsView;
import cz.ixvovo.android.view.FragHeader;
import cz.ixvovo.android.view.MapMenu;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the menu, header, distance picker, network requests, save tasks,
 * location client, map and the cursor loader, so each step of the chain calls back into this one
 * object.
 */
public class FragTrafficMap extends Fragment implements MapMenu.MapMenuListener, TrafficRequest.TrafficRequestListener, FragHeader.HeaderInterface, SaveTask.OnSaveTaskEndListener, LoaderManager.LoaderCallbacks<Cursor>, DistanceSettingsView.OnDistanceChangeListener,
        GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks, OnMapReadyCallback {

	private final String TAG = "FragTrafficMap";

	private GoogleApiClient mGoogleApiClient;

	private GoogleMap map;

	private FragHeader header;

	private FragGoogleMap fragment;
	/**
	 * Set in onResume before the client connects, so onConnected sees it when the asynchronous
	 * connection completes; it also gates toggleMapLayers.
	 */
	private boolean hasServices;

	private MapMenu mapMenu;

	/**
	 * Set in onCreateView and cleared at the end of the first onResume, so the setup there runs
	 * once per created view rather than on every resume.
	 */
	private boolean check;
	
	/**
	 * Attaches a one-entry argument bundle so getArguments() returns a bundle.
	 */
	public static FragTrafficMap newInstance() {
		
		FragTrafficMap f = new FragTrafficMap();

		Bundle bundle = new Bundle();
        bundle.putString("dummy", "dummy");
        f.setArguments(bundle);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_traffic_map, container, false);

        mapMenu = (MapMenu) view.findViewById(R.id.mapMenu);
        mapMenu.setUpForMode(TAG, MapMenu.MapMenuMode.traffic);
        mapMenu.setMapMenuListener(this);
        // The same stored distance is sent in the segments request and also sets the zoom in
        // showMyLocation.
        mapMenu.getDistanceView().setDistance(SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
        mapMenu.getDistanceView().setOnDistanceChangeListener(this);

        FragGoogleMap.setupView(view, getActivity());

		check = true;

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		FragmentManager manager = getChildFragmentManager();
		
		// After recreation the child fragment manager may already hold the map fragment, and
		// reusing it avoids adding a second one.
		fragment = (FragGoogleMap) manager.findFragmentById(R.id.trafficMap);
		
		if (fragment == null) {
			fragment = FragGoogleMap.newInstance();
			manager.beginTransaction().replace(R.id.trafficMap, fragment).commit();
		}
		
		//Get Google Api Client
		mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		setupHeader();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(check){
			final View container = getView().findViewById(R.id.trafficMap);
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// Removing the listener first means startTraffic runs only on the first layout
					// pass, not on every relayout.
					container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					((ActivityTabHost)getActivity()).startTraffic();
				}
			});

			// The connection is asynchronous; the download starts later from onConnected.
			if(mGoogleApiClient != null) {
                mGoogleApiClient.connect();
            }

			hasServices = true;
			
			// A map delivered earlier is kept, so getMapAsync is only requested while none has
			// arrived.
			if (map == null) {
                fragment.getMapAsync(this);
            }
			check = false;
		} 
	}

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // Zoom gestures are off because showMyLocation sets the zoom from the chosen distance.
        map.getUiSettings().setZoomGesturesEnabled(false);
        map.setMyLocationEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(false);
    }

    @Override
	public void onDestroyView() {
		// Pairs with the connect call in onResume.
		if(mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		super.onDestroyView();
	}

    @Override
	public void onPause() {
		super.onPause();
		
		// Destroys the cursor loader (0) and the ID loader (2), so neither delivers results to a
		// paused fragment; onSaveTaskEnd recreates them.
		getLoaderManager().destroyLoader(0);
		getLoaderManager().destroyLoader(2);
	}
	
	private void downloadUseky() {
		
		// With no fix the method only shows a toast and returns, so no progress dialog appears and
		// no request is sent.
		Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		
		if(location == null) {
            Toast.makeText(getActivity(), R.string.errorGPS, Toast.LENGTH_SHORT).show();
            return;
        }
		
		// The message stays up until onLoadFinished, onVolleyError or a failed save dismisses it.
		DialogHelper.INSTANCE.changeMessage(R.string.waitLoadingMap, getFragmentManager());
		
		JSONObject obj = new JSONObject();
		
		try {
			
			// Longitude goes under "delka" and latitude under "sirka", both as strings; the
			// distance is sent under "vzdalenost" as it is stored.
			obj.put("delka", String.valueOf(location.getLongitude()));  
			
			obj.put("sirka", String.valueOf(location.getLatitude()));
			
			obj.put("vzdalenost", SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
			
			NetworkUtils.INSTANCE.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.aktualniSituaceOkoliUseky);

		} catch (JSONException e) {

			e.printStackTrace();
		}
		
		// Recenters the map while the request is still in flight.
		showMyLocation();
	}

	/**
	 * Second request of the chain; it sends the whole ID array loaded by loader 2 as a single
	 * field.
	 */
	private void downloadPositions(final JSONArray jsonArray) {

		JSONObject obj = new JSONObject();

		try {
			obj.put("UsekyID", jsonArray);

            NetworkUtils.INSTANCE.makeTrafficReqeust(obj, this, TrafficRequest.TrafficRequestType.situaceUsekyDefinice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * Kept as a separate object because the fragment itself already implements the Cursor
     * callbacks, and one class cannot also take the JSONArray type.
     */
    private final LoaderManager.LoaderCallbacks<JSONArray> newPositions = new LoaderManager.LoaderCallbacks<JSONArray>() {


        @Override
        public void onLoaderReset(Loader<JSONArray> loader) {
        }

        @Override
        public void onLoadFinished(Loader<JSONArray> loader, JSONArray data) {
            downloadPositions(data);
        }

        @Override
        public Loader<JSONArray> onCreateLoader(int id, Bundle args) {
            return new BodyLoader(getActivity());
        }
    };

	public void hideMap() {
		// Removes the child map fragment; nothing in this class adds it back unless the view is
		// created again.
		getChildFragmentManager().beginTransaction().remove(fragment).commit();
	}

	@Override
	public void onConnected(Bundle bundle) {

		// Runs the first download as soon as the client is connected.
		if(hasServices) {
			downloadUseky();
		}
	}
	
	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}


	@Override
	public void showPosition() {}

	@Override
	public void showTrack() {}

	@Override
	public void navigateToPosition() {}

	@Override
	public void showMyLocation() {
		if(mGoogleApiClient.isConnected()) {
			Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			// Zoom shrinks as the distance grows: 3000 gives 13 - 1 = 12, and 6000 gives 13 - 2 =
			// 11.
			MapUtils.showMyLocation(getActivity(), map, location, 13 - SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser() / 3000);
		}
	}

	@Override
	public void refreshMap() {
		// Like onDistanceChange, it does nothing while the client is disconnected, because
		// downloadUseky needs a location from it.
		if(mGoogleApiClient.isConnected())
			downloadUseky();
	}

	@Override
	public void showTraffic(boolean show) {}

	@Override
	public void showDrivingStyle(boolean show) {}

	@Override
	public void search() {}

	@Override
	public void stopSearch() {}

	@Override
	public void toggleMapLayers() {
		if(hasServices)
        MapUtils.toggleMapLayers(map);
	}

	@Override
	public void onResponse(JSONObject response, TrafficRequest.TrafficRequestType reqType) {
		
		// Each response type is stored by its own save type, and onSaveTaskEnd picks the next step
		// from that type.
		switch (reqType) {
		case aktualniSituaceOkoliUseky:
            new SaveTask(getActivity().getContentResolver(), FragTrafficMap.this, SaveTask.SaveTaskType.komunikace).execute(response);
			break;
		case situaceUsekyDefinice:
            new SaveTask(getActivity().getContentResolver(), FragTrafficMap.this, SaveTask.SaveTaskType.bodyUseku).execute(response);
			break;
		default:
			break;
		}
	}

	@Override
	public void onVolleyError(VolleyError error) {
		// Any network failure ends the wait dialog and shows a connection error; the chain is not
		// retried.
		DialogHelper.INSTANCE.dismissProgressDialog();
		Rtns.ShowAlertDialog(R.string.error, R.string.error_connection, getActivity());
	}

	@Override
	public void onSaveTaskEnd(Object result, SaveTask.SaveTaskType taskType) {
		
		switch (taskType) {
		case komunikace:
			// For this type the result is a Boolean; false stops the chain and only dismisses the
			// dialog.
			boolean res = (Boolean) result;
			if(res) {
				// Destroying the loader first forces a new one, so initLoader does not just
				// redeliver the previous result; forceLoad then starts the load right away.
				getLoaderManager().destroyLoader(2);
				getLoaderManager().initLoader(2, null, newPositions).forceLoad();
			} else {
				DialogHelper.INSTANCE.dismissProgressDialog();
			}
			break;
		case bodyUseku:
			// Restarts the cursor loader so the map is redrawn from the newly saved points.
			getLoaderManager().destroyLoader(0);
			getLoaderManager().initLoader(0, null, this);
			break;
		default:
			break;
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Serves loader 0 only, since loader 2 uses the newPositions callbacks.
		return UsekyMeta.getUsekyGPS(getActivity());
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {

		// Points of the segment that is currently being collected.
		ArrayList<LatLng> aktualny = new ArrayList<LatLng>();

		// Removes the old routes before drawing, so each load replaces the whole picture.
		map.clear();

        double propustnostProti = 0, propustnostPri = 0;
		
		// -1 makes the first row start a segment. Rows of a segment must be adjacent to form one
		// line: IDs 5, 5, 7 draw 5 when 7 arrives and 7 after the loop.
		long idUseku = -1;

		if(c.moveToFirst()) {

			do {
				long newId = c.getLong(c.getColumnIndex("serverId"));
				
				// a new segment starts: draw the finished one with its last throughput values
				if(idUseku != newId) {

					if (aktualny.size() != 0) {
						// Draws the points as a double line with an offset of 7.
						MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(aktualny, 7), propustnostProti, propustnostPri);
					}

					aktualny.clear();
					
					idUseku = newId;

				}

                LatLng point = new LatLng(c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")));
														
				// Values are overwritten on every row, so each segment is drawn with the
				// throughput of its last row.
				propustnostProti = c.getDouble(c.getColumnIndex("propustnostProti"));
				
				propustnostPri = c.getDouble(c.getColumnIndex("propustnostPri"));

				aktualny.add(point);

			} while(c.moveToNext());
		} else {
			// An empty result draws nothing and just recenters on the user.
			showMyLocation();
		}

		c.close();
		
		// Draws the last segment, which no later ID change would trigger.
		if (aktualny.size() != 0) {
			MapUtils.drawTrafficRoute(map, MapUtils.makeDoubleLinesFromLine(aktualny, 7), propustnostProti, propustnostPri);
		}

		DialogHelper.INSTANCE.dismissProgressDialog();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	@Override
	public void setupHeader() {
		
		// The header is looked up in the activity once and reused on later starts.
		if(header == null)
			header = (FragHeader) getActivity().getSupportFragmentManager().findFragmentById(R.id.header);
		
		header.setupForTrafficMap();
		header.setHeaderListener(this);
	}

	@Override
	public void onHeaderSmallBtnClick() {
		((ActivityTabHost)getActivity()).showSettings();
	}

	@Override
	public void onChatClick() {
		startActivity(new Intent(getContext(), ActivityChat.class));
	}

	@Override
	public void onDistanceChange(int distance) {
		// Saves the new distance first, so the request and the zoom both use it.
		SharedSettingsHelper.INSTANCE.setTrafficDistanceForUser(distance);
		if(mGoogleApiClient.isConnected())
			downloadUseky();
	}

	@Override
	public void showFullscreen(boolean show) {
		((ActivityTabHost)getActivity()).changeTrafficMap(show);
	}
}
