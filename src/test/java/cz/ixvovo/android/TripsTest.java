/*
 * Robolectric tests drive the trip screens against the stub server. Each test logs in through
 * main(), reaches the trip list on the third tab, and opens a trip's detail pager. From the detail
 * rows the tests start pickers, text editors or the map page. forResult builds, uses and answers
 * each screen started for a result, then feeds its result back to the detail screen. serverTrips
 * reads and changes the stub server's trip data, so tests alter it and then make the app load
 * again. Every script the app sends a WebView goes into one static list, which the map tests read
 * in order.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import cz.ixvovo.android.view.LineChartGraph;

/** Trip jobs: list, detail, edit, graphs, the trip map page and the list picker, against the stub server. */
@Config(shadows = TripsTest.RecordingWebView.class)
public class TripsTest extends AppTest {

	/** Keeps every script the app hands a WebView (Robolectric's runs none). */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static because Robolectric makes the shadow per WebView and the tests never hold it.
		 * Scripts from every WebView in a test land here in call order.
		 */
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			// Passing the call on keeps the base shadow's own handling, so the only thing added is
			// the recording.
			super.evaluateJavascript(script, callback);
		}
	}

	@Before
	public void clearScripts() {
		// Without this, js.get(0) in a map test could read a script left by an earlier test in the
		// same JVM.
		RecordingWebView.scripts.clear();
	}

	/** Waits while the clock runs on, for what the app posts with a delay. */
	static void later(BooleanSupplier c) {
		waitFor(() -> {
			// Each poll moves the main looper's clock on 100 ms and runs what fell due before
			// reading the condition. A task posted with a 300 ms delay has therefore run by the
			// third poll.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return c.getAsBoolean();
		});
	}

	/** Logs in as demo; the controller lets the main screen pause and resume as the phone does around the detail. */
	static ActivityController<ActivityTabHost> main() {
		ActivityLogin login = LoginTest.fill("demo", "Demo2024");
		login.findViewById(R.id.buttonLog).performClick();
		// A one-slot array lets the lambda keep the intent it last read, because a local captured
		// by a lambda must be effectively final.
		Intent[] i = new Intent[1];
		// Each getNextStartedActivity call takes one intent off the recorded queue. Intents the
		// login started for other screens are dropped until the tab host's turns up.
		waitFor(() -> (i[0] = shadowOf(login).getNextStartedActivity()) != null && i[0].getComponent() != null
				&& i[0].getComponent().getClassName().equals(ActivityTabHost.class.getName()));
		// setup() takes the activity through create, start, resume and visible. The controller is
		// returned rather than the activity, so a test can later pause, stop and restart it.
		ActivityController<ActivityTabHost> main = Robolectric.buildActivity(ActivityTabHost.class, i[0]).setup();
		// The screen is only usable once its tab host widget exists and the dashboard request has
		// ended.
		waitFor(() -> main.get().tabhost != null && !main.get().dashboardLoading);
		return main;
	}

	/** The texts shown in a view; a list's rows are read through its adapter. */
	static String screen(View v) {
		StringBuilder b = new StringBuilder();
		// ListView is tested before ViewGroup because a ListView's children are only its laid-out
		// rows. Asking the adapter for each position with a null convertView builds every row, so
		// off-screen rows count too.
		if (v instanceof ListView)
			for (int i = 0; i < ((ListView) v).getCount(); i++) b.append(screen(((ListView) v).getAdapter().getView(i, null, (ListView) v)));
		else if (v instanceof TextView && v.getVisibility() == View.VISIBLE) b.append(((TextView) v).getText()).append(" | ");
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(screen(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** The trips the stub server keeps for a vehicle (seed order). */
	static JsonArray serverTrips(int vehicle) {
		// The stub server's data sits in a private field, db, read by reflection. Its vehicle(int)
		// returns the vehicle's JSON object, whose trasy member holds the trips. Tests remove from
		// or add to what this returns, then expect the app to show it on its next load.
		Object db = ReflectionHelpers.getField(server, "db");
		return ((JsonObject) ReflectionHelpers.callInstanceMethod(db, "vehicle", ReflectionHelpers.ClassParameter.from(int.class, vehicle))).getAsJsonArray("trasy");
	}

	static ListView tripList(ActivityTabHost tabs) {
		// Tab index 2 is the trip list. The wait wants more than two rows, so the list has been
		// filled before it is returned.
		tabs.tabhost.getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(() -> tabs.findViewById(android.R.id.list) != null && ((ListView) tabs.findViewById(android.R.id.list)).getCount() > 2);
		return tabs.findViewById(android.R.id.list);
	}

	/** Pulls the list down from its top and lets go. */
	static void pull(ListView list) {
		// All four events share one down time and event time, t. Only y changes, from 10 to 600: a
		// 590 px drag at x 50, fed straight to onTouchEvent with no dispatch through the window.
		long t = SystemClock.uptimeMillis();
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
			list.onTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
	}

	static int row(ListView list, String text) {
		// Rows match on contained text, so the first row holding it wins. When none does, the
		// error message carries the whole list's text.
		for (int i = 0; i < list.getCount(); i++) if (screen(list.getAdapter().getView(i, null, list)).contains(text)) return i;
		throw new AssertionError(text + " not in " + screen(list));
	}

	static void click(ListView list, int row) {
		// A fresh row view is built for the click, and the adapter's item id is passed with the
		// position, as a real tap would pass them.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
	}

	static ActivityViewPagerTrackDetail openTrip(ActivityTabHost tabs, String place) {
		ListView list = tripList(tabs);
		// after a vehicle change the old list stays until the new vehicle's trips are in
		waitFor(() -> screen(list).contains(place));
		click(list, row(list, place));
		ActivityViewPagerTrackDetail detail = LoginTest.next(tabs, ActivityViewPagerTrackDetail.class);
		// The detail counts as ready once its rows list holds eight rows, the rows the tests click
		// into. later() gives delayed pager work time to finish.
		later(() -> page(detail) != null && page(detail).getAdapter().getCount() == 8);
		return detail;
	}

	/** The rows of the trip page shown (null before the pager has its pages). */
	static ListView page(ActivityViewPagerTrackDetail detail) {
		androidx.fragment.app.Fragment f = detail.getCurrentFragTrackDetail();
		// Returns null rather than failing while the pager shows another kind of fragment or the
		// fragment's view is not made yet, so waits can keep polling it.
		return f instanceof FragTrackDetail && f.getView() != null ? f.getView().findViewById(android.R.id.list) : null;
	}

	/** Opens what the activity started for a result, lets the user act in it, and hands the result back. */
	static <T extends Activity> void forResult(Activity from, Class<T> type, Consumer<T> user) {
		// The intent is taken before the screen is built, so the result delivered below goes back
		// against the request that started it.
		Intent i = shadowOf(from).getNextStartedActivityForResult().intent;
		T a = LoginTest.next(from, type);
		user.accept(a);
		// The screen has to finish on its own. The result code and data it set then reach from,
		// and idling the main looper runs what onActivityResult posted.
		waitFor(a::isFinishing);
		shadowOf(from).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static OpenLayersTrackMap openMap(ActivityViewPagerTrackDetail detail) {
		// Row 0 of a trip's page opens the map.
		click(page(detail), 0);
		OpenLayersTrackMap map = LoginTest.next(detail, OpenLayersTrackMap.class);
		WebView web = map.findViewById(R.id.customMap);
		assertEquals("file:///android_asset/www/track_map.html", shadowOf(web).getLastLoadedUrl());
		// Robolectric's WebView loads no page, so the test calls the app's own WebViewClient by
		// hand, as if track_map.html had loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		return map;
	}

	static OpenLayersTrackMap.WebAppInterface android(OpenLayersTrackMap map) {
		// This is the object the app registered for the page under the name Android. Tests call
		// its methods as the page's script would.
		return (OpenLayersTrackMap.WebAppInterface) shadowOf((WebView) map.findViewById(R.id.customMap)).getJavascriptInterface("Android");
	}

	static String lastScript() {
		List<String> js = RecordingWebView.scripts;
		// Gives an empty string rather than an exception when nothing was sent, so startsWith
		// checks inside a wait keep failing until a script comes.
		return js.isEmpty() ? "" : js.get(js.size() - 1);
	}

	@Test
	public void tripListByDayRefreshAndVehicleChange() {
		ActivityTabHost tabs = main().get();
		ListView list = tripList(tabs);
		String shown = screen(list), arrival = serverTrips(101).get(1).getAsJsonObject().get("Prijezd").getAsString();
		// Prijezd starts with the date as yyyy-MM-dd, while the list shows dd.MM.yyyy. Characters
		// 8–9, 5–6 and 0–3 are rejoined with dots to rebuild it.
		String day = arrival.substring(8, 10) + "." + arrival.substring(5, 7) + "." + arrival.substring(0, 4);
		assertTrue(shown, shown.contains("Praha 2, Vinohradská 12") && shown.contains("Kladno") && shown.contains(day) && !shown.contains("Beroun"));
		// Removing the second trip on the server and pulling to refresh proves the list really
		// reloads instead of keeping its rows.
		serverTrips(101).remove(1);
		pull(list);
		waitFor(() -> !screen(list).contains("Kladno"));
		assertTrue(screen(list).contains("Vinohradská"));
		// Picking another vehicle on the dashboard changes the content of the same ListView, which
		// is read again.
		DashboardTest.pick(tabs, "Transit");
		waitFor(() -> screen(list).contains("Říčany"));
		assertFalse(screen(list).contains("Vinohradská"));
		serverTrips(103).remove(0);
		DashboardTest.pick(tabs, "Bagr JCB");
		// Vehicle 103 loses its first trip before it is picked. The adapter then holds one row,
		// and the list's empty view shows.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, tabs.findViewById(android.R.id.empty).getVisibility());
		// a refresh that fails for want of the server ends with its error, the spinner gone
		server.stop();
		pull(list);
		waitFor(() -> LoginTest.dialogText().contains(tabs.getString(R.string.error_connection)));
		// The pull-to-refresh spinner sits inside the list and must be hidden again after the
		// failure.
		assertEquals(View.GONE, list.findViewById(R.id.ptr_id_spinner).getVisibility());
	}

	@Test
	public void tripDetailAndSwipe() {
		ActivityViewPagerTrackDetail detail = openTrip(main().get(), "Vinohradská");
		String rows = screen(page(detail));
		for (String s : new String[]{"Praha 10, Průmyslová 1", "Praha 2, Vinohradská 12", "0:35", "142", "Petr Svoboda", "Služební cesta"})
			assertTrue(s + " in " + rows, rows.contains(s));
		((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
		// Page 1 of the pager is another trip, told apart by its purpose. Going back to page 0
		// must show the first trip again.
		later(() -> page(detail) != null && screen(page(detail)).contains("Soukromá jízda"));
		((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(0);
		later(() -> page(detail) != null && screen(page(detail)).contains("Služební cesta"));
	}

	@Test
	public void editTripAndSave() {
		ActivityController<ActivityTabHost> main = main();
		ActivityViewPagerTrackDetail detail = openTrip(main.get(), "Vinohradská");
		// The main screen goes to the background as it would behind the detail, so the restart and
		// resume at the end make it load again.
		main.pause().stop();
		// Row 3 opens the driver picker, and picking a driver there answers the detail screen.
		click(page(detail), 3);
		forResult(detail, ActivityEditList.class, edit -> {
			ListView drivers = edit.findViewById(R.id.dialogCarList);
			waitFor(() -> screen(drivers).contains("Eva Dvořáková"));
			click(drivers, row(drivers, "Eva Dvořáková"));
		});
		click(page(detail), 4);
		// Row 4 opens the purpose picker. Its small header button leaves it for a free-text
		// editor, which is the second screen answered here.
		forResult(detail, ActivityEditList.class, edit -> edit.onHeaderSmallBtnClick());
		forResult(detail, ActivityEdit.class, edit -> {
			((EditText) edit.findViewById(R.id.fragEditValue)).setText("Cesta k zákazníkovi");
			edit.findViewById(R.id.rightHeaderBtn).performClick();
		});
		// Row 6 is the note, edited as free text.
		click(page(detail), 6);
		forResult(detail, ActivityEdit.class, edit -> {
			((EditText) edit.findViewById(R.id.fragEditValue)).setText("Parkování placené");
			edit.findViewById(R.id.rightHeaderBtn).performClick();
		});
		// Row 7 gets a plain click with no screen answered after it. The saved trip is then
		// expected to be private.
		click(page(detail), 7);
		String rows = screen(page(detail));
		assertTrue(rows, rows.contains("Eva Dvořáková") && rows.contains("Cesta k zákazníkovi") && rows.contains("Parkování placené"));
		// Leaving with unsaved changes asks first. The positive button saves to the server and
		// closes the detail.
		detail.onBackPressed();
		waitFor(() -> LoginTest.dialogText().contains(detail.getString(R.string.trackEditDialogMsg)));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(detail::isFinishing);
		// Trip 0 of vehicle 101 is the Vinohradská trip whose fields were changed.
		JsonObject trip = serverTrips(101).get(0).getAsJsonObject();
		assertEquals("Eva Dvořáková|Cesta k zákazníkovi|Parkování placené|true",
				trip.get("Ridic").getAsString() + "|" + trip.get("Ucel").getAsString() + "|" + trip.get("Poznamka").getAsString() + "|" + trip.get("Soukroma").getAsBoolean());
		// The detail's result reaches the main screen as cancelled. After the restart, the main
		// list must show the private-trip icon for the edited trip.
		shadowOf(main.get()).receiveResult(detail.getIntent(), Activity.RESULT_CANCELED, null);
		main.restart().resume();
		ListView list = main.get().findViewById(android.R.id.list);
		waitFor(() -> shadowOf(((ImageView) list.getAdapter().getView(row(list, "Vinohradská"), null, list).findViewById(R.id.trackState)).getDrawable())
				.getCreatedFromResId() == R.drawable.track_private);
	}

	@Test
	public void tripGraphs() {
		ActivityViewPagerTrackDetail detail = openTrip(main().get(), "Vinohradská");
		// The graph button swaps the detail's current fragment for the graphs. The wait ends once
		// line_chart_nadrz has data.
		detail.getCurrentFragTrack().getView().findViewById(R.id.button_track_graph).performClick();
		later(() -> detail.getCurrentFragTrackDetail() instanceof FragTrackGraph && detail.getCurrentFragTrackDetail().getView() != null
				&& ((LineChartGraph) detail.getCurrentFragTrackDetail().getView().findViewById(R.id.line_chart_nadrz)).getData() != null);
		View graphs = detail.getCurrentFragTrackDetail().getView();
		for (int id : new int[]{R.id.line_chart_polohy, R.id.line_chart_vyska, R.id.line_chart_otacky, R.id.line_chart_nadrz})
			assertEquals(8, ((LineChartGraph) graphs.findViewById(id)).getData().getEntryCount());
		assertTrue(screen(graphs), screen(graphs).contains("142") && screen(graphs).contains("263") && screen(graphs).contains("3400"));
	}

	@Test
	public void tripOnMap() {
		OpenLayersTrackMap map = openMap(openTrip(main().get(), "Vinohradská"));
		List<String> js = RecordingWebView.scripts;
		// The map page sends three scripts in order: the map set-up with the first point's
		// longitude then latitude, the popup set-up, and the track as a JSON string of points.
		waitFor(() -> js.size() >= 3);
		assertEquals("initMap(14.5326,50.0512)", js.get(0));
		assertEquals("initPopup()", js.get(1));
		assertTrue(js.get(2), js.get(2).startsWith("showTrack('[{\"WGSSirka\":50.0512,\"WGSDelka\":14.5326,\"Rychlost\":0"));
		// A string with n occurrences of WGSSirka that does not end in it splits into n + 1
		// pieces, so 9 pieces means 8 points.
		assertEquals(8, js.get(2).split("WGSSirka").length - 1);
		// findPointColor gives green for 0 and red for 142.
		assertEquals("#00FF00", android(map).findPointColor(0));
		assertEquals("#FF0000", android(map).findPointColor(142));
		assertTrue(android(map).getTrackCenter().contains("50.0512"));
		// An icon name and index the page asks for must give non-empty Base64 data.
		assertFalse(android(map).getIconBase64Data("arrival_big", 0).isEmpty());
	}

	@Test
	public void drivingStyleOnMap() {
		OpenLayersTrackMap map = openMap(openTrip(main().get(), "Vinohradská"));
		// Waiting for showTrack first makes sure the click below comes after the map is set up.
		waitFor(() -> lastScript().startsWith("showTrack"));
		map.findViewById(R.id.drivingStyle).performClick();
		waitFor(() -> lastScript().startsWith("showDrivingStyle"));
		// The style script carries two points, matching getStylyJizdySize() below.
		assertTrue(lastScript(), lastScript().contains("\"WGSSirka\":50.065,\"WGSDelka\":14.455") && lastScript().contains("\"WGSSirka\":50.075,\"WGSDelka\":14.44"));
		assertEquals(2, android(map).getStylyJizdySize());
		assertFalse(android(map).getIconBase64Data("driving_style_big", 1).isEmpty());
		// A second click on the same button hides the style again: the last two scripts hide the
		// popups, then the markers.
		map.findViewById(R.id.drivingStyle).performClick();
		List<String> js = RecordingWebView.scripts;
		assertEquals("[hideAllDrivingStylePopups(), hideAllDrivingStyleMarkers()]", js.subList(js.size() - 2, js.size()).toString());
	}

	@Test
	public void editListSearchRefreshAndPreselection() throws Exception {
		ActivityViewPagerTrackDetail detail = openTrip(main().get(), "Vinohradská");
		click(page(detail), 4);
		forResult(detail, ActivityEditList.class, edit -> {
			ListView list = edit.findViewById(R.id.dialogCarList);
			waitFor(() -> screen(list).contains("Servis vozidla"));
			// The picker opens with the trip's present purpose already selected.
			assertEquals(row(list, "Služební cesta"), list.getSelectedItemPosition());
			try {
				// The new purpose is added on the stub server with the picker's session, so only a
				// refresh of the list can bring it in. The checked exception is rethrown unchecked
				// because a Consumer may not throw one.
				LoginTest.stub("PridatUcel", "{\"session_id\":\"" + cz.ixvovo.android.common.Utils.getSessionId(edit) + "\",\"ucel\":\"Zimní údržba\"}");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			pull(list);
			waitFor(() -> screen(list).contains("Zimní údržba"));
			((EditText) edit.findViewById(R.id.searchInput)).setText("servis");
			waitFor(() -> screen(list).contains("Servis vozidla") && !screen(list).contains("Služební cesta"));
			click(list, row(list, "Servis vozidla"));
		});
		assertTrue(screen(page(detail)).contains("Servis vozidla"));
	}

	@Test
	public void tripRefusals() {
		ActivityController<ActivityTabHost> main = main();
		ActivityViewPagerTrackDetail detail = openTrip(main.get(), "Kladno");
		// Row 0 of the Kladno trip warns and starts no map.
		click(page(detail), 0);
		assertTrue(LoginTest.dialogText().contains(detail.getString(R.string.personalTripMapWarning)));
		assertNull(shadowOf(detail).getNextStartedActivity());
		((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(0);
		later(() -> page(detail) != null && screen(page(detail)).contains("Vinohradská"));
		// Trip 0 of vehicle 101 gets an empty positions list on the server. The map screen then
		// finishes by itself once its page is done, and the detail turns its result into the
		// routeHasNotValidPoints message.
		serverTrips(101).get(0).getAsJsonObject().add("polohy", new JsonArray());
		click(page(detail), 0);
		// peek reads the intent without taking it off the queue.
		Intent started = shadowOf(detail).peekNextStartedActivityForResult().intent;
		OpenLayersTrackMap map = LoginTest.next(detail, OpenLayersTrackMap.class);
		WebView web = map.findViewById(R.id.customMap);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(map::isFinishing);
		// The map's result code is handed back with no data.
		shadowOf(detail).receiveResult(started, shadowOf(map).getResultCode(), null);
		waitFor(() -> LoginTest.dialogText().contains(detail.getString(R.string.routeHasNotValidPoints)));
		detail.finish();
		DashboardTest.pick(main.get(), "Transit");
		ActivityViewPagerTrackDetail running = openTrip(main.get(), "D1, km 8");
		for (int row : new int[]{3, 7}) {
			// Resetting drops the previous dialog, so each check reads the one this click raised.
			ShadowDialog.reset();
			click(page(running), row);
			assertTrue(LoginTest.dialogText().contains(running.getString(R.string.trackNotEnded)));
		}
		// The refused clicks must leave the page marked unedited.
		assertFalse(((FragTrackDetail) running.getCurrentFragTrackDetail()).isItemEdited());
	}
}
