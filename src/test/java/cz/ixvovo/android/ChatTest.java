/*
 * Drives the chat feature end to end under Robolectric against the stub server. A test logs in
 * through AppTest.loginAs, plays the phone's part in starting ChatService (synced) and opening
 * ActivityChat from the header, then acts through the chat screen's views. A second user is played
 * by raw HTTP posts to the stub server, so the messages the server stores can be checked from
 * outside the app. Pushes are simulated by building FcmMessagingService with a fixed token and
 * feeding it whatever the server queued for that token. The static service field carries the
 * running ChatService from synced to the @After hook.
 */
package cz.ixvovo.android;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.os.Looper;
import org.robolectric.shadows.ShadowAlertDialog;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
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

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cz.ixvovo.android.model.ChatMessage;
import cz.ixvovo.android.network.FcmMessagingService;
import cz.ixvovo.android.provider.ChatMeta;
import cz.ixvovo.android.service.ChatService;

public class ChatTest extends AppTest {

	/**
	 * The one token both sides share: fcm() registers it with the app and pushes() asks the server
	 * under it, so if the two differ pushes() waits until waitFor times out.
	 */
	static final String TOKEN = "token-demo-phone";

	/** Plays Firebase: the token reaches the app, and later the pushes the server kept for it reach the service. */
	static FcmMessagingService fcm() {
		// create() runs the service's onCreate before the token is handed over, as Firebase would
		// do on a fresh install.
		FcmMessagingService s = Robolectric.buildService(FcmMessagingService.class).create().get();
		s.onNewToken(TOKEN);
		return s;
	}

	static void deliver(FcmMessagingService fcm, List<Map<String, String>> pushes) {
		// Each queued data map becomes one RemoteMessage addressed to the token, delivered in the
		// order the server returned them.
		for (Map<String, String> data : pushes) fcm.onMessageReceived(new RemoteMessage.Builder(TOKEN).setData(data).build());
	}

	static Notification lastNotification() {
		// Takes the newest posted notification; with none posted, size() - 1 is -1 and get throws
		// IndexOutOfBoundsException.
		List<Notification> all = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return all.get(all.size() - 1);
	}

	static Intent tap(Notification n) {
		// Unwraps the content PendingIntent to the Intent it would fire, so a test can hand it to
		// an activity as a tap would.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	/** Waits for the pushes the server keeps for the phone's token. */
	static List<Map<String, String>> pushes() {
		// A list holds each poll's result because the lambda can only capture an effectively final
		// variable.
		List<List<Map<String, String>>> got = new java.util.ArrayList<>();
		// add always returns true, so the condition is just whether the latest take was non-empty;
		// it times out after waitFor's 15 seconds if nothing is queued.
		waitFor(() -> got.add(server.takePushes(TOKEN)) && !got.get(got.size() - 1).isEmpty());
		return got.get(got.size() - 1);
	}


	/** Another user's phone: logs novak in and calls a method of the service. */
	static JsonObject asNovak(String method, String body) throws Exception {
		// Logs the other user in over HTTP first; the SessionID it returns is put into the
		// caller's body, which must parse as a JSON object.
		JsonObject d = post("prihlasituzivatele", "{\"jmeno\":\"novak\",\"heslo\":\"Zmena123\"}");
		JsonObject q = JsonParser.parseString(body).getAsJsonObject();
		q.addProperty("session_id", d.get("SessionID").getAsString());
		return post(method, q.toString());
	}

	private static JsonObject post(String method, String body) throws Exception {
		// Goes straight to port 18080, where AppTest starts the stub server, bypassing the app's
		// own network code.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/kjpda/" + method).openConnection();
		// setDoOutput makes HttpURLConnection send the body as a POST.
		c.setDoOutput(true);
		try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
		// Returns only the reply's "d" member, so a reply without it gives null.
		return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("d");
	}

	static ChatService service;

	/** The process ends with the test: its service stops polling. */
	@After
	public void stopService() {
		// Cleared afterwards so a later test that never calls synced does not destroy this already
		// stopped service again.
		if (service != null) service.onDestroy();
		service = null;
	}

	/** Logs in and plays the phone starting the service the main screen asks for; the first sync fills the tables. */
	static ActivityTabHost synced() {
		ActivityTabHost host = loginAs("demo", "Demo2024");
		// The field is assigned on every poll, so stopService can end the service once the main
		// screen has bound it.
		waitFor(() -> (service = host.chatService) != null);
		// Delivers the start intent the main screen asked for, as the system would, with startId
		// 1.
		host.chatService.onStartCommand(shadowOf(host.getApplication()).getNextStartedService(), 0, 1);
		// Three rows is what the first sync of the seed data is expected to store.
		waitFor(() -> ChatMeta.getMessages(host.getContentResolver()).size() == 3);
		return host;
	}

	/** The header's chat button. */
	static ActivityChat open(ActivityTabHost host) {
		host.findViewById(R.id.btn_chat).performClick();
		// The intent the button started builds the chat screen, which then needs the ChatService
		// bound in AppTest before it can send.
		ActivityChat chat = Robolectric.buildActivity(ActivityChat.class, shadowOf(host).getNextStartedActivity()).setup().get();
		waitFor(() -> chat.chatService != null);
		return chat;
	}

	static void send(ActivityChat chat, String text) {
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		chat.findViewById(R.id.chat_send).performClick();
		// Runs the click's posted main-thread work; callers wait for the server's answer
		// themselves.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the picker and taps the given rows (0 = all). */
	static void pick(ActivityChat chat, int... rows) {
		chat.findViewById(R.id.chat_recipients).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		RecyclerView users = chat.findViewById(R.id.recycler_chat);
		for (int row : rows) {
			// Measure and layout before every tap so the RecyclerView has child views; getChildAt
			// counts laid-out children from the top.
			users.measure(0, 0);
			users.layout(0, 0, 480, 800);
			users.getChildAt(row).findViewById(R.id.button).performClick();
		}
		// Back leaves the picker; the recipient line is then read from the chat screen.
		chat.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void syncOpenReadAndOlder() {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ActivityTabHost host = synced();
		// Row 1 depends on the order getMessages returns the stored messages in.
		ChatMessage asked = ChatMeta.getMessages(cr).get(1);
		assertEquals("Dispečink", asked.senderName);
		assertArrayEquals(new String[]{"42"}, asked.recipientIds);

		ActivityChat chat = open(host);
		ListView list = chat.findViewById(R.id.chat_list);
		waitFor(() -> ExpensesTest.texts(list).contains("Stojí na Vinohradech."));
		assertTrue(ExpensesTest.texts(list).contains("Dispečink → Já, "));
		// Opening the chat is expected to mark every stored message read.
		waitFor(() -> ChatMeta.getMessages(cr).stream().noneMatch(m -> m.unread));
		assertFalse(ExpensesTest.texts(list).contains("Octavia je po servisu."));
		ExpensesTest.pull(list); // a week before the oldest one
		waitFor(() -> ExpensesTest.texts(list).contains("Octavia je po servisu."));
		String t = ExpensesTest.texts(list);
		assertTrue(t, t.indexOf("Octavia je po servisu.") < t.indexOf("Zítra porada"));
	}

	@Test
	public void sendToAllAndToPicked() throws Exception {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		ActivityChat chat = open(synced());
		ListView list = chat.findViewById(R.id.chat_list);
		send(chat, "Ahoj všem");
		waitFor(() -> ExpensesTest.texts(list).contains("Ahoj všem"));
		// A successful send empties the input field.
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_input)).getText().toString());
		pick(chat, 0, 2); // all off, Jan Novák on
		assertEquals("Komu: Jan Novák", ((TextView) chat.findViewById(R.id.chat_recipients)).getText().toString());
		send(chat, "Jen pro Jana");
		waitFor(() -> ExpensesTest.texts(list).contains("Jen pro Jana"));
		// findFirst().get() throws if the picked-recipient message was never stored.
		ChatMessage sent = ChatMeta.getMessages(cr).stream().filter(m -> m.text.equals("Jen pro Jana")).findFirst().get();
		assertArrayEquals(new String[]{"43"}, sent.recipientIds);
		assertEquals("Jan Novák", sent.recipientNames);

		// Asking from the other user's side with a date far in the past returns all stored
		// messages, so both sends must have reached the server.
		String seen = asNovak("chatzpravy", "{\"datum\":\"2000-01-01 00:00:00.000\"}").toString();
		assertTrue(seen, seen.contains("Ahoj všem") && seen.contains("Jen pro Jana"));
	}

	@Test
	public void emptyOrUnaddressedMessageNotSent() throws Exception {
		ActivityChat chat = open(synced());
		send(chat, "   ");
		// A blank text is refused before any request starts: no progress dialog appears.
		assertFalse(DialogHelper.INSTANCE.isProgressDialogShowing());
		pick(chat, 0); // nobody left
		assertEquals("Komu: nikomu, vyberte příjemce", ((TextView) chat.findViewById(R.id.chat_recipients)).getText().toString());
		send(chat, "Haló");
		assertEquals(chat.getString(R.string.chat_no_recipients), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The server still holds only the seed's two messages, so neither refused send went out.
		assertEquals(2, asNovak("chatzpravy", "{\"datum\":\"2000-01-01 00:00:00.000\"}").getAsJsonArray("Zpravy").size()); // the seed's two to all
	}

	@Test
	public void startsOnChatWhenChosen() {
		// Saved before login so the main screen finds the choice when it starts.
		SharedSettingsHelper.INSTANCE.saveValueString("app_default_screen", "Chat");
		ActivityTabHost main = loginAs("demo", "Demo2024");
		waitFor(() -> ExpensesTest.started(main, ActivityChat.class));
		// Also waits for the dashboard's loading chain to end before the test finishes.
		waitFor(() -> !main.dashboardLoading);
	}

	@Test
	public void chatPushBadgeAndTap() throws Exception {
		// The token reaches the app before login.
		FcmMessagingService fcm = fcm();
		ActivityTabHost host = loginAs("demo", "Demo2024");
		// The other user writes to recipient id 42 alone, which the push then announces to the
		// phone.
		asNovak("chatodeslat", "{\"text\":\"Kde jsi?\",\"vsem\":false,\"prijemci\":[\"42\"]}");
		deliver(fcm, pushes());
		TextView badge = host.findViewById(R.id.unread_count);
		waitFor(() -> "1".equals(badge.getText().toString()));
		Notification n = lastNotification();
		assertEquals("Jan Novák", n.extras.getString(Notification.EXTRA_TITLE));
		// A notification tap reaches the already running main screen through onNewIntent, which
		// must start the chat screen.
		host.onNewIntent(tap(n));
		assertEquals(ActivityChat.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
	}
}
