/*
 * Robolectric tests of the vehicle alerts screens. Each test logs in through the login activity,
 * opens ActivityAlerts for a vehicle id, and drives the overview's boxes and the detail screens
 * they start: secured areas, speed limit and SOS. It then opens a new overview to check that the
 * change was kept, not only shown. Helpers start the activity the previous one launched from its
 * recorded intent, read texts and the latest dialog message, and lay out RecyclerViews so their
 * rows exist. The tests expect vehicle 101 to offer every alert, 102 to offer the speed alert with
 * none set, and 103 to be refused.
 */
package cz.ixvovo.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import cz.ixvovo.android.model.AlertStatus;
import cz.ixvovo.android.model.VysledekOperace;

public class AlertsTest extends AppTest {

	static void login() {
		// setup() takes the activity through create, start and resume so its views and click
		// handlers are ready.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		((EditText) login.findViewById(R.id.editTextLogInEmail)).setText("demo");
		((EditText) login.findViewById(R.id.editTextLogInPassword)).setText("Demo2024");
		login.findViewById(R.id.buttonLog).performClick();
		// the certificate install the login screen starts at once is passed by: the login ends with the main screen
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes each intent it returns, so every poll skips one started
		// activity until the main screen's intent appears.
		waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null && next[0].getComponent() != null
				&& next[0].getComponent().getClassName().equals(ActivityTabHost.class.getName()));
	}

	/** The overview as the dashboard's alerts tile starts it, once its list is shown. */
	private static ActivityAlerts overview(int vehicle) {
		// Passes vehicle_id as the dashboard tile does; the engine box becoming visible marks the
		// loaded list.
		ActivityAlerts a = Robolectric.buildActivity(ActivityAlerts.class, new Intent().putExtra("vehicle_id", vehicle)).setup().get();
		waitFor(() -> a.findViewById(R.id.box_engine).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Starts what the activity started last, resumed. */
	private static <T extends Activity> T next(Activity from, Class<T> type) {
		return started(from, type).get();
	}

	private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
		// The intent is consumed here, so each call sees the next launch; a wrong screen fails on
		// the class name assertion.
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		ActivityController<T> t = Robolectric.buildActivity(type, i).setup();
		waitFor(() -> true);
		return t;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String lastDialog() {
		// Null until any alert dialog has been shown; the message is compared as a plain string.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : String.valueOf(((ShadowAlertDialog) shadowOf(ShadowAlertDialog.getLatestAlertDialog())).getMessage());
	}

	@Test
	public void overviewShowsOneBoxPerAlertAndTheModuleMessage() {
		login();
		ActivityAlerts a = overview(101);
		// The secured area box appears on its own, so it gets its own wait.
		waitFor(() -> a.findViewById(R.id.box_area).getVisibility() == View.VISIBLE);
		for (int id : new int[]{R.id.box_speed, R.id.box_sos, R.id.box_crash, R.id.box_shock, R.id.box_obd_error, R.id.box_unit_activity})
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		// Only the format, digits and " km/h", is checked, since the stored limit may change in
		// other tests.
		assertTrue(text(a, R.id.status_speed_limit).matches("\\d+ km/h"));
		assertEquals(a.getString(R.string.alerts_item_status_secured_area, 2), text(a, R.id.status_secured_area));

		// Vehicle 103 must answer with the module-unavailable result, shown as the dialog message.
		Robolectric.buildActivity(ActivityAlerts.class, new Intent().putExtra("vehicle_id", 103)).setup();
		waitFor(() -> lastDialog() != null);
		assertEquals(RuntimeEnvironment.getApplication().getString(VysledekOperace.getStringId(VysledekOperace.NepristupnyModulAlerty)), lastDialog());
	}

	@Test
	public void simpleAlertSwitchesOffAndIsCreated() {
		login();
		ActivityAlerts a = overview(101);
		// The boxes carry their AlertStatus as a tag, and the click handlers update those same
		// objects, which the waits poll.
		AlertStatus engine = (AlertStatus) a.findViewById(R.id.box_engine).getTag(), crash = (AlertStatus) a.findViewById(R.id.box_crash).getTag();
		// crashOn is the state expected after the click: not created or inactive gives true
		// (created and on); created and active gives false.
		boolean wasOn = engine.getActive(), crashOn = !crash.getCreated() || !crash.getActive();
		a.findViewById(R.id.box_engine).performClick();
		waitFor(() -> engine.getActive() != wasOn);
		a.findViewById(R.id.box_crash).performClick();
		waitFor(() -> crash.getCreated() && crash.getActive() == crashOn);

		// A new overview reloads the states, so these checks show the change was saved, not only
		// set on the old tag.
		ActivityAlerts again = overview(101);
		assertEquals(!wasOn, ((AlertStatus) again.findViewById(R.id.box_engine).getTag()).getActive());
		AlertStatus crashNow = (AlertStatus) again.findViewById(R.id.box_crash).getTag();
		assertTrue(crashNow.getCreated() && crashNow.getActive() == crashOn);
	}

	@Test
	public void securedAreasAreAddedEditedAndDeleted() {
		login();
		ActivityAlerts a = overview(101);
		waitFor(() -> a.findViewById(R.id.box_area).getVisibility() == View.VISIBLE);
		a.findViewById(R.id.box_area).performClick();
		ActivityController<ActivitySecuredAreaList> back = started(a, ActivitySecuredAreaList.class);
		ActivitySecuredAreaList list = back.get();
		// The vehicle starts with four secured areas.
		assertEquals(4, rows(list).getAdapter().getItemCount());

		// add: the page sends the map centre through window.Android.onMoveEnd
		list.findViewById(R.id.rightHeaderSmallBtn).performClick();
		ActivitySecuredAreaDetail add = next(list, ActivitySecuredAreaDetail.class);
		WebView map = add.findViewById(R.id.map);
		assertEquals("file:///android_asset/www/secured_area_map.html", shadowOf(map).getLastLoadedUrl());
		// No page runs under Robolectric, so the load end is signalled by hand; the activity
		// answers by installing the move-end listener.
		pageFinished(map);
		assertEquals("setOnMoveEndListener()", shadowOf(map).getLastEvaluatedJavascript());
		// Calls the bridge method as the page would, with the centre as a JSON array; the activity
		// then asks the page for the radius.
		ReflectionHelpers.callInstanceMethod(shadowOf(map).getJavascriptInterface("Android"), "onMoveEnd",
				ReflectionHelpers.ClassParameter.from(String.class, "[14.42,50.08]"));
		waitFor(() -> "calculateRadius(1500)".equals(shadowOf(map).getLastEvaluatedJavascript()));
		// Answers the radius request directly; only after this answer is the circle group shown.
		shadowOf(map).getLastEvaluatedJavascriptCallback().onReceiveValue("40.5");
		assertEquals(View.VISIBLE, add.findViewById(R.id.circle_group).getVisibility());
		((EditText) add.findViewById(R.id.name)).setText("Sklad");
		((EditText) add.findViewById(R.id.diameter_input)).setText("400");
		add.findViewById(R.id.switch_enter_group).performClick();
		add.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(add::isFinishing);
		// Pausing and resuming makes the list load its rows again; the new area is expected at
		// position 3.
		back.pause().resume();
		waitFor(() -> rows(list).getAdapter().getItemCount() == 5);
		assertEquals("Sklad", rowText(list, 3));

		// edit the new area, then delete it; the detail stays open as a form for a new area
		rows(list).findViewHolderForAdapterPosition(3).itemView.performClick();
		ActivitySecuredAreaDetail edit = next(list, ActivitySecuredAreaDetail.class);
		assertEquals("400", text(edit, R.id.diameter_input));
		pageFinished(edit.findViewById(R.id.map));
		((EditText) edit.findViewById(R.id.name)).setText("Sklad 2");
		edit.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(edit::isFinishing);
		back.pause().resume();
		waitFor(() -> "Sklad 2".equals(rowText(list, 3)));

		rows(list).findViewHolderForAdapterPosition(3).itemView.performClick();
		ActivitySecuredAreaDetail del = next(list, ActivitySecuredAreaDetail.class);
		pageFinished(del.findViewById(R.id.map));
		del.findViewById(R.id.delete).performClick();
		waitFor(() -> del.findViewById(R.id.delete).getVisibility() == View.GONE);
		// After a delete the form is cleared, the delete button hidden, and the activity stays
		// open.
		assertEquals("", text(del, R.id.name));
		assertFalse(del.isFinishing());
		back.pause().resume();
		waitFor(() -> rows(list).getAdapter().getItemCount() == 4);
		// Back to four rows, with the expected area at position 2 again.
		assertEquals("Centrála", rowText(list, 2));
	}

	/** What WebView does once the page has loaded (Robolectric runs no page). */
	private static void pageFinished(WebView map) {
		// Reports the last loaded URL as the finished page, as WebView would.
		shadowOf(map).getWebViewClient().onPageFinished(map, shadowOf(map).getLastLoadedUrl());
	}

	private static RecyclerView rows(Activity list) {
		RecyclerView r = list.findViewById(R.id.recycler);
		// Holders exist only after measure and layout, which nothing performs without a window
		// here; rows below the fixed 2000 height get no holder, and rowText then gives null.
		r.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		r.layout(0, 0, 1000, 2000);
		return r;
	}

	private static String rowText(Activity list, int position) {
		RecyclerView.ViewHolder h = rows(list).findViewHolderForAdapterPosition(position);
		return h == null ? null : ((TextView) h.itemView.findViewById(R.id.name)).getText().toString();
	}

	@Test
	public void speedLimitIsChangedCreatedAndRefused() {
		login();
		ActivityAlerts a = overview(101);
		a.findViewById(R.id.box_speed).performClick();
		ActivitySpeedLimit speed = next(a, ActivitySpeedLimit.class);
		// The detail opens filled with the vehicle's current limit.
		assertEquals("90", text(speed, R.id.value_input));
		((EditText) speed.findViewById(R.id.value_input)).setText("abc");
		speed.findViewById(R.id.rightHeaderBtn).performClick();
		// Text that is not a number is refused at once with the number-format dialog, so no wait
		// is needed.
		assertEquals(speed.getString(R.string.error_number_format), lastDialog());
		((EditText) speed.findViewById(R.id.value_input)).setText("0");
		speed.findViewById(R.id.rightHeaderBtn).performClick();
		// Zero passes parsing but is refused later with the general error, so this waits for the
		// dialog.
		waitFor(() -> speed.getString(R.string.error_other).equals(lastDialog()));
		((EditText) speed.findViewById(R.id.value_input)).setText("100");
		speed.findViewById(R.id.switch_active).performClick();
		// The test expects the toggled switch to leave the speed alert active, as checked after
		// reopening.
		speed.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(speed::isFinishing);
		ActivityAlerts again = overview(101);
		assertEquals("100 km/h", text(again, R.id.status_speed_limit));
		assertTrue(((AlertStatus) again.findViewById(R.id.box_speed).getTag()).getActive());

		// vehicle 102 offers the speed alert but has none yet
		ActivityAlerts other = Robolectric.buildActivity(ActivityAlerts.class, new Intent().putExtra("vehicle_id", 102)).setup().get();
		waitFor(() -> other.findViewById(R.id.box_speed).getVisibility() == View.VISIBLE);
		// With no limit set the overview shows dashes instead of a value.
		assertEquals("-- km/h", text(other, R.id.status_speed_limit));
		other.findViewById(R.id.box_speed).performClick();
		ActivitySpeedLimit create = next(other, ActivitySpeedLimit.class);
		((EditText) create.findViewById(R.id.value_input)).setText("80");
		create.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(create::isFinishing);
		ActivityAlerts created = Robolectric.buildActivity(ActivityAlerts.class, new Intent().putExtra("vehicle_id", 102)).setup().get();
		waitFor(() -> "80 km/h".equals(text(created, R.id.status_speed_limit)));
	}

	@Test
	public void sosIsEditedAndSwitched() {
		login();
		ActivityAlerts a = overview(101);
		a.findViewById(R.id.box_sos).performClick();
		// Read after the click, which for SOS only starts the detail and leaves the state
		// unchanged.
		boolean wasOn = ((AlertStatus) a.findViewById(R.id.box_sos).getTag()).getActive();
		ActivitySos sos = next(a, ActivitySos.class);
		waitFor(() -> "+420777123456".equals(text(sos, R.id.value_phone)));
		assertEquals("Řidič potřebuje pomoc", text(sos, R.id.value_message));
		((EditText) sos.findViewById(R.id.value_phone)).setText("777123456");
		sos.findViewById(R.id.rightHeaderBtn).performClick();
		// A number without the international prefix is refused with the number-format dialog.
		assertEquals(sos.getString(R.string.error_number_format), lastDialog());
		((EditText) sos.findViewById(R.id.value_phone)).setText("+420602000111");
		((EditText) sos.findViewById(R.id.value_message)).setText("Volejte dispečink");
		// Toggling the switch must invert the active state, checked against wasOn after reopening.
		sos.findViewById(R.id.switch_active).performClick();
		sos.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(sos::isFinishing);

		ActivityAlerts again = overview(101);
		assertEquals(!wasOn, ((AlertStatus) again.findViewById(R.id.box_sos).getTag()).getActive());
		again.findViewById(R.id.box_sos).performClick();
		ActivitySos reopened = next(again, ActivitySos.class);
		// The saved phone and message are expected back when the detail opens again.
		waitFor(() -> "Volejte dispečink".equals(text(reopened, R.id.value_message)));
		assertEquals("+420602000111", text(reopened, R.id.value_phone));
	}
}
