/*
 * Exercises the main screen's dashboard under Robolectric against the stub server. Each test logs
 * in through LoginTest's login helper, taps header and tile views, plays the system's part in
 * starting child screens and handing their results back, and checks both the screen's text and the
 * server's stored state through LoginTest's stub call. The static helpers picker and pick drive
 * the vehicle chooser, relogin logs out and in again, and sid builds the common prefix of a
 * request body. Every test starts from the server's seed state that AppTest restores before it,
 * and @Before sets up the map hand-over from TrafficTest.
 */
package cz.ixvovo.android;

import static cz.ixvovo.android.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.ZobrazeniMapy;
import stubserver.StubServer;

public class DashboardTest extends AppTest {

	/** The map tab opened here gets its map as the phone's renderer hands it over. */
	@Before
	public void phone() {
		TrafficTest.playPhone();
	}

	static String sid(ActivityTabHost main) {
		// Returns an unfinished JSON prefix: callers append the vehicle id and the closing brace,
		// e.g. sid(main) + "101}" gives {"session_id":"…","vozidlo_id":101}.
		return "{\"session_id\":\"" + Utils.getSessionId(main) + "\",\"vozidlo_id\":";
	}

	/** Opens the picker from the header; the screen it shows with its list loaded. */
	static ActivityController<ActivityCarSelect> picker(ActivityTabHost main) {
		main.findViewById(R.id.headerTouchArea).performClick();
		// The header tap starts the chooser for a result; that intent builds the picker so its
		// result can later be matched back.
		ActivityController<ActivityCarSelect> c = Robolectric.buildActivity(ActivityCarSelect.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
		ListView list = c.get().findViewById(R.id.dialogCarList);
		// A count above three marks the loaded list: an empty search later gives 1 and a search
		// with one hit gives 2, so one row is not a vehicle.
		waitFor(() -> list.getCount() > 3);
		return c;
	}

	/** Taps the vehicle of the given name in the picker; its result goes back and the dashboard reloads. */
	static void pick(ActivityTabHost main, String name) {
		ActivityController<ActivityCarSelect> c = picker(main);
		ListView list = c.get().findViewById(R.id.dialogCarList);
		// The last row whose texts contain the name wins; with no match row stays -1 and
		// getView(-1) fails.
		int row = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) row = i;
		// The row's view, position and id are passed as a real tap on the list would pass them.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		waitFor(c.get()::isFinishing);
		// the system ends the finished picker, then hands its result back
		c.pause().stop().destroy();
		// receiveResult matches on the picker's own intent, the one the main screen started for a
		// result.
		shadowOf(main).receiveResult(c.get().getIntent(), shadowOf(c.get()).getResultCode(), null);
		// Waits both for the header to show the new vehicle and for the dashboard's reload to end,
		// so the next step sees settled tiles.
		waitFor(() -> text(main, R.id.carselectUnitName).contains(name) && !main.dashboardLoading);
	}

	static int lockIcon(ActivityTabHost main) {
		// The drawable resource the lock button shows, compared with the locked and unlocked
		// drawables.
		return shadowOf(((ImageButton) main.findViewById(R.id.carselectLockBtn)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void mainScreenTabsAndHeader() {
		ActivityTabHost main = login("demo", "Demo2024");
		waitFor(() -> text(main, R.id.carselectUnitName).contains("Octavia Combi"));
		assertTrue(text(main, R.id.carselectUnitSPZ).contains("1AB 2345"));
		assertNotNull(main.vozidlo.posledniPozice);
		// Tabs are visited as 2, 3, 1, 0 and each tab's fragment is looked up by its index as tag.
		for (int tab : new int[]{2, 3, 1, 0}) {
			main.tabhost.getTabWidget().getChildTabViewAt(tab).performClick();
			// The map tab's fragment appears only after the map is handed over as the phone's
			// renderer would.
			if (tab == 1) MapTabTest.handMap(main);
			waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)) != null);
			assertEquals(tab, main.tabhost.getCurrentTab());
		}
	}

	@Test
	public void editOdometerAndTank() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		main.findViewById(R.id.tile_mileage).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, req.intent).setup().get();
		// A negative reading is refused with a number-format dialog; the positive one below is
		// accepted.
		type(edit, R.id.fragEditDecimalNumber, "-5");
		edit.findViewById(R.id.rightHeaderBtn).performClick();
		assertTrue(dialogText().contains(edit.getString(R.string.error_number_format)));
		type(edit, R.id.fragEditDecimalNumber, "50000.5");
		edit.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(edit::isFinishing);
		// Hands the edit screen's result back, as the system does after it finishes.
		shadowOf(main).receiveResult(req.intent, shadowOf(edit).getResultCode(), null);
		waitFor(() -> text(main, R.id.tile_mileage).contains("50000.5"));
		// The server now holds the new reading for vehicle 101, the default vehicle.
		assertEquals(50000.5, stub("stavtachometru", sid(main) + "101}").getDouble("Stav"), 0.01);

		// The later stub query for vehicle 102 shows this pick selects 102, the vehicle with a
		// secondary tank.
		pick(main, "Transit");
		main.findViewById(R.id.tile_fuel).performClick();
		req = shadowOf(main).getNextStartedActivityForResult();
		ActivityEdit fuel = Robolectric.buildActivity(ActivityEdit.class, req.intent).setup().get();
		// The secondary tank's fields become visible only once the tank data has loaded and the
		// progress dialog is gone.
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing() && fuel.findViewById(R.id.layout_nadrz_sekundarni).getVisibility() == View.VISIBLE);
		type(fuel, R.id.fragEditDecimalNumber, "40");
		type(fuel, R.id.fragEditDecimalNumberSecondary, "7.5");
		fuel.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(fuel::isFinishing);
		shadowOf(main).receiveResult(req.intent, shadowOf(fuel).getResultCode(), null);
		waitFor(() -> text(main, R.id.tile_fuel).contains("40") && text(main, R.id.tile_fuel).contains("7.5"));
		assertEquals(7.5, stub("stavnadrzev2", sid(main) + "102}").getJSONObject("NadrzSekundarni").getDouble("Stav"), 0.01);
	}

	@Test
	public void tankWithWrongPrimaryStillSavesSecondary() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		pick(main, "Transit");
		main.findViewById(R.id.tile_fuel).performClick();
		ActivityEdit fuel = Robolectric.buildActivity(ActivityEdit.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing() && fuel.findViewById(R.id.layout_nadrz_sekundarni).getVisibility() == View.VISIBLE);
		type(fuel, R.id.fragEditDecimalNumber, "-5");
		type(fuel, R.id.fragEditDecimalNumberSecondary, "9.5");
		fuel.findViewById(R.id.rightHeaderBtn).performClick();
		assertTrue(dialogText().contains(fuel.getString(R.string.error_number_format)));
		// the primary was never sent, so the secondary's answer closes the screen
		waitFor(fuel::isFinishing);
		// The secondary tank's 9.5 was saved although the primary value was refused.
		assertEquals(9.5, stub("stavnadrzev2", sid(main) + "102}").getJSONObject("NadrzSekundarni").getDouble("Stav"), 0.01);
	}


	@Test
	public void pickerChoosesVehicleSearchesAndKeepsFavourites() {
		ActivityTabHost main = login("demo", "Demo2024");
		pick(main, "Transit");
		// The tiles now show the picked vehicle's mileage instead of the default's.
		assertTrue(text(main, R.id.tile_mileage).contains("152870"));

		ActivityCarSelect select = picker(main).get();
		ListView list = select.findViewById(R.id.dialogCarList);
		type(select, R.id.searchInput, "bagr");
		// One hit for the search shows as two rows, the match at position 1.
		waitFor(() -> list.getCount() == 2 && texts(list.getAdapter().getView(1, null, list)).contains("Bagr JCB"));
		// a search that finds nothing shows an empty list, no error
		type(select, R.id.searchInput, "nic takoveho");
		waitFor(() -> list.getCount() == 1);
		// An empty dialog text means no error dialog was shown.
		assertEquals("", dialogText());
		type(select, R.id.searchInput, "");
		waitFor(() -> list.getCount() == 4);
		// Starring the vehicle in row 3 moves it up to row 1, the first vehicle row.
		list.getAdapter().getView(3, null, list).findViewById(R.id.favouriteIco).performClick();
		waitFor(() -> texts(list.getAdapter().getView(1, null, list)).contains("Bagr JCB"));
		// pull to refresh loads the list anew from the server; the favourite stays first
		long before = SharedSettingsHelper.INSTANCE.getValueLong("time");
		select.onRefresh();
		waitFor(() -> SharedSettingsHelper.INSTANCE.getValueLong("time") != before && list.getCount() == 4);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).contains("Bagr JCB"));
	}

	@Test
	public void dashboardTilesOpenTheirScreens() {
		ActivityTabHost main = login("demo", "Demo2024");
		assertTrue(text(main, R.id.tile_mileage).contains("48213"));
		assertTrue(text(main, R.id.tile_fuel).contains("38"));
		assertFalse(text(main, R.id.tile_position).contains(main.getString(R.string.noPosition)));
		main.findViewById(R.id.tile_alerts).performClick();
		// The alerts tile passes the current vehicle's id, 101 for the default vehicle.
		assertEquals(101, shadowOf(main).getNextStartedActivity().getIntExtra("vehicle_id", 0));
		main.findViewById(R.id.tile_expenses).performClick();
		assertEquals(ActivityExpenses.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tile_outputs).performClick();
		assertEquals(ActivityExternalOutputs.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.tile_track).performClick();
		// The track tile switches to the map tab, which needs its map handed over before the mode
		// can be read.
		MapTabTest.handMap(main);
		assertEquals(ZobrazeniMapy.Trasa, main.getMapMode());
		main.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
		// Pending transactions run so the dashboard's tile views exist again before the next tap.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.tile_position).performClick();
		assertEquals(1, main.tabhost.getCurrentTab());
		assertEquals(ZobrazeniMapy.Poloha, main.getMapMode());
	}

	@Test
	public void navigateOpensRouteToVehicle() {
		ActivityTabHost main = login("demo", "Demo2024");
		// Permission and both enabled providers are needed before the app can ask for a location
		// fix.
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = main.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		main.findViewById(R.id.tile_navigate_to).performClick();
		// the phone's one fix arrives
		for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
			Location here = new Location(p);
			here.setLatitude(50.1);
			here.setLongitude(14.4);
			shadowOf(lm).simulateLocation(here);
		}
		// An always-true condition just idles the main looper once, so the posted location
		// callbacks run.
		waitFor(() -> true);
		Intent nav = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, nav.getAction());
		// The route goes from the simulated fix 50.1,14.4 to the vehicle's last known position.
		assertEquals("http://maps.google.com/maps?saddr=50.1,14.4&daddr=" + main.vozidlo.posledniPozice.WGS_Sirka + "," + main.vozidlo.posledniPozice.WGS_Delka, nav.getDataString());
	}

	@Test
	public void lockButtonSetsLock() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		waitFor(() -> main.findViewById(R.id.carselectLockBtn).getVisibility() == View.VISIBLE);
		assertEquals(R.drawable.header_carselect_unlocked, lockIcon(main));
		main.findViewById(R.id.carselectLockBtn).performClick();
		// The icon changes only after the server answered, so the wait also covers the progress
		// dialog closing.
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing() && lockIcon(main) == R.drawable.header_carselect_locked);
		// The server's lock state for vehicle 101 follows each tap: true after the first, false
		// after the second.
		assertTrue(stub("vratalertzamekvozidla", sid(main) + "101}").getBoolean("Stav"));
		main.findViewById(R.id.carselectLockBtn).performClick();
		waitFor(() -> lockIcon(main) == R.drawable.header_carselect_unlocked);
		assertFalse(stub("vratalertzamekvozidla", sid(main) + "101}").getBoolean("Stav"));
	}

	/** Logs out (the others menu's logout) and logs demo in again from the login screen that opens. */
	static ActivityTabHost relogin(ActivityTabHost main) {
		// Logs out as the others menu does; LoginTest's allowLogin and next then let the login
		// screen open and be followed.
		main.odhlasit(false);
		allowLogin();
		ActivityLogin login = next(main, ActivityLogin.class);
		type(login, R.id.editTextLogInEmail, "demo");
		type(login, R.id.editTextLogInPassword, "Demo2024");
		login.findViewById(R.id.buttonLog).performClick();
		ActivityTabHost again = next(login, ActivityTabHost.class);
		// Waits for the tab host and for the dashboard's loading to end, so callers read settled
		// header text.
		waitFor(() -> again.tabhost != null && !again.dashboardLoading);
		return again;
	}

	@Test
	public void defaultVehicleAndOneNoLongerOffered() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		pick(main, "Bagr JCB");
		// the server's default (101) wins over the last choice at the next login
		main = relogin(main);
		assertTrue(text(main, R.id.carselectUnitName).contains("Octavia Combi"));
		// the server now offers demo only vehicle 103; its default 101 is gone
		Path seed = Files.createTempFile("seed", ".json");
		Files.writeString(seed, Files.readString(Paths.get("stubs/server/seed.json")).replace("\"vozidla\": [101, 102, 103]", "\"vozidla\": [103]"));
		// AppTest's stop hook reads the static server field, so the server started here is the one
		// stopped before the next test.
		server.stop();
		server = StubServer.start(18080, seed);
		main = relogin(main);
		assertTrue(text(main, R.id.carselectUnitName).contains("Bagr JCB"));
		// The local vehicle table keeps only the one vehicle the server still offers.
		assertEquals(1, main.getContentResolver().query(cz.ixvovo.android.provider.VozidloMeta.CONTENT_URI, null, null, null, null).getCount());
	}

}
