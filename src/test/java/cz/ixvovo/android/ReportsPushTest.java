/*
 * Exercises the reports tab and the app's handling of Firebase pushes against the test server
 * inherited from AppTest. Helpers open the reports tab and read its unread badge. Other helpers
 * feed hand-built RemoteMessages straight into FcmMessagingService and find the notifications
 * recorded by Robolectric's NotificationManager shadow. pushesUntil keeps delivering the pushes
 * the server has queued until a condition holds, so server-side effects such as locking a car
 * reach the screen. Values stored through SharedSettingsHelper and the vehicle selected in
 * VozidloMeta carry over between steps, so a step that turns sound off or logs out changes what
 * later pushes do.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import cz.ixvovo.android.common.SharedSettingsHelper;
import java.util.List;

import cz.ixvovo.android.model.ExterniZarizeni.StavExternihoZarizeni;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.VozidloMeta;

public class ReportsPushTest extends AppTest {

	/**
	 * Clicks the tab at index 3 and waits until its list has been inflated, because the switch may
	 * add the view only after the looper runs.
	 */
	static ListView reports(ActivityTabHost host) {
		host.tabhost.getTabWidget().getChildTabViewAt(3).performClick();
		waitFor(() -> host.findViewById(R.id.hlaseniSimpleList) != null);
		return host.findViewById(R.id.hlaseniSimpleList);
	}

	/**
	 * The unread count sits inside the tab indicator itself, so it is looked up from the tab view
	 * rather than from the activity content.
	 */
	static TextView badge(ActivityTabHost host) {
		return host.tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
	}

	/**
	 * Asks the server for the number of still unread messages, which comes back under "Stav".
	 */
	static int unreadOnServer() throws Exception {
		return call(KJPDARequestType.hlaseniPocetNeprectenychZprav, new JSONObject()).response.getInt("Stav");
	}

	@Test
	public void reportsTabBadgeFiltersSoundAndSearch() throws Exception {
		// The dashboard starts with two unread reports, so the badge shows "2" before the tab is
		// ever opened.
		ActivityTabHost host = VehiclePhotoDriverTest.dashboard().get();
		waitFor(() -> badge(host).getVisibility() == View.VISIBLE);
		assertEquals("2", badge(host).getText().toString());
		// the sound switch is offered below Android 8 only
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
		ListView list;
		try {
			list = reports(host);
		} finally {
			// Restored in finally, so a failed wait cannot leave later steps running with the
			// lowered SDK_INT.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// Opening the tab marks everything read: the badge hides and the server's count drops to
		// 0.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(View.GONE, badge(host).getVisibility());
		assertEquals(0, unreadOnServer());
		String rows = ExpensesTest.texts(list);
		assertTrue(rows, rows.startsWith("Překročení rychlosti | ") && rows.contains("Nová verze aplikace"));
		// A row body is HTML rendered in a WebView; the shadow keeps the last data passed to
		// loadDataWithBaseURL, so the bold vehicle name is checked in the markup itself.
		WebView body = list.getAdapter().getView(0, null, list).findViewById(R.id.webView);
		assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>Octavia Combi</b> jela 142 km/h"));

		ToggleButton alerts = host.findViewById(R.id.alerty_toggle_button);
		// Turning alerts off hides one of the four rows and stores ZobrazovatAlerty as false; the
		// sound toggle stores Zvuk as false the same way.
		alerts.performClick();
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("ZobrazovatAlerty"));
		host.findViewById(R.id.zvuk_toggle_button).performClick();
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("Zvuk"));
		EditText search = host.findViewById(R.id.searchInput);
		// With alerts hidden, the search "oleje" narrows the list to the single service-interval
		// row.
		search.setText("oleje");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(ExpensesTest.texts(list).contains("Blíží se servisní interval"));
		// With alerts back on, "Octavia" matches only the speed report, and clearing the search
		// restores all four rows.
		alerts.performClick();
		search.setText("Octavia");
		waitFor(() -> list.getAdapter().getCount() == 1 && ExpensesTest.texts(list).contains("Překročení"));
		search.setText("");
		waitFor(() -> list.getAdapter().getCount() == 4);
	}

	@Test
	public void reportPushNotifiesReloadsAndOpensTab() {
		ActivityController<ActivityTabHost> c = VehiclePhotoDriverTest.dashboard();
		ActivityTabHost host = c.get();
		ListView list = reports(host);
		waitFor(() -> list.getAdapter().getCount() == 4);
		// locking the car makes the server report it; the push reloads the open list
		host.findViewById(R.id.carselectLockBtn).performClick();
		pushesUntil(() -> list.getAdapter().getCount() == 5);
		Notification n = shown("Vozidlo uzamčeno");
		// Moving to tab 0 first makes the check meaningful: only the tap intent, delivered through
		// newIntent, can bring the host back to tab 3.
		host.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
		c.newIntent(ChatTest.tap(n));
		assertEquals(3, host.tabhost.getCurrentTab());
	}

	@Test
	public void deviceResultInFrontAndAfterClose() {
		ActivityController<ActivityTabHost> c = VehiclePhotoDriverTest.dashboard();
		ActivityTabHost host = c.get();
		// app in front: the result reaches the vehicle through ActivityRoot's receiver
		host.vozidlo.setExterniStav(host.getSupportFragmentManager(), host, 1, true, true);
		// The device of type 1 is switched on; the result push updates the selected vehicle's
		// device to on and posts a notification with the OK text.
		pushesUntil(() -> state(1) == StavExternihoZarizeni.on);
		assertEquals(host.getString(R.string.notificationTitleOk), shown(host.getString(R.string.notificationTitle)).extras.getString(Notification.EXTRA_TEXT));

		// app closed: the result waits in the settings and is replayed at the next start
		c.pause().stop().destroy();
		// The command still reaches the server after the activity is destroyed; the server records
		// the device off, yet after delivery the in-memory vehicle stays on, since no screen takes
		// the result.
		host.vozidlo.setExterniStav(host.getSupportFragmentManager(), host, 1, false, true);
		waitFor(() -> !server.vehicle(101).getAsJsonArray("zarizeni").get(0).getAsJsonObject().get("zapnuto").getAsBoolean());
		ExternalOutputsTest.deliverPushes();
		assertEquals(StavExternihoZarizeni.on, state(1));
		// Re-running Application.onCreate and creating a new ActivityTabHost replays the stored
		// result: the device turns off and the "Close" flag is no longer set.
		RuntimeEnvironment.getApplication().onCreate();
		Robolectric.buildActivity(ActivityTabHost.class).create();
		assertEquals(StavExternihoZarizeni.off, state(1));
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("Close"));
	}

	@Test
	public void pushRules() {
		ActivityController<ActivityTabHost> c = VehiclePhotoDriverTest.dashboard();
		ActivityTabHost host = c.get();
		// Waiting for the starting "2" makes the later "3" exactly one more report.
		waitFor(() -> "2".equals(badge(host).getText().toString()));
		// no Type or an unknown one shows nothing
		push("Title", "?");
		push("Type", "9");
		// Neither message added a notification.
		assertEquals(0, notifications().size());
		// a report raises the badge of the closed reports tab; its text loses the HTML
		push("Type", "2", "Title", "Nové hlášení", "Description", "<b>Pozor</b> na cestě");
		assertEquals("3", badge(host).getText().toString());
		Notification n = shown("Nové hlášení");
		assertEquals("Pozor na cestě", n.extras.getString(Notification.EXTRA_TEXT));
		// Sound is on unless Zvuk is saved false, so DEFAULT_SOUND is among the defaults here.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		// a failed device command: an error notification whose tap leaves the vehicle and the tab as they are
		push("Type", "1", "Unit", "101", "Status", "60", "Devices", "[]");
		n = shown(host.getString(R.string.notificationTitle));
		assertEquals(host.getString(R.string.notificationTitleError), n.extras.getString(Notification.EXTRA_TEXT));
		// Tapping the error notification keeps tab 0 current and vehicle 101 selected.
		c.newIntent(ChatTest.tap(n));
		assertEquals(0, host.tabhost.getCurrentTab());
		assertEquals(101, VozidloMeta.getVybraneVozidlo().ID);
		// without sound in the settings, and nothing at all once logged out
		SharedSettingsHelper.INSTANCE.saveValueBoolean("Zvuk", false);
		push("Type", "4", "Title", "Jan Novák", "Description", "Ahoj");
		assertEquals(0, shown("Jan Novák").defaults & Notification.DEFAULT_SOUND);
		// The count taken before logout shows that the later push adds nothing, while the stored
		// unread count stays at 3 from the earlier report.
		int shown = notifications().size();
		SharedSettingsHelper.INSTANCE.saveValueBoolean("login", false);
		push("Type", "2", "Title", "Další", "Description", "x");
		assertEquals(shown, notifications().size());
		assertEquals(3, (int) SharedSettingsHelper.INSTANCE.getValueInt("neprectenychZprav"));
	}

	/**
	 * Arguments alternate key and value; an odd count throws on kv[i + 1]. Each call creates a
	 * fresh service, calls onMessageReceived directly, then idles the main looper so posted badge
	 * and notification updates run before the caller asserts.
	 */
	static void push(String... kv) {
		RemoteMessage.Builder m = new RemoteMessage.Builder("server@fcm");
		for (int i = 0; i < kv.length; i += 2) m.addData(kv[i], kv[i + 1]);
		Robolectric.buildService(FcmMessagingService.class).create().get().onMessageReceived(m.build());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The notification shown under this title (ids taken from the second may replace one another). */
	static Notification shown(String title) {
		// First notification with this exact title, or null; callers reading extras from a null
		// result fail with NullPointerException.
		for (Notification n : notifications()) if (title.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
		return null;
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** Plays Firebase: hands the app the pushes the server keeps for the phone until the screen shows the result. */
	static void pushesUntil(java.util.function.BooleanSupplier done) {
		// Every poll delivers pending pushes before testing the condition, so pushes the server
		// queues between polls still arrive.
		waitFor(() -> {
			ExternalOutputsTest.deliverPushes();
			return done.getAsBoolean();
		});
	}

	/**
	 * Searches only the currently selected vehicle's devices by Typ; null when it has no device of
	 * that type.
	 */
	private static StavExternihoZarizeni state(int typ) {
		for (cz.ixvovo.android.model.ExterniZarizeni z : VozidloMeta.getVybraneVozidlo().zarizeni) if (z.Typ == typ) return z.stav;
		return null;
	}
}
