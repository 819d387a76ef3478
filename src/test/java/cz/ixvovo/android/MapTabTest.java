package cz.ixvovo.android;

import static cz.ixvovo.android.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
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

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import cz.ixvovo.android.common.MapUtils;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.ZobrazeniMapy;
import cz.ixvovo.android.provider.PolohyMeta;

/**
 * Map tab jobs as far as the host allows: Google's renderer never hands over a map here, so the
 * tests check what the server's answers leave in the fragment, in table polohy and on the screen.
 */
public class MapTabTest extends AppTest {

	@After
	public void oneVehicle() {
		ActivityCarSelect.hasSelected = false;
		GoogleMapsFragment.authRefresh = false;
	}

	static GoogleMapsFragment mapTab(ActivityTabHost main) {
		main.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("1") != null);
		return (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentByTag("1");
	}

	static <T> T field(GoogleMapsFragment map, String name) {
		return ReflectionHelpers.getField(map, name);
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
		assertTrue(req.intent.getBooleanExtra("hasMultiple", false));
		ActivityCarSelect select = Robolectric.buildActivity(ActivityCarSelect.class, req.intent).setup().get();
		ListView list = select.findViewById(R.id.dialogCarList);
		waitFor(() -> list.getCount() > 3);
		SparseBooleanArray selected = ReflectionHelpers.getField(select, "selected");
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			long id = list.getAdapter().getItemId(i);
			boolean want = Arrays.stream(names).anyMatch(texts(row)::contains);
			if (row.getId() != R.id.selectAll && id > 0 && selected.get((int) id) != want)
				list.performItemClick(row, i, id);
		}
		select.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(select::isFinishing);
		shadowOf(main).receiveResult(req.intent, shadowOf(select).getResultCode(), null);
	}

	@Test
	public void lastPositionAndNavigation() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> field(map, "posledniPozice") != null);
		Pozice p = field(map, "posledniPozice");
		assertEquals(50.0772, p.WGS_Sirka, 1e-6);
		assertSame(p, main.vozidlo.posledniPozice);
		assertTrue(map.getChildFragmentManager().findFragmentById(R.id.mapView) instanceof FragGoogleMap);
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.mapNavigate).getVisibility());
		click(map, R.id.mapNavigate);
		Intent nav = shadowOf(main).getNextStartedActivity();
		assertEquals("google.navigation:q=50.0772,14.4381", nav.getData().toString());
	}

	@Test
	public void severalVehiclesFromPicker() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> field(map, "posledniPozice") != null);
		pickMany(main, "Octavia", "Transit");
		waitFor(() -> field(map, "posledniViceVozidel") != null);
		Pozice[] all = field(map, "posledniViceVozidel");
		assertEquals(2, all.length);
		assertEquals(102, all[1].VozidloID);
		assertEquals(50.015, all[1].WGS_Sirka, 1e-6);
		assertEquals(ZobrazeniMapy.ViceVozidel, main.getMapMode());
		// several vehicles give no single target to navigate to
		click(map, R.id.mapNavigate);
		assertTrue(dialogText().contains(main.getString(R.string.errorPosition)));
	}

	@Test
	public void lastTripFromDashboardIsKeptInPolohy() {
		ActivityTabHost main = login("demo", "Demo2024");
		main.findViewById(R.id.tile_track).performClick();
		assertEquals(1, main.tabhost.getCurrentTab());
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("1") != null);
		GoogleMapsFragment map = (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentByTag("1");
		waitFor(() -> field(map, "posledniTrasa") != null && ((Trasa) field(map, "posledniTrasa")).cPolohy != null);
		assertEquals(ZobrazeniMapy.Trasa, main.getMapMode());
		assertEquals(142, ((Trasa) field(map, "posledniTrasa")).MaxRychlost);
		assertEquals(View.VISIBLE, map.getView().findViewById(R.id.speedLegend).getVisibility());
		try (Cursor c = main.getContentResolver().query(PolohyMeta.CONTENT_URI, null, null, null, "_id")) {
			assertEquals(8, c.getCount());
			c.moveToLast();
			assertEquals(50.0772, PolohyMeta.make(c).WGSSirka, 1e-6);
		}
	}

	@Test
	public void addressSearchShowsNearestVehicleOrMessage() {
		ActivityTabHost main = login("demo", "Demo2024");
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> field(map, "posledniPozice") != null);
		click(map, R.id.mapSearch);
		assertEquals(View.VISIBLE, main.findViewById(R.id.searchView).getVisibility());
		EditText search = main.findViewById(R.id.searchEdit);
		search.setText("Na Příkopě 12");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> field(map, "nejblizsiPoziceJednotky") != null);
		assertEquals(101, ((Pozice) field(map, "nejblizsiPoziceJednotky")).VozidloID);
		search.setText("Neexistující 99");
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> dialogText().contains(main.getString(R.string.errorDownloadingLocationToPosition)));
		click(map, R.id.mapSearch);
		assertFalse(map.isInSearch);
		assertEquals(View.INVISIBLE, main.findViewById(R.id.searchView).getVisibility());
	}

	@Test
	public void mapButtonsRefreshAndVehicleChange() {
		SharedSettingsHelper.INSTANCE.saveValueInt("mapType", GoogleMap.MAP_TYPE_HYBRID);
		ActivityTabHost main = login("demo", "Demo2024");
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, main.getMapType());
		GoogleMapsFragment map = mapTab(main);
		waitFor(() -> field(map, "posledniPozice") != null);
		click(map, R.id.fullscreenMap);
		assertEquals(0, ((RelativeLayout.LayoutParams) main.findViewById(android.R.id.tabcontent).getLayoutParams()).getRules()[RelativeLayout.BELOW]);
		click(map, R.id.fullscreenMap);
		assertEquals(R.id.carSelectContainer, ((RelativeLayout.LayoutParams) main.findViewById(android.R.id.tabcontent).getLayoutParams()).getRules()[RelativeLayout.BELOW]);

		// no device location here: the app's message
		click(map, R.id.showMyLocation);
		assertEquals(main.getString(R.string.errorGPS), ShadowToast.getTextOfLatestToast());

		View refresh = map.getView().findViewById(R.id.refreshMap);
		refresh.setPressed(true);
		refresh.performClick();
		assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		waitFor(() -> field(map, "posledniPozice") != null);
		ReflectionHelpers.setField(map, "posledniPozice", null);
		later(30000);
		waitFor(() -> field(map, "posledniPozice") != null);

		pickMany(main, "Transit");
		waitFor(() -> ((Pozice) field(map, "posledniPozice")).VozidloID == 102);
		assertEquals(50.015, ((Pozice) field(map, "posledniPozice")).WGS_Sirka, 1e-6);
	}

	@Test
	public void tripRules() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		// the session ends before the trip is asked: no trip, the app's message
		server.endSessions();
		main.findViewById(R.id.tile_track).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("1") != null);
		GoogleMapsFragment map = (GoogleMapsFragment) main.getSupportFragmentManager().findFragmentByTag("1");
		waitFor(() -> {
			later(100);
			return dialogText().contains(main.getString(R.string.noRoute));
		});
		assertNull(field(map, "posledniTrasa"));
		// a request of the app logs in anew, and the trip asked meanwhile is asked again
		allowLogin();
		String old = Utils.getSessionId(main);
		click(map, R.id.showTrack);
		main.notifyActivity(false);
		waitFor(() -> GoogleMapsFragment.authRefresh && !old.equals(Utils.getSessionId(main)));
		later(1000);
		waitFor(() -> field(map, "posledniTrasa") != null && ((Trasa) field(map, "posledniTrasa")).cPolohy != null);
		assertFalse(GoogleMapsFragment.authRefresh);
		// a private trip is refused on the dashboard
		stub("zmenatrasy", DashboardTest.sid(main) + "101,\"trasa_id\":201,\"osobni\":true}");
		main.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
		main.notifyActivity(true);
		waitFor(() -> main.vozidlo.posledniTrasa != null && main.vozidlo.posledniTrasa.Soukroma && !main.dashboardLoading);
		main.findViewById(R.id.tile_track).performClick();
		assertTrue(dialogText().contains(main.getString(R.string.personalTripMapWarning)));
		assertEquals(0, main.tabhost.getCurrentTab());
	}

	@Test
	public void speedColoursRunFromGreenToRed() {
		assertEquals(Color.GREEN, MapUtils.findPointColor(0, 142));
		assertEquals(Color.YELLOW, MapUtils.findPointColor(71, 142));
		assertEquals(Color.RED, MapUtils.findPointColor(142, 142));
	}
}
