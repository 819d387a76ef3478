package cz.ixvovo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.service.ChatService;
import stubserver.StubServer;

/**
 * Base of the app's tests: plays the phone's part that Robolectric leaves to the host (a fresh
 * process per test for the app's singletons, the bound ChatService) and runs the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(shadows = {ShadowPlayServices.class, ShadowRealTabHost.class, ShadowRealTabHost.RealTabSpec.class}, instrumentedPackages = "com.google.android.gms.common")
public abstract class AppTest {

	static StubServer server;

	static {
		// the server is started anew for every test: no connection may outlive it
		System.setProperty("http.keepAlive", "false");
	}

	@Before
	public void freshProcess() throws Exception {
		// the last test's requests die with its process: none may answer into this one
		Field queue = NetworkUtils.class.getDeclaredField("mQueue");
		queue.setAccessible(true);
		((com.android.volley.RequestQueue) queue.get(NetworkUtils.INSTANCE)).cancelAll(request -> true);
		((com.android.volley.RequestQueue) queue.get(NetworkUtils.INSTANCE)).stop();
		// each test meets the server in its seed state; a test class with its own sandbox may have left its own running
		Object last = System.getProperties().get("stubserver");
		if (last != null) {
			((Runnable) last).run();
		}
		server = StubServer.start(18080);
		System.getProperties().put("stubserver", (Runnable) () -> server.stop());
		KJPda app = (KJPda) RuntimeEnvironment.getApplication();
		set(SharedSettingsHelper.INSTANCE, "settings", PreferenceManager.getDefaultSharedPreferences(app));
		set(SharedSettingsHelper.INSTANCE, "editor", PreferenceManager.getDefaultSharedPreferences(app).edit());
		set(NetworkUtils.INSTANCE, "mQueue", Volley.newRequestQueue(app));
		set(NetworkUtils.INSTANCE, "lastRequest", null);
		set(NetworkUtils.INSTANCE, "lastLoginAttemptTimeInSec", 0);
		set(DialogHelper.INSTANCE, "pd", null);
		set(DialogHelper.INSTANCE, "ad", null);
		set(null, VozidloMeta.class, "vybraneVozidlo", null);
		for (NetworkInfo network : app.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
			ReflectionHelpers.setField(network, "mTypeName", network.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		ChatService chat = Robolectric.buildService(ChatService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), chat.onBind(new Intent()));
		// the process starts again: the application's own start, now with the fresh singletons
		app.onCreate();
	}

	/** Logs in from the launcher as a seed user and returns the main screen it opens. */
	static ActivityTabHost loginAs(String name, String pass) {
		ActivityTabHost launcher = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
		((android.widget.EditText) login.findViewById(R.id.editTextLogInEmail)).setText(name);
		((android.widget.EditText) login.findViewById(R.id.editTextLogInPassword)).setText(pass);
		login.findViewById(R.id.buttonLog).performClick();
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(ActivityTabHost.class.getName()));
		ActivityTabHost host = Robolectric.buildActivity(ActivityTabHost.class, next[0]).setup().get();
		waitFor(() -> host.tabhost != null && VozidloMeta.getVybraneVozidlo() != null);
		return host;
	}

	/** Runs the main looper until the condition holds (the app's network and loaders run on their own threads). */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A screen's part: what the app's network code hands its listener. */
	static class Answer implements KJPDARequest.KJPDAListener {
		JSONObject response;
		VolleyError error;

		@Override
		public void onResponse(JSONObject response, KJPDARequest.KJPDARequestType typ) {
			this.response = response;
		}

		@Override
		public void onVolleyError(VolleyError error, KJPDARequest.KJPDARequestType typ) {
			this.error = error;
		}

		@Override
		public void onReauthenticateError(KJPDARequest.KJPDARequestType typ) {
		}
	}

	/** Sends a request through NetworkUtils and waits for its answer. */
	static Answer call(KJPDARequest.KJPDARequestType type, JSONObject body) throws Exception {
		Answer answer = new Answer();
		NetworkUtils.INSTANCE.makeRequest(body, answer, type);
		waitFor(() -> answer.response != null || answer.error != null);
		return answer;
	}

	private static void set(Object target, String name, Object value) throws Exception {
		set(target, target.getClass(), name, value);
	}

	private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
