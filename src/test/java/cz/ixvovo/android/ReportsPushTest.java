package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Ignore;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.VozidloMeta;

@Ignore("blocked: setTabhost throws under Robolectric (swallowed by KJPDARequest), so no reports tab and no dashboard chain")
public class ReportsPushTest extends AppTest {

	static final String TOKEN = "token-demo-phone";

	/** Plays Firebase: the token reaches the app, and later the pushes the server kept for it reach the service. */
	static FcmMessagingService fcm() {
		FcmMessagingService s = Robolectric.buildService(FcmMessagingService.class).create().get();
		s.onNewToken(TOKEN);
		return s;
	}

	static void deliver(FcmMessagingService fcm, List<Map<String, String>> pushes) {
		for (Map<String, String> data : pushes) fcm.onMessageReceived(new RemoteMessage.Builder(TOKEN).setData(data).build());
	}

	static Notification lastNotification() {
		List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	static Intent tap(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void reportsTabBadgeFiltersSearchAndPush() {
		FcmMessagingService fcm = fcm();
		ActivityTabHost host = loginAs("demo", "Demo2024");
		TextView badge = host.tabhost.getTabWidget().getChildTabViewAt(3).findViewById(R.id.unread_messages);
		waitFor(() -> badge.getVisibility() == View.VISIBLE);
		assertEquals("2", badge.getText().toString());

		host.tabhost.getTabWidget().getChildTabViewAt(3).performClick();
		ListView list = host.findViewById(R.id.hlaseniSimpleList);
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(View.GONE, badge.getVisibility());
		assertTrue(ExpensesTest.texts(list).startsWith("Překročení rychlosti"));

		ToggleButton alerts = host.findViewById(R.id.alerty_toggle_button);
		alerts.performClick();
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBooleanTrue("ZobrazovatAlerty"));
		((EditText) host.findViewById(R.id.searchInput)).setText("servis");
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertTrue(ExpensesTest.texts(list).contains("Blíží se servisní interval"));
		((EditText) host.findViewById(R.id.searchInput)).setText("");
		alerts.performClick();
		waitFor(() -> list.getAdapter().getCount() == 4);

		// locking the car makes the server report it; the push reloads the open list
		host.findViewById(R.id.carselectLockBtn).performClick();
		deliver(fcm, pushes());
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("Vozidlo uzamčeno", lastNotification().extras.getString(Notification.EXTRA_TITLE));
		host.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
		host.onNewIntent(tap(lastNotification()));
		assertEquals(3, host.tabhost.getCurrentTab());
	}

	@Test
	public void deviceResultInFrontAndAfterClose() {
		FcmMessagingService fcm = fcm();
		ActivityTabHost host = loginAs("demo", "Demo2024");
		waitFor(() -> VozidloMeta.getVybraneVozidlo().zarizeni != null && VozidloMeta.getVybraneVozidlo().zarizeni.length == 2);

		// app in front: the result reaches the screen through ActivityRoot's receiver
		host.vozidlo.setExterniStav(host.getSupportFragmentManager(), host, 1, true, true);
		deliver(fcm, pushes());
		waitFor(() -> state(1) == ExterniZarizeni.StavExternihoZarizeni.on);
		assertEquals(host.getString(R.string.notificationTitleOk), lastNotification().extras.getString(Notification.EXTRA_TEXT));

		// app closed: the result waits in the settings and is replayed at the next start
		host.vozidlo.setExterniStav(host.getSupportFragmentManager(), host, 2, false, true);
		List<Map<String, String>> later = pushes();
		host.onPause();
		deliver(fcm, later);
		assertEquals(ExterniZarizeni.StavExternihoZarizeni.on, state(2));
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		Robolectric.buildActivity(ActivityTabHost.class).setup();
		waitFor(() -> state(2) == ExterniZarizeni.StavExternihoZarizeni.off);
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("Close"));
	}

	/** Waits for the pushes the server keeps for the phone's token. */
	static List<Map<String, String>> pushes() {
		List<List<Map<String, String>>> got = new java.util.ArrayList<>();
		waitFor(() -> got.add(server.takePushes(TOKEN)) && !got.get(got.size() - 1).isEmpty());
		return got.get(got.size() - 1);
	}

	private static ExterniZarizeni.StavExternihoZarizeni state(int typ) {
		for (ExterniZarizeni z : VozidloMeta.getVybraneVozidlo().zarizeni) if (z.Typ == typ) return z.stav;
		return null;
	}
}
