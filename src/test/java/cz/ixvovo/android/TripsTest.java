package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.view.LineChartGraph;

/** Trip list, detail, edit, graphs and the trip map page against the stub server. */
@Config(shadows = TripsTest.RecordingWebView.class)
public class TripsTest extends AppTest {

	/** Keeps every script the app hands a WebView. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		static final List<String> scripts = new ArrayList<>();

		@Implementation
		@Override
		protected void evaluateJavascript(String script, ValueCallback<String> callback) {
			scripts.add(script);
			super.evaluateJavascript(script, callback);
		}
	}

	@Before
	public void clearScripts() {
		RecordingWebView.scripts.clear();
	}

	/** Logs the user in from the launcher and returns the tab host showing the dashboard. */
	static ActivityTabHost login(String user, String password) {
		Activity launcher = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((EditText) login.findViewById(R.id.editTextLogInEmail)).setText(user);
		((EditText) login.findViewById(R.id.editTextLogInPassword)).setText(password);
		login.findViewById(R.id.buttonLog).performClick();
		waitFor(login::isFinishing);
		ActivityTabHost tabs = Robolectric.buildActivity(ActivityTabHost.class, shadowOf(login).getNextStartedActivity()).setup().get();
		waitFor(() -> tabs.tabhost != null && tabs.getSupportFragmentManager().findFragmentByTag("0") != null);
		return tabs;
	}

	/** Waits while the clock runs on, for what the app posts with a delay. */
	static void later(java.util.function.BooleanSupplier c) {
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			return c.getAsBoolean();
		});
	}

	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup().get();
	}

	static List<String> texts(View v, List<String> out) {
		if (v instanceof ListView) {
			ListView l = (ListView) v;
			for (int i = 0; i < l.getCount(); i++) texts(l.getAdapter().getView(i, null, l), out);
			return out;
		}
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	static String screen(View v) {
		return String.join(" | ", texts(v, new ArrayList<>()));
	}

	static String alert() {
		return ShadowDialog.getLatestDialog() == null ? "" : screen(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** A call to the stub server as the logged-in user (to read what it holds). */
	static String post(String method, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/kjpda/" + method).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.replace("{", "{\"session_id\":\"" + Utils.getSessionId(RuntimeEnvironment.getApplication()) + "\",").getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static ListView tripList(ActivityTabHost tabs) {
		tabs.tabhost.getTabWidget().getChildTabViewAt(2).performClick();
		waitFor(() -> tabs.findViewById(android.R.id.list) != null && ((ListView) tabs.findViewById(android.R.id.list)).getCount() > 2);
		return tabs.findViewById(android.R.id.list);
	}

	static ActivityViewPagerTrackDetail openTrip(ActivityTabHost tabs, ListView list, String place) {
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (screen(row).contains(place)) {
				list.performItemClick(row, i, 0);
				break;
			}
		}
		ActivityViewPagerTrackDetail detail = next(tabs, ActivityViewPagerTrackDetail.class);
		later(() -> page(detail) != null && page(detail).getAdapter().getCount() == 8);
		return detail;
	}

	/** The rows of the trip page shown (null before the pager has its pages). */
	static ListView page(ActivityViewPagerTrackDetail detail) {
		try {
			androidx.fragment.app.Fragment f = detail.getCurrentFragTrackDetail();
			return f instanceof FragTrackDetail && f.getView() != null ? f.getView().findViewById(android.R.id.list) : null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	static void click(ListView list, int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
	}

	/** Opens what the detail started for a result, lets the user act in it, and hands the result back. */
	static <T extends Activity> void forResult(Activity detail, Class<T> type, java.util.function.Consumer<T> user) {
		Intent i = shadowOf(detail).peekNextStartedActivityForResult().intent;
		T a = next(detail, type);
		user.accept(a);
		shadowOf(detail).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void tripListDetailAndSwipe() {
		ActivityTabHost tabs = login("demo", "Demo2024");
		ListView list = tripList(tabs);
		String shown = screen(list);
		assertTrue(shown, shown.contains("Praha 2, Vinohradská 12") && shown.contains("Kladno") && !shown.contains("Beroun"));
		ActivityViewPagerTrackDetail detail = openTrip(tabs, list, "Vinohradská");
		String rows = screen(page(detail));
		assertTrue(rows, rows.contains("Praha 10, Průmyslová 1") && rows.contains("142") && rows.contains("Služební cesta"));
		((androidx.viewpager.widget.ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
		later(() -> page(detail) != null && screen(page(detail)).contains("Kladno"));
	}

	@Test
	public void editTripAndSave() throws Exception {
		ActivityTabHost tabs = login("demo", "Demo2024");
		ActivityViewPagerTrackDetail detail = openTrip(tabs, tripList(tabs), "Vinohradská");
		click(page(detail), 3);
		forResult(detail, ActivityEditList.class, edit -> {
			ListView drivers = edit.findViewById(R.id.dialogCarList);
			waitFor(() -> drivers.getCount() > 3);
			((EditText) edit.findViewById(R.id.searchInput)).setText("Eva");
			waitFor(() -> screen(drivers).contains("Eva") && !screen(drivers).contains("Jan Novák"));
			for (int r = 0; r < drivers.getCount(); r++) if (screen(drivers.getAdapter().getView(r, null, drivers)).equals("Eva Dvořáková")) click(drivers, r);
		});
		click(page(detail), 6);
		forResult(detail, ActivityEdit.class, edit -> {
			((EditText) edit.findViewById(R.id.fragEditValue)).setText("Cesta k zákazníkovi");
			edit.findViewById(R.id.rightHeaderBtn).performClick();
		});
		assertTrue(screen(page(detail)), screen(page(detail)).contains("Eva Dvořáková") && screen(page(detail)).contains("Cesta k zákazníkovi"));
		detail.onBackPressed();
		waitFor(() -> alert().contains(detail.getString(R.string.trackEditDialogMsg)));
		detail.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(detail::isFinishing);
		String trip = post("poslednitrasa", "{\"vozidlo_id\":101}");
		assertTrue(trip, trip.contains("Eva Dvořáková") && trip.contains("Cesta k zákazníkovi"));
	}

	@Test
	public void tripGraphs() {
		ActivityTabHost tabs = login("demo", "Demo2024");
		ActivityViewPagerTrackDetail detail = openTrip(tabs, tripList(tabs), "Vinohradská");
		detail.getCurrentFragTrack().getView().findViewById(R.id.button_track_graph).performClick();
		waitFor(() -> detail.getCurrentFragTrackDetail() instanceof FragTrackGraph && detail.getCurrentFragTrackDetail().getView() != null
				&& ((LineChartGraph) detail.getCurrentFragTrackDetail().getView().findViewById(R.id.line_chart_otacky)).getData() != null);
		View graphs = detail.getCurrentFragTrackDetail().getView();
		assertEquals(8, ((LineChartGraph) graphs.findViewById(R.id.line_chart_polohy)).getData().getEntryCount());
		assertEquals(8, ((LineChartGraph) graphs.findViewById(R.id.line_chart_nadrz)).getData().getEntryCount());
		assertTrue(screen(graphs), screen(graphs).contains("142"));
	}

	@Test
	public void tripOnMapWithDrivingStyle() throws Exception {
		ActivityTabHost tabs = login("demo", "Demo2024");
		ActivityViewPagerTrackDetail detail = openTrip(tabs, tripList(tabs), "Vinohradská");
		click(page(detail), 0);
		OpenLayersTrackMap map = next(detail, OpenLayersTrackMap.class);
		WebView web = map.findViewById(R.id.customMap);
		assertEquals("file:///android_asset/www/track_map.html", shadowOf(web).getLastLoadedUrl());
		map.getAssets().open("www/ol/ol.js").close();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(() -> RecordingWebView.scripts.size() >= 3);
		List<String> js = RecordingWebView.scripts;
		assertEquals("initMap(14.5326,50.0512)", js.get(0));
		assertEquals("initPopup()", js.get(1));
		assertTrue(js.get(2), js.get(2).startsWith("showTrack('[{\"WGSSirka\":50.0512,\"WGSDelka\":14.5326,\"Rychlost\":0"));
		assertEquals(8, js.get(2).split("WGSSirka").length - 1);
		OpenLayersTrackMap.WebAppInterface android = (OpenLayersTrackMap.WebAppInterface) shadowOf(web).getJavascriptInterface("Android");
		assertEquals("#00FF00", android.findPointColor(0));
		assertFalse(android.getIconBase64Data("departure_small", 0).isEmpty());
		map.findViewById(R.id.drivingStyle).performClick();
		waitFor(() -> js.get(js.size() - 1).startsWith("showDrivingStyle"));
		assertEquals(2, android.getStylyJizdySize());
		assertFalse(android.getIconBase64Data("driving_style_big", 1).isEmpty());
		map.findViewById(R.id.drivingStyle).performClick();
		assertEquals("hideAllDrivingStyleMarkers()", js.get(js.size() - 1));
	}

	@Test
	public void tripMapRefusals() {
		ActivityTabHost tabs = login("demo", "Demo2024");
		ActivityViewPagerTrackDetail detail = openTrip(tabs, tripList(tabs), "Kladno");
		click(page(detail), 0);
		assertTrue(alert().contains(detail.getString(R.string.personalTripMapWarning)));
		Intent none = new Intent(detail, OpenLayersTrackMap.class).putExtra("vozidloId", 101).putExtra("trackId", 999);
		OpenLayersTrackMap map = org.robolectric.Robolectric.buildActivity(OpenLayersTrackMap.class, none).setup().get();
		WebView web = map.findViewById(R.id.customMap);
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(map::isFinishing);
		assertEquals(2, shadowOf(map).getResultCode());
		detail.onActivityResult(6, 2, null);
		assertTrue(alert().contains(detail.getString(R.string.routeHasNotValidPoints)));
	}
}
