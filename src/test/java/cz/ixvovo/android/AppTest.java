package cz.ixvovo.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.android.volley.toolbox.Volley;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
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
@Config(shadows = {AppTest.RealTabHost.class, AppTest.RealTabSpec.class})
public abstract class AppTest {

	/** The phone's own TabHost (Robolectric's stand-in keeps tabs off the TabWidget). */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	static StubServer server;

	@Before
	public void freshProcess() throws Exception {
		if (server == null) {
			server = StubServer.start(18080);
		}
		KJPda app = (KJPda) RuntimeEnvironment.getApplication();
		set(SharedSettingsHelper.INSTANCE, "settings", PreferenceManager.getDefaultSharedPreferences(app));
		set(SharedSettingsHelper.INSTANCE, "editor", PreferenceManager.getDefaultSharedPreferences(app).edit());
		// KJPda.onCreate marked the start in the settings of the previous test's app
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		set(NetworkUtils.INSTANCE, "mQueue", Volley.newRequestQueue(app));
		set(NetworkUtils.INSTANCE, "lastRequest", null);
		set(NetworkUtils.INSTANCE, "lastLoginAttemptTimeInSec", 0);
		set(DialogHelper.INSTANCE, "pd", null);
		set(DialogHelper.INSTANCE, "ad", null);
		set(null, VozidloMeta.class, "vybraneVozidlo", null);
		// the phone's networks are named, as the app's connection checks read them
		for (NetworkInfo ni : ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
			ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
		}
		ChatService chat = Robolectric.buildService(ChatService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), chat.onBind(new Intent()));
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

	private static void set(Object target, String name, Object value) throws Exception {
		set(target, target.getClass(), name, value);
	}

	private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
