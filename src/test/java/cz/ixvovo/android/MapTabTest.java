/*
 * Map tab tests run against TrafficTest's played phone, which @Before sets up; @After clears two
 * static flags so they do not leak into other tests. handMap gives the map tab a map whose
 * delegate is TrafficTest's fake, and mapTab reaches it by the tab button. pickMany chooses
 * several vehicles through the car picker, and later runs the main looper's delayed work for a
 * given time. Checks read TrafficTest's static records of markers, polygons, the last camera move
 * and the map type, and markers() turns the markers into comparable position strings.
 */
package cz.ixvovo.android;

import static cz.ixvovo.android.LoginTest.*;
import static cz.ixvovo.android.TrafficTest.camera;
import static cz.ixvovo.android.TrafficTest.mapType;
import static cz.ixvovo.android.TrafficTest.markers;
import static cz.ixvovo.android.TrafficTest.polygons;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ZobrazeniMapy;

/**
 * Map tab jobs on the map the phone's renderer hands over (TrafficTest's recording GoogleMap): what
 * each job draws, where the camera goes and the map type are read from what the map recorded.
 */
@Config(shadows = {TrafficTest.LocationClient.class, TrafficTest.FusedLocation.class},
		instrumentedPackages = "com.google.android.gms.internal.location")
public class MapTabTest extends AppTest {

	@Before
	public void phone() {
		TrafficTest.playPhone();
	}

	@After
	public void oneVehicle() {
		// hasSelected and authRefresh are static, so values left by one test would carry into the
		// next.
		ActivityCarSelect.hasSelected = false;
		GoogleMapsFragment.authRefresh = false;
	}

	/** The tab just opened gets its map from the renderer, as the phone hands it over, before the server's replies. */
	static GoogleMapsFragment handMap(ActivityTabHost main) {
		// Pending fragment transactions are run first, so the fragment tagged "1" exists when it
		// is looked up.
		main.getSupportFragmentManager().executePendingTransactions();
		GoogleMapsFragment map = (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentByTag("1");
		// The map is handed over by calling onMapReady directly with a GoogleMap on TrafficTest's
		// fake delegate.
		map.onMapReady(new GoogleMap(TrafficTest.fake(IGoogleMapDelegate.class)));
		return map;
	}

	static GoogleMapsFragment mapTab(ActivityTabHost main) {
		// Tab 1 is the map tab.
		main.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
		return handMap(main);
	}

	static List<String> markers() {
		// LatLng's toString gives strings such as "lat/lng: (50.0772,14.4381)", which tests
		// compare as a list.
		return markers.stream().map(m -> m.getPosition().toString()).collect(Collectors.toList());
	}

	static void click(GoogleMapsFragment map, int id) {
		map.getView().findViewById(id).performClick();
	}

	/** Ticks the app's delayed work (the phone's clock does not run by itself here). */
	static void later(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Ticks the vehicles of the given names in the map tab's multi-vehicle picker and confirms. */
	static void pickMany(ActivityTabHost main, String... names) {
		main.findViewById(R.id.headerTouchArea).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		// The picker must be opened in multi-vehicle mode for ticking several rows to be possible.
		assertTrue(req.intent.getBooleanExtra("hasMultiple", false));
		ActivityCarSelect select = Robolectric.buildActivity(ActivityCarSelect.class, req.intent).setup().get();
		ListView list = select.findViewById(R.id.dialogCarList);
		// More than three rows means the vehicle list has loaded.
		waitFor(() -> list.getCount() > 3);
		// The picker's private selection, keyed by vehicle id, is read by reflection to know each
		// row's current state.
		SparseBooleanArray selected = ReflectionHelpers.getField(select, "selected");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			long id = list.getAdapter().getItemId(i);
			boolean want = Arrays.stream(names).anyMatch(texts(row)::contains);
			// Rows whose state already matches are left alone, so the selection ends up as exactly
			// the named vehicles; the select-all row and ids of 0 or less are skipped.
			if (row.getId() != R.id.selectAll && id > 0 && selected.get((int) id) != want)
				list.performItemClick(row, i, id);
		}
		select.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(select::isFinishing);
		// The picker's result code is passed back to the main screen without data.
		shadowOf(main).receiveResult(req.intent, shadowOf(select).getResultCode(), null);
	}

	@Test
	public void lastPositionAndNavigation() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> markers().equals(List.of("lat/lng: (50.0772,14.4381)")));
		// A single vehicle gets a zoom of 16 on its position.
		assertEquals("newLatLngZoom[lat/lng: (50.0772,14.4381), 16.0]", camera);
		assertTrue(map.getChildFragmentManager().findFragmentById(R.id.mapView) instanceof FragGoogleMap);
		click(map, R.id.mapNavigate);
		// Navigate starts google.navigation with the marker's latitude and longitude.
		assertEquals("google.navigation:q=50.0772,14.4381", shadowOf(main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void severalVehiclesFromPicker() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> markers.size() == 1);
		pickMany(main, "Octavia", "Transit");
		waitFor(() -> markers().equals(List.of("lat/lng: (50.0772,14.4381)", "lat/lng: (50.015,14.593)")));
		// The bounds take the lower and higher of each coordinate: southwest (50.015, 14.4381) and
		// northeast (50.0772, 14.593), with 20 px padding.
		assertEquals("newLatLngBounds[LatLngBounds{southwest=lat/lng: (50.015,14.4381), northeast=lat/lng: (50.0772,14.593)}, 20]", camera);
		assertEquals(ZobrazeniMapy.ViceVozidel, main.getMapMode());
		// several vehicles give no single target to navigate to
		click(map, R.id.mapNavigate);
		assertTrue(dialogText().contains(main.getString(R.string.errorPosition)));
	}

	@Test
	public void lastTripFromDashboard() {
		ActivityTabHost main = login("demo", "Demo2024");
		main.findViewById(R.id.tile_track).performClick();
		// The trip tile switches the main screen to tab 1 before the map is handed over.
		assertEquals(1, main.tabhost.getCurrentTab());
		GoogleMapsFragment map = handMap(main);
		// the end and start markers, after the trip's 7 segments, each an outline and a copy coloured by speed
		waitFor(() -> markers().equals(List.of("lat/lng: (50.0772,14.4381)", "lat/lng: (50.0512,14.5326)")));
		// 14 = 7 segments x 2 polygons each.
		assertEquals(14, polygons.size());
		assertEquals("[lat/lng: (50.0772,14.4381), lat/lng: (50.075,14.44)]", polygons.get(1).getPoints().toString());
		assertEquals(Color.GREEN, polygons.get(1).getStrokeColor()); // 0 km/h at the end
		assertEquals(Color.RED, polygons.get(7).getStrokeColor()); // 142 km/h, the trip's top speed
		// The trip's bounds use 100 px padding, not the 20 px used for several vehicles.
		assertEquals("newLatLngBounds[LatLngBounds{southwest=lat/lng: (50.0512,14.4381), northeast=lat/lng: (50.0772,14.5326)}, 100]", camera);
		assertEquals(ZobrazeniMapy.Trasa, main.getMapMode());
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.speedLegend).getVisibility());
	}

	@Test
	public void addressSearchShowsNearestVehicleOrMessage() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> markers.size() == 1);
		click(map, R.id.mapSearch);
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchView).getVisibility());
		EditText search = main.findViewById(R.id.searchEdit);
		search.setText("Masarykovo náměstí 53 Říčany");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// the Transit stands nearest; Navigate leads to it
		waitFor(() -> markers().equals(List.of("lat/lng: (50.015,14.593)")));
		// The found vehicle gets the same zoom of 16 as a single one.
		assertEquals("newLatLngZoom[lat/lng: (50.015,14.593), 16.0]", camera);
		click(map, R.id.mapNavigate);
		assertEquals("google.navigation:q=50.015,14.593", shadowOf(main).getNextStartedActivity().getData().toString());
		search.setText("Neexistující 99");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// An address that cannot be found shows errorDownloadingLocationToPosition in a dialog.
		waitFor(() -> dialogText().contains(main.getString(R.string.errorDownloadingLocationToPosition)));
		click(map, R.id.mapSearch);
		// A second tap on search closes it, hides the search view and brings back the selected
		// vehicle's marker.
		assertFalse(map.isInSearch);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.searchView).getVisibility());
		waitFor(() -> markers().equals(List.of("lat/lng: (50.0772,14.4381)")));
	}

	@Test
	public void layerButtonAndMyLocation() {
		// The saved map type is read when the map is set up, so it is stored before the login.
		SharedSettingsHelper.INSTANCE.saveValueInt("mapType", GoogleMap.MAP_TYPE_HYBRID);
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> markers.size() == 1);
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapType);
		click(map, R.id.toggleLayers);
		// The layer button moves from hybrid to terrain and stores the new type.
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, mapType);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, SharedSettingsHelper.INSTANCE.getValueInt("mapType").intValue());

		click(map, R.id.showMyLocation);
		// My location goes to TrafficTest's phone position with zoom 16.
		assertEquals("newLatLngZoom[lat/lng: (50.0312,14.5221), 16.0]", camera);
		// the phone has no fix: the app's message
		TrafficTest.here = null;
		click(map, R.id.showMyLocation);
		assertEquals(main.getString(R.string.errorGPS), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fullscreenRefreshAndVehicleChange() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> markers.size() == 1);
		click(map, R.id.fullscreenMap);
		// Fullscreen removes the BELOW rule from the tab content; the second tap sets it back
		// below carSelectContainer.
		assertEquals(0, ((RelativeLayout.LayoutParams) main.findViewById(android.R.id.tabcontent).getLayoutParams()).getRules()[RelativeLayout.BELOW]);
		click(map, R.id.fullscreenMap);
		assertEquals(R.id.carSelectContainer, ((RelativeLayout.LayoutParams) main.findViewById(android.R.id.tabcontent).getLayoutParams()).getRules()[RelativeLayout.BELOW]);

		View refresh = map.getView().findViewById(R.id.refreshMap);
		// The button is marked pressed before the click.
		refresh.setPressed(true);
		refresh.performClick();
		// The refresh sets FLAG_KEEP_SCREEN_ON on the window.
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waitFor(() -> markers.size() == 1);
		markers.clear();
		// With the marker list cleared, 30 s of delayed work brings a new marker, so the refresh
		// repeats by itself.
		later(30000);
		waitFor(() -> markers.size() == 1);

		pickMany(main, "Transit");
		waitFor(() -> markers().equals(List.of("lat/lng: (50.015,14.593)")));
	}

	@Test
	public void tripRules() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		// the session ends before the trip is asked: no trip, the app's message
		server.endSessions();
		main.findViewById(R.id.tile_track).performClick();
		GoogleMapsFragment map = handMap(main);
		waitFor(() -> {
			// Each check first runs 100 ms of delayed work, since nothing runs the clock between
			// checks.
			later(100);
			return dialogText().contains(main.getString(R.string.noRoute));
		});
		assertTrue(polygons.isEmpty());
		// a request of the app logs in anew, and the trip asked meanwhile is asked again
		allowLogin();
		String old = Utils.getSessionId(main);
		// The trip is asked again while the session is still ended, and notifyActivity(false)
		// starts a login in the background.
		click(map, R.id.showTrack);
		main.notifyActivity(false);
		// authRefresh is set and the session id differs from the old one, so the new login has
		// taken place.
		waitFor(() -> GoogleMapsFragment.authRefresh && !old.equals(Utils.getSessionId(main)));
		later(1000);
		waitFor(() -> polygons.size() == 14);
		// After the trip is drawn again, authRefresh is cleared.
		assertFalse(GoogleMapsFragment.authRefresh);
		// a private trip is refused on the dashboard
		stub("zmenatrasy", DashboardTest.sid(main) + "101,\"trasa_id\":201,\"osobni\":true}");
		main.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
		main.notifyActivity(true);
		// The dashboard reload must fetch the last trip with Soukroma set before the tile is
		// tapped.
		waitFor(() -> main.vozidlo.posledniTrasa != null && main.vozidlo.posledniTrasa.Soukroma && !main.dashboardLoading);
		main.findViewById(R.id.tile_track).performClick();
		assertTrue(dialogText().contains(main.getString(R.string.personalTripMapWarning)));
		// The private trip's warning keeps the main screen on tab 0.
		assertEquals(0, main.tabhost.getCurrentTab());
	}

}
