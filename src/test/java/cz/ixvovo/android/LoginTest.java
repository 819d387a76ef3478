/*
 * Robolectric tests of logging in, refusals, password changes and kept sessions, run through the
 * real screens against the stub server. next picks the screen an activity started out of its
 * recorded intents, login chains fill, the login button and settle, and settle waits until the
 * main screen's dashboard work has ended. State carried between calls lives in
 * SharedSettingsHelper's stored values and in NetworkUtils' time of the last login attempt, which
 * allowLogin clears before each further attempt in a test. stub talks to the stub server directly,
 * and dialogText reads the latest shown dialog as flattened text.
 */
package cz.ixvovo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.NetworkUtils;

public class LoginTest extends AppTest {

	/** The next activity the given one started, of the given type, created and resumed. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Intents that are not of the wanted type are popped and dropped; once one is found,
			// the found[0] check stops the loop, so later intents stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
			return found[0] != null;
		});
		// setup runs the found screen through create, start and resume.
		return Robolectric.buildActivity(type, found[0]).setup().get();
	}

	static ActivityLogin loginScreen() {
		allowLogin();
		// A fresh main screen with nobody logged in starts the login screen, which next picks up.
		return next(Robolectric.buildActivity(ActivityTabHost.class).setup().get(), ActivityLogin.class);
	}

	/** Lets the next login through at once (the app allows one login attempt every 3 s). */
	static void allowLogin() {
		try {
			// The field is private, so it is opened by reflection.
			java.lang.reflect.Field f = NetworkUtils.class.getDeclaredField("lastLoginAttemptTimeInSec");
			f.setAccessible(true);
			// Zeroing the time of the last attempt keeps the 3 s gap from refusing the next login.
			f.set(NetworkUtils.INSTANCE, 0);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static ActivityLogin fill(String name, String pass) {
		ActivityLogin login = loginScreen();
		type(login, R.id.editTextLogInEmail, name);
		type(login, R.id.editTextLogInPassword, pass);
		return login;
	}

	/** Logs in through the login screen and waits for the main screen with its dashboard. */
	static ActivityTabHost login(String name, String pass) {
		ActivityLogin login = fill(name, pass);
		login.findViewById(R.id.buttonLog).performClick();
		// settle makes the caller get the main screen only after its dashboard has loaded.
		return settle(next(login, ActivityTabHost.class));
	}

	static String text(Activity a, int id) {
		return texts(a.findViewById(id));
	}

	static String texts(View v) {
		// Every TextView adds its text and one space, so readers trim or expect the trailing
		// space.
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A dialog that was closed counts as no text, so earlier messages do not satisfy a later
		// wait.
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}

	/** A call to the stub server as the app makes it, answering its "d". */
	static JSONObject stub(String method, String json) throws Exception {
		// The stub server listens on the local port 18080, and each method is a path under
		// /kjpda/.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18080/kjpda/" + method).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		try (OutputStream o = c.getOutputStream()) {
			// The body is sent as UTF-8 JSON, as the app sends it.
			o.write(json.getBytes(StandardCharsets.UTF_8));
		}
		// The reply's JSON is wrapped in a "d" object, which is what the caller gets.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("d");
	}

	static String pref(String key) {
		return SharedSettingsHelper.INSTANCE.getValueString(key);
	}

	@Test
	public void loginByButtonShowsDefaultVehicle() {
		ActivityTabHost main = login("demo", "Demo2024");
		waitFor(() -> text(main, R.id.carselectUnitName).contains("Octavia Combi"));
		// A logged-in main screen has four tabs.
		assertEquals(4, main.tabhost.getTabWidget().getTabCount());
		assertEquals("demo", pref("userNameSave"));
	}

	@Test
	public void loginRefusals() {
		ActivityLogin login = fill("demo", "spatne");
		login.findViewById(R.id.buttonLog).performClick();
		// A wrong password shows the badPassword text in a dialog.
		waitFor(() -> dialogText().contains(login.getString(R.string.badPassword)));

		allowLogin();
		type(login, R.id.editTextLogInEmail, "blokovany");
		type(login, R.id.editTextLogInPassword, "Blok12345");
		EditText pass = login.findViewById(R.id.editTextLogInPassword);
		// Pressing Enter in the password field submits the form like the button.
		pass.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> dialogText().contains(login.getString(R.string.loginUserBlocked)));

		allowLogin();
		type(login, R.id.editTextLogInEmail, "");
		type(login, R.id.editTextLogInPassword, "");
		login.findViewById(R.id.buttonLog).performClick();
		// Empty fields are refused with the unexisting_user text, and the stored "login" flag
		// stays false.
		waitFor(() -> dialogText().contains(login.getString(R.string.unexisting_user)));
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("login"));
	}

	@Test
	public void demoLoginKeepsDemoCredentials() throws Exception {
		ActivityLogin login = loginScreen();
		login.findViewById(R.id.demo_button).performClick();
		ActivityTabHost main = next(login, ActivityTabHost.class);
		waitFor(() -> text(main, R.id.carselectUnitName).contains("Octavia Combi"));
		assertEquals("demo", pref("userNameSave"));
		assertEquals("Demo2024", pref("passwordSave"));
	}

	@Test
	public void forgottenPassword() throws Exception {
		ActivityLogin login = loginScreen();
		login.findViewById(R.id.textview_forgotten_password).performClick();
		ActivityPassResend resend = next(login, ActivityPassResend.class);
		type(resend, R.id.editText_name, "demo");
		type(resend, R.id.editText_email, "jiny@example.com");
		resend.findViewById(R.id.button_send).performClick();
		waitFor(() -> dialogText().contains(resend.getString(R.string.invalid_combination)));

		type(resend, R.id.editText_email, "bad mail");
		resend.findViewById(R.id.button_send).performClick();
		// The check runs right after the click, so the malformed address is refused with a toast
		// during the click itself.
		assertEquals(resend.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());

		type(resend, R.id.editText_email, "demo@example.com");
		resend.findViewById(R.id.button_send).performClick();
		waitFor(() -> dialogText().contains(resend.getString(R.string.password_sent)));
		// The old password is still answered with result 3 on a direct login call, so asking for a
		// reset did not change it.
		assertEquals(3, stub("prihlasituzivatele", "{\"jmeno\":\"demo\",\"heslo\":\"Demo2024\"}").getInt("PrihlaseniVysledek"));
	}

	/** Waits until the main screen's dashboard chain has ended, so no work of it runs into the next test. */
	static ActivityTabHost settle(ActivityTabHost a) {
		// defaultScreenShown is private and read by reflection; tabhost must exist before
		// dashboardLoading means anything.
		waitFor(() -> a.tabhost != null && !a.dashboardLoading && ReflectionHelpers.<Boolean>getField(a, "defaultScreenShown"));
		return a;
	}

	/** A later start of the app (a new process) that is not kept logged in: the login screen. */
	static ActivityLogin coldStartLogin() {
		// Marking the app as launched before makes the next main screen act as a later start.
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		return loginScreen();
	}

	@Test
	public void rememberMeRefillsForm() {
		ActivityLogin login = fill("demo", "Demo2024");
		// stayLogin is ticked to keep the login across starts.
		login.findViewById(R.id.stayLogin).performClick();
		login.findViewById(R.id.buttonLog).performClick();
		settle(next(login, ActivityTabHost.class));
		ActivityLogin again = coldStartLogin();
		// After a login with stayLogin ticked, the later start fills in both the name and the
		// password.
		assertEquals("demo", ((EditText) again.findViewById(R.id.editTextLogInEmail)).getText().toString());
		assertEquals("Demo2024", ((EditText) again.findViewById(R.id.editTextLogInPassword)).getText().toString());

		// After rememberMe is clicked and the user logs in again, the next start leaves the name
		// field empty.
		again.findViewById(R.id.rememberMe).performClick();
		again.findViewById(R.id.buttonLog).performClick();
		settle(next(again, ActivityTabHost.class));
		assertEquals("", text(coldStartLogin(), R.id.editTextLogInEmail).trim());
	}

	@Test
	public void forcedPasswordChange() throws Exception {
		ActivityLogin login = fill("novak", "Zmena123");
		login.findViewById(R.id.buttonLog).performClick();
		// This user is sent to the password change screen instead of the main screen.
		ActivityPassChange change = next(login, ActivityPassChange.class);
		type(change, R.id.editText_password, "novak1234X");
		type(change, R.id.editText_password_confirm, "novak1234X");
		change.findViewById(R.id.button_send).performClick();
		// A password that contains the user name is refused with a toast at once.
		assertEquals(change.getString(R.string.name_excluded), ShadowToast.getTextOfLatestToast());
		type(change, R.id.editText_password, "lowercase12");
		type(change, R.id.editText_password_confirm, "lowercase12");
		change.findViewById(R.id.button_send).performClick();
		// A password without upper case letters is refused the same way.
		assertEquals(change.getString(R.string.mixed_case_needed), ShadowToast.getTextOfLatestToast());

		type(change, R.id.editText_password, "Nove2025x");
		type(change, R.id.editText_password_confirm, "Nove2025x");
		change.findViewById(R.id.button_send).performClick();
		waitFor(() -> dialogText().contains(change.getString(R.string.password_changed)));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ActivityTabHost main = settle(next(change, ActivityTabHost.class));
		assertTrue(text(main, R.id.carselectUnitName).contains("Transit"));
		assertEquals("Nove2025x", pref("passwordSave"));
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		allowLogin();
		// A later start logs in silently with the new stored password and shows the same vehicle.
		ActivityTabHost cold = settle(Robolectric.buildActivity(ActivityTabHost.class).setup().get());
		assertTrue(text(cold, R.id.carselectUnitName).contains("Transit"));
	}

	@Test
	public void defaultStartScreen() {
		ActivityTabHost first = login("demo", "Demo2024");
		first.showSettings();
		ActivitySettings settings = next(first, ActivitySettings.class);
		// Choosing the routes screen as the start screen makes the next login open tab 2.
		settings.findViewById(R.id.settings_screen_routes).performClick();
		// Logging out with false leads to the login screen, whose button logs in again.
		first.odhlasit(false);
		ActivityLogin login = next(first, ActivityLogin.class);
		allowLogin();
		login.findViewById(R.id.buttonLog).performClick();
		assertEquals(2, settle(next(login, ActivityTabHost.class)).tabhost.getCurrentTab());
	}

	@Test
	public void changePasswordFromSettings() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		main.showSettings();
		ActivitySettings settings = next(main, ActivitySettings.class);
		settings.findViewById(R.id.settings_change_password).performClick();
		ActivityChangePassword change = next(settings, ActivityChangePassword.class);
		type(change, R.id.input_curr_pass, "spatne");
		type(change, R.id.input_new_pass, "Heslo2025");
		type(change, R.id.input_new_pass_2, "Heslo2025");
		change.findViewById(R.id.rightHeaderBtn).performClick();
		// A wrong current password is refused with error_try_again.
		waitFor(() -> dialogText().contains(change.getString(R.string.error_try_again)));

		type(change, R.id.input_curr_pass, "Demo2024");
		type(change, R.id.input_new_pass, "heslo2025");
		type(change, R.id.input_new_pass_2, "heslo2025");
		change.findViewById(R.id.rightHeaderBtn).performClick();
		// A new password without upper case letters is refused with
		// password_change_requirements_3.
		waitFor(() -> dialogText().contains(change.getString(R.string.password_change_requirements_3)));

		type(change, R.id.input_new_pass, "Heslo2025");
		type(change, R.id.input_new_pass_2, "Heslo2025");
		change.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(change::isFinishing);
		assertEquals("Heslo2025", pref("passwordSave"));
		// Both stored passwords take the new value, the saved one and the one used to log in.
		assertEquals("Heslo2025", pref("passwordSaveLogin"));
	}

	@Test
	public void coldStartLogsInSilently() {
		login("demo", "Demo2024");
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		allowLogin();
		ActivityTabHost cold = settle(Robolectric.buildActivity(ActivityTabHost.class).setup().get());
		assertTrue(text(cold, R.id.carselectUnitName).contains("Octavia Combi"));

		// A wrong stored password makes the silent login fail, so the start falls back to the
		// login screen with a badPassword toast.
		SharedSettingsHelper.INSTANCE.saveValueString("passwordSave", "jine");
		SharedSettingsHelper.INSTANCE.setLaunched(true);
		allowLogin();
		ActivityTabHost refused = Robolectric.buildActivity(ActivityTabHost.class).setup().get();
		next(refused, ActivityLogin.class);
		assertTrue(ShadowToast.getTextOfLatestToast().contains(refused.getString(R.string.badPassword)));
	}

	@Test
	public void endedSessionLogsInAgain() {
		ActivityTabHost main = login("demo", "Demo2024");
		String old = Utils.getSessionId(main);
		// Ending all sessions on the server leaves the app with a session id that no longer works.
		server.endSessions();
		allowLogin();
		// The next request logs in anew, so the session id changes and the dashboard loads again.
		main.notifyActivity(true);
		waitFor(() -> !Utils.getSessionId(main).equals(old) && !main.dashboardLoading);
		// The mileage tile reloaded with the new session shows 48.
		waitFor(() -> text(main, R.id.tile_mileage).contains("48"));
	}

	@Test
	public void doubleBackLogsOutAndInAgain() throws Exception {
		ActivityLogin login = fill("demo", "Demo2024");
		login.findViewById(R.id.stayLogin).performClick();
		login.findViewById(R.id.buttonLog).performClick();
		ActivityTabHost main = settle(next(login, ActivityTabHost.class));
		String session = Utils.getSessionId(main);
		main.onBackPressed();
		// The first back press only shows the onceMoreEnd toast.
		assertEquals(main.getString(R.string.onceMoreEnd), ShadowToast.getTextOfLatestToast());
		main.onBackPressed();
		// The second back press logs out, opens the login screen and clears the stored "login"
		// flag.
		ActivityLogin again = next(main, ActivityLogin.class);
		assertFalse(SharedSettingsHelper.INSTANCE.getValueBoolean("login"));
		allowLogin();
		again.findViewById(R.id.buttonLog).performClick();
		assertTrue(text(settle(next(again, ActivityTabHost.class)), R.id.carselectUnitName).contains("Octavia Combi"));
		// The old session id is checked straight on the stub until a settings call under it
		// answers Status 1.
		waitFor(() -> {
			try {
				return stub("nastaveniuzivatele", "{\"session_id\":\"" + session + "\"}").getInt("Status") == 1;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	@Test
	public void loginScreenExtras() {
		ActivityLogin login = loginScreen();
		// The helper adds a space after the text it reads.
		assertEquals(" " + BuildConfig.VERSION_NAME + " ", text(login, R.id.txtVersion));
		login.findViewById(R.id.textview_privacy_policy).performClick();
		Intent view = shadowOf(login).getNextStartedActivity();
		// The privacy policy link starts a view intent for the app's privacyPolicyUrl.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(login.getString(R.string.privacyPolicyUrl), view.getDataString());
		// The login screen also asks for a permission when it opens.
		assertNotNull(shadowOf(login).getLastRequestedPermission());
	}
}
