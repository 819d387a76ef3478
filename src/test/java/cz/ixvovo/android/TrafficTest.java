/*
 * Tests the traffic screens against the test server: the map around the current position, the road
 * list with search and paging, a single road's map, favourites, the others menu that logs out, and
 * cases with no fix or no service. Robolectric lacks Play services, so two shadows stand in.
 * LocationClient makes a GoogleApiClient connect on the next main-looper turn, and FusedLocation
 * returns the static fix here, throwing while the client is not connected. fake builds dynamic
 * proxies of map interfaces that record drawn lines, polygons, markers, the map type and camera
 * calls into static fields the tests assert on. playPhone runs before each test, resetting that
 * state and installing the fakes before any screen asks for a map.
 */
package cz.ixvovo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.internal.maps.zzi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.provider.OblibeneUsekyMeta;
import cz.ixvovo.android.provider.UsekyBodyMeta;
import cz.ixvovo.android.view.DistanceSettingsView;

/**
 * Traffic screens where the code places them. The phone's parts Robolectric lacks are played here:
 * Play services' location (a client connects, the phone's last fix) and the map renderer (a GoogleMap
 * that records the lines drawn and the camera moves).
 */
@Config(shadows = {TrafficTest.LocationClient.class, TrafficTest.FusedLocation.class},
		instrumentedPackages = "com.google.android.gms.internal.location")
public class TrafficTest extends AppTest {

	// The fix FusedLocation hands out; null plays a phone without a fix.
	static Location here;
	// Filled by fake's addPolyline, addPolygon and addMarker and emptied by the map's clear().
	static final List<PolylineOptions> lines = new ArrayList<>();
	static final List<PolygonOptions> polygons = new ArrayList<>();
	static final List<MarkerOptions> markers = new ArrayList<>();
	// Name and arguments of the last newLatLng* camera call, e.g. "newLatLngZoom[lat/lng:
	// (50.0312,14.5221), 13.0]".
	static String camera;
	// Kept so that getMapType returns whatever setMapType last stored.
	static int mapType;

	// Shadows the Play services class with this name; the constructor only keeps the list of
	// connection callbacks so connect can notify them.
	@Implements(className = "com.google.android.gms.common.api.internal.zabe", isInAndroidSdk = false)
	public static class LocationClient {
		private List<GoogleApiClient.ConnectionCallbacks> callbacks;
		private boolean connected;

		@Implementation
		protected void __constructor__(Context c, Lock l, Looper lo, ClientSettings s, GoogleApiAvailability g, Api.AbstractClientBuilder<?, ?> b,
				Map<?, ?> m, List<GoogleApiClient.ConnectionCallbacks> cb, List<?> f, Map<?, ?> m2, int i, int j, ArrayList<?> al) {
			callbacks = cb;
		}

		@Implementation
		protected void connect() {
			// Posting defers onConnected to the main looper, so connect returns before any
			// callback runs; the list is copied because a callback may register or remove
			// callbacks while it is iterated.
			new Handler(Looper.getMainLooper()).post(() -> {
				connected = true;
				for (GoogleApiClient.ConnectionCallbacks cb : new ArrayList<>(callbacks)) cb.onConnected(null);
			});
		}

		@Implementation
		protected void disconnect() {
			connected = false;
		}

		@Implementation
		protected boolean isConnected() {
			return connected;
		}
	}

	@Implements(className = "com.google.android.gms.internal.location.zzbb", isInAndroidSdk = false)
	public static class FusedLocation {
		@Implementation
		protected Location getLastLocation(GoogleApiClient client) {
			// Reading the fix before the posted connect has run throws here, so code that asks too
			// early fails.
			if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
			return here;
		}
	}

	// Each call on the proxy is recorded if it is one of the map calls below. The return value
	// then follows the method's return type: an interface gets another recording fake, a primitive
	// its default (0 or false) read from a new one-element array, anything else null. getMapType
	// is the one call answered with a stored value.
	static <T> T fake(Class<T> type) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
			if (m.getName().equals("addPolyline")) lines.add((PolylineOptions) a[0]);
			if (m.getName().equals("addPolygon")) polygons.add((PolygonOptions) a[0]);
			if (m.getName().equals("addMarker")) markers.add((MarkerOptions) a[0]);
			if (m.getName().equals("clear")) {
				lines.clear();
				polygons.clear();
				markers.clear();
			}
			if (m.getName().equals("setMapType")) mapType = (int) a[0];
			if (m.getName().equals("getMapType")) return mapType;
			if (m.getName().startsWith("newLatLng")) camera = m.getName() + Arrays.toString(a);
			Class<?> r = m.getReturnType();
			// void is excluded because Array.newInstance cannot create an array of void.
			return r.isInterface() ? fake(r) : r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		}));
	}

	@Before
	public void phone() {
		playPhone();
	}

	/** The phone's last fix and a map renderer that records, ready before a screen asks for them. */
	static void playPhone() {
		// A fresh fix each test, since one test sets here to null.
		here = new Location("fused");
		here.setLatitude(50.0312);
		here.setLongitude(14.5221);
		lines.clear();
		polygons.clear();
		markers.clear();
		camera = null;
		mapType = GoogleMap.MAP_TYPE_NORMAL;
		// Puts the recording fakes into the static delegates CameraUpdateFactory and
		// BitmapDescriptorFactory use, so camera updates and marker icons can be built without a
		// real map.
		ReflectionHelpers.setStaticField(CameraUpdateFactory.class, "zza", fake(ICameraUpdateFactoryDelegate.class));
		BitmapDescriptorFactory.zza(fake(zzi.class));
	}

	/** Puts FragTraffic into the main screen's traffic container; its sub-screen gets the map. */
	static FragTraffic traffic(ActivityTabHost tabs) {
		// commitNow applies the transaction at once; executePendingTransactions then runs anything
		// queued while FragTraffic started, such as placing its sub-screen, before sub() looks it
		// up.
		FragTraffic t = FragTraffic.newInstance();
		tabs.getSupportFragmentManager().beginTransaction().replace(R.id.trafficContent, t).commitNow();
		tabs.getSupportFragmentManager().executePendingTransactions();
		return t;
	}

	// Unchecked cast: the caller's declared type picks T, so a different sub-screen fails with
	// ClassCastException at the assignment.
	static <T> T sub(ActivityTabHost tabs) {
		tabs.getSupportFragmentManager().executePendingTransactions();
		return (T) tabs.getSupportFragmentManager().findFragmentById(R.id.trafficSubContent);
	}

	// Advances the main looper's clock by ms and runs the delayed posts that fall due.
	static void later(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	@Test
	public void trafficMapAroundMe() {
		ActivityTabHost tabs = loginAs("demo", "Demo2024");
		traffic(tabs);
		FragTrafficMap map = sub(tabs);
		// Hands the fragment a GoogleMap backed by the recording fake.
		map.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
		// D1's three sections lie within 500 m, each drawn as two lines
		waitFor(() -> lines.size() == 6);
		// The camera centres on the fix at zoom 13.
		assertEquals("newLatLngZoom[lat/lng: (50.0312,14.5221), 13.0]", camera);
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.trafficContent).getVisibility());
		assertTrue(UsekyBodyMeta.hasPosition(tabs.getContentResolver(), 13));

		// the distance slider dragged to its top: 10 km reaches the Jižní spojka and Magistrála too
		map.getView().findViewById(R.id.mapDistanceSettings).performClick();
		DistanceSettingsView distance = map.getView().findViewById(R.id.distanceView);
		// Lets the settings view be shown and laid out, so width and height are non-zero for the
		// bitmap below.
		later(100);
		assertEquals(View.VISIBLE, distance.getVisibility());
		// Drawn into an offscreen bitmap, then a down and an up at the right edge (x = width - 1)
		// choose the largest distance, stored as 10000 m.
		distance.draw(new Canvas(Bitmap.createBitmap(distance.getWidth(), distance.getHeight(), Bitmap.Config.ARGB_8888)));
		long t = SystemClock.uptimeMillis();
		distance.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, distance.getWidth() - 1, 0, 0));
		distance.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, distance.getWidth() - 1, 0, 0));
		assertEquals(10000, SharedSettingsHelper.INSTANCE.getTrafficDistanceForUser());
		// 7 sections within 10 km, two lines each, make 14.
		waitFor(() -> lines.size() == 14);

		// fullscreen, then another tab closes the traffic screen
		map.getView().findViewById(R.id.fullscreenMap).performClick();
		// In fullscreen the BELOW rule of the traffic container is 0, so it no longer sits beneath
		// another view.
		assertEquals(0, ((android.widget.RelativeLayout.LayoutParams) tabs.findViewById(R.id.trafficContent).getLayoutParams()).getRules()[android.widget.RelativeLayout.BELOW]);
		// Leaving for tab 2 removes the traffic fragment, hides its container and clears
		// isTrafficMap.
		tabs.tabhost.getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(() -> tabs.getSupportFragmentManager().findFragmentById(R.id.trafficContent) == null);
		assertEquals(View.INVISIBLE, tabs.findViewById(R.id.trafficContent).getVisibility());
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("isTrafficMap"));
	}

	/** The road names a list shows, read through its adapter. */
	static List<String> names(ListView list) {
		List<String> r = new ArrayList<>();
		// Stops at once if the adapter is null; rows without usekItemName, such as a paging row,
		// are skipped, so the result can be shorter than getCount.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.usekItemName);
			if (name != null) r.add(name.getText().toString());
		}
		return r;
	}

	static void tap(ListView list, String road, boolean longPress) {
		// names skips header views, so the header count is added back to get the adapter position;
		// an unknown road gives indexOf -1, the position just before the first row.
		int i = names(list).indexOf(road) + list.getHeaderViewsCount();
		View row = list.getAdapter().getView(i, null, list);
		// The long press calls the listener directly rather than dispatching a touch.
		if (longPress) list.getOnItemLongClickListener().onItemLongClick(list, row, i, 0);
		else list.performItemClick(row, i, 0);
	}

	static Intent started(Activity from, Class<?> type) {
		Intent[] i = new Intent[1];
		// Takes started intents one by one until one targets type; intents for other activities
		// are consumed along the way. The one-element array lets the lambda hand its result out.
		waitFor(() -> (i[0] = shadowOf(from).getNextStartedActivity()) != null && i[0].getComponent().getClassName().equals(type.getName()));
		return i[0];
	}

	@Test
	public void roadListSearchPagingAndRoadMap() {
		ActivityTabHost tabs = loginAs("demo", "Demo2024");
		// The stored MODE picks the sub-screen FragTraffic opens with.
		SharedSettingsHelper.INSTANCE.saveValueInt(FragTraffic.MODE, FragTraffic.TrafficMode.useky.ordinal());
		traffic(tabs);
		FragTrafficUseky useky = sub(tabs);
		ListView list = useky.getView().findViewById(R.id.usekyList);
		// Lets delayed first loads run before the list is read.
		later(1500);
		waitFor(() -> names(list).equals(List.of("D1 Praha - Brno")));

		// one more page: page 1 comes back empty, paging stops there and the list stays
		list.performItemClick(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), list.getAdapter().getCount() - 1, 0);
		waitFor(() -> (int) ReflectionHelpers.getField(useky, "maxPage") == 0);
		assertEquals(List.of("D1 Praha - Brno"), names(list));

		// with 31 roads near, the next page holds the 31st; once they are gone, a pull whose page 1
		// comes back empty ends with D1 alone and the spinner gone
		com.google.gson.JsonArray roads = ((com.google.gson.JsonObject) ReflectionHelpers.getField(ReflectionHelpers.getField(server, "db"), "root")).getAsJsonArray("silnice");
		for (int i = 0; i < 30; i++) {
			com.google.gson.JsonObject copy = roads.get(0).getAsJsonObject().deepCopy();
			copy.addProperty("KomunikaceID", 100 + i);
			roads.add(copy);
		}
		list.performItemClick(list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list), list.getAdapter().getCount() - 1, 0);
		waitFor(() -> names(list).size() == 31);
		while (roads.size() > 4) roads.remove(4);
		TripsTest.pull(list);
		waitFor(() -> (int) ReflectionHelpers.getField(useky, "maxPage") == 0);
		assertEquals(View.GONE, list.findViewById(R.id.ptr_id_spinner).getVisibility());
		waitFor(() -> names(list).equals(List.of("D1 Praha - Brno")));

		EditText search = list.findViewById(R.id.searchInput);
		// The search "jizni", typed without diacritics, still finds "Jižní spojka".
		search.setText("jizni");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> names(list).equals(List.of("Jižní spojka")));

		// the road on its own map: its two sections, the camera on their bounds
		tap(list, "Jižní spojka", false);
		Intent road = started(tabs, ActivityCustomTrafficMap.class);
		assertEquals(3, road.getIntExtra("komunikaceId", 0));
		// the map asked for on resume comes before the screen's first layout starts the sections' loader
		ActivityController<ActivityCustomTrafficMap> shown =
				Robolectric.buildActivity(ActivityCustomTrafficMap.class, road).create().start().postCreate(null).resume();
		shown.get().onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
		shown.visible();
		waitFor(() -> lines.size() == 4);
		// The camera fits the bounds of the road's two sections with 20 padding.
		assertTrue(camera, camera.startsWith("newLatLngBounds[LatLngBounds{southwest=lat/lng: (50.048,14.44), northeast=lat/lng: (50.062,14.528)}, 20]"));
		// the other order: the sections are loaded before the map comes, which then draws them
		lines.clear();
		// setup runs through to visible, so the loader starts first; the wait reads the loader's
		// mCursor field to be sure the sections are loaded before the map is handed over.
		ActivityCustomTrafficMap late = Robolectric.buildActivity(ActivityCustomTrafficMap.class, road).setup().get();
		waitFor(() -> late.getSupportLoaderManager().getLoader(0) != null && ReflectionHelpers.getField(late.getSupportLoaderManager().getLoader(0), "mCursor") != null);
		late.onMapReady(new GoogleMap(fake(IGoogleMapDelegate.class)));
		waitFor(() -> lines.size() == 4);

		tabs.findViewById(R.id.trafficFavouritesBtn).performClick();
		assertTrue(sub(tabs) instanceof FragTrafficFavourites);
	}

	@Test
	public void favouritesShownOpenedAndRemoved() {
		ActivityTabHost tabs = loginAs("demo", "Demo2024");
		// Favourites are stored by road id, 4 and 1, in the content provider before the screen
		// opens.
		OblibeneUsekyMeta.insert(4, tabs.getContentResolver());
		OblibeneUsekyMeta.insert(1, tabs.getContentResolver());
		SharedSettingsHelper.INSTANCE.saveValueInt(FragTraffic.MODE, FragTraffic.TrafficMode.oblibene.ordinal());
		traffic(tabs);
		FragTrafficFavourites favourites = sub(tabs);
		ListView list = favourites.getView().findViewById(R.id.usekyList);
		waitFor(() -> names(list).size() == 2);
		assertTrue(names(list).containsAll(List.of("Magistrála", "D1 Praha - Brno")));

		// A long press removes D1, leaving Magistrála, whose tap opens the road map with id 4.
		tap(list, "D1 Praha - Brno", true);
		waitFor(() -> names(list).equals(List.of("Magistrála")));
		tap(list, "Magistrála", false);
		assertEquals(4, started(tabs, ActivityCustomTrafficMap.class).getIntExtra("komunikaceId", 0));
		// The right header button starts the screen for adding a favourite.
		tabs.findViewById(R.id.rightHeaderSmallBtn).performClick();
		started(tabs, FragTrafficFavouriteAdd.class);
	}

	@Test
	public void othersRowLogsOut() {
		ActivityTabHost tabs = loginAs("demo", "Demo2024");
		// FragOther is placed in the tab content and holds FragOthers under fragment_other; its
		// first row is the logout row.
		tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.tabcontent, new FragOther()).commitNow();
		tabs.getSupportFragmentManager().executePendingTransactions();
		FragOthers others = (FragOthers) tabs.getSupportFragmentManager().findFragmentById(R.id.fragment_other);
		ListView list = others.getView().findViewById(R.id.othersList);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(tabs.getString(R.string.menuMainLogout), ((TextView) row.findViewById(R.id.othersItemtext)).getText().toString());
		// Clicking it starts ActivityLogin and stores login as false.
		list.performItemClick(row, 0, 0);
		started(tabs, ActivityLogin.class);
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("login"));
	}

	@Test
	public void noFixNoServiceNoFavourites() throws Exception {
		ActivityTabHost tabs = loginAs("demo", "Demo2024");
		// the phone has no fix: the road list says so and asks nothing
		here = null;
		SharedSettingsHelper.INSTANCE.saveValueInt(FragTraffic.MODE, FragTraffic.TrafficMode.useky.ordinal());
		traffic(tabs);
		later(1500);
		// With no fix, only the errorGPS toast appears and no progress dialog stays open.
		assertEquals(tabs.getString(R.string.errorGPS), ShadowToast.getTextOfLatestToast());
		assertFalse(DialogHelper.INSTANCE.isProgressDialogShowing());

		// no favourites: nothing is asked, the list stays empty
		tabs.findViewById(R.id.trafficFavouritesBtn).performClick();
		FragTrafficFavourites favourites = sub(tabs);
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing());
		assertTrue(names(favourites.getView().findViewById(R.id.usekyList)).isEmpty());

		// the traffic service is down: a search ends in the connection error
		tabs.findViewById(R.id.trafficUsekyBtn).performClick();
		FragTrafficUseky useky = sub(tabs);
		// The server is stopped before the search, so the request ends in the error_connection
		// alert.
		server.stop();
		EditText search = useky.getView().findViewById(R.id.searchInput);
		search.setText("d1");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(tabs.getString(R.string.error_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void favouriteRoadIsFoundAndAdded() {
		AlertsTest.login();
		// The add screen runs as an activity on its own after a login without the tab host.
		FragTrafficFavouriteAdd add = Robolectric.buildActivity(FragTrafficFavouriteAdd.class).setup().get();
		ListView list = add.findViewById(R.id.oblibeneList);
		EditText search = list.findViewById(R.id.searchInput);
		search.setText("plzen");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// Two adapter rows come back for "plzen"; the road is read at position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("D5 Praha - Plzeň", ((TextView) row.findViewById(R.id.usekItemName)).getText().toString());
		list.performItemClick(row, 1, 0);
		// Clicking the row stores road id 2 as the first favourite; try-with-resources closes the
		// cursor.
		try (Cursor c = add.getContentResolver().query(OblibeneUsekyMeta.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(c.getColumnIndexOrThrow("komunikaceId")));
		}
	}
}
