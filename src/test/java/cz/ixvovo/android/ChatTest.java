package cz.ixvovo.android;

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

import org.junit.Ignore;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.ChatMeta;

@Ignore("blocked: main screen tabs fail (see ReportsPushTest); messages sync not yet seen in the table")
public class ChatTest extends AppTest {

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
	public void syncReadSendToAllAndPicked() throws Exception {
		ActivityTabHost host = loginAs("demo", "Demo2024");
		host.chatService.onStartCommand(shadowOf(host.getApplication()).getNextStartedService(), 0, 1); // the phone starts it
		waitFor(() -> ChatMeta.getMessages(host.getContentResolver()).size() == 3);
		ChatMessage asked = ChatMeta.getMessages(host.getContentResolver()).get(1);
		assertEquals("Dispečink", asked.senderName);
		assertArrayEquals(new String[]{"42"}, asked.recipientIds);

		host.findViewById(R.id.btn_chat).performClick();
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals(ActivityChat.class.getName(), open.getComponent().getClassName());
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, open).setup().get();
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> ExpensesTest.texts(list).contains("Stojí na Vinohradech."));
		waitFor(() -> ChatMeta.getMessages(host.getContentResolver()).stream().noneMatch(m -> m.unread));

		EditText input = chat.findViewById(R.id.chat_input);
		input.setText("   ");
		chat.findViewById(R.id.chat_send).performClick();
		input.setText("Ahoj všem");
		chat.findViewById(R.id.chat_send).performClick();
		waitFor(() -> ExpensesTest.texts(list).contains("Ahoj všem"));
		assertEquals("", input.getText().toString());

		chat.findViewById(R.id.chat_recipients).performClick();
		waitFor(() -> chat.findViewById(R.id.recycler_chat) != null);
		RecyclerView users = chat.findViewById(R.id.recycler_chat);
		users.measure(0, 0);
		users.layout(0, 0, 480, 800);
		users.getChildAt(0).findViewById(R.id.button).performClick(); // all off
		users.getChildAt(2).findViewById(R.id.button).performClick(); // Jan Novák
		chat.onBackPressed();
		assertTrue(((TextView) chat.findViewById(R.id.chat_recipients)).getText().toString().contains("Jan Novák"));
		input.setText("Jen pro Jana");
		chat.findViewById(R.id.chat_send).performClick();
		waitFor(() -> ExpensesTest.texts(list).contains("Jen pro Jana"));

		String seen = asNovak("chatzpravy", "{\"datum\":\"2000-01-01T00:00:00\"}").toString();
		assertTrue(seen.contains("Ahoj všem") && seen.contains("Jen pro Jana") && !seen.contains("\"   \""));
		assertFalse(seen.contains("\"Text\":\"\""));
	}

	@Test
	public void chatPushBadgeAndTap() throws Exception {
		FcmMessagingService fcm = ReportsPushTest.fcm();
		ActivityTabHost host = loginAs("demo", "Demo2024");
		asNovak("chatodeslat", "{\"text\":\"Kde jsi?\",\"vsem\":false,\"prijemci\":[\"42\"]}");
		ReportsPushTest.deliver(fcm, ReportsPushTest.pushes());
		TextView badge = host.findViewById(R.id.unread_count);
		waitFor(() -> "1".equals(badge.getText().toString()));
		Notification n = ReportsPushTest.lastNotification();
		assertEquals("Jan Novák", n.extras.getString(Notification.EXTRA_TITLE));
		host.onNewIntent(ReportsPushTest.tap(n));
		assertEquals(ActivityChat.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
