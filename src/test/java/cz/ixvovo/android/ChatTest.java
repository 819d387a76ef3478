package cz.ixvovo.android;

import android.app.NotificationManager;
import android.content.Context;
import com.google.firebase.messaging.RemoteMessage;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import java.util.Map;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.ChatMeta;

public class ChatTest extends AppTest {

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

	/** Waits for the pushes the server keeps for the phone's token. */
	static List<Map<String, String>> pushes() {
		List<List<Map<String, String>>> got = new java.util.ArrayList<>();
		waitFor(() -> got.add(server.takePushes(TOKEN)) && !got.get(got.size() - 1).isEmpty());
		return got.get(got.size() - 1);
	}


	/** Another user's phone: logs novak in and calls a method of the service. */
	static JsonObject asNovak(String method, String body) throws Exception {
		JsonObject d = post("prihlasituzivatele", "{\"jmeno\":\"novak\",\"heslo\":\"Zmena123\"}");
		JsonObject q = JsonParser.parseString(body).getAsJsonObject();
		q.addProperty("session_id", d.get("SessionID").getAsString());
		return post(method, q.toString());
	}

	private static JsonObject post(String method, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/kjpda/" + method).openConnection();
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("d");
	}

	@Test
	public void chatPushBadgeAndTap() throws Exception {
		FcmMessagingService fcm = fcm();
		ActivityTabHost host = loginAs("demo", "Demo2024");
		asNovak("chatodeslat", "{\"text\":\"Kde jsi?\",\"vsem\":false,\"prijemci\":[\"42\"]}");
		deliver(fcm, pushes());
		TextView badge = host.findViewById(R.id.unread_count);
		waitFor(() -> "1".equals(badge.getText().toString()));
		Notification n = lastNotification();
		assertEquals("Jan Novák", n.extras.getString(Notification.EXTRA_TITLE));
		host.onNewIntent(tap(n));
		assertEquals(ActivityChat.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
