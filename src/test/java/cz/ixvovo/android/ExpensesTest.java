/*
 * Robolectric tests of the expenses list and its detail screen, driven by the same clicks a user
 * makes. expenses opens the list from the dashboard tile, openIntent and open pick a row by its
 * text, and click, edit and row work on the detail screen's rows by position. A started activity
 * is only recorded here, so each next screen is built from the recorded intent and its result is
 * passed back with receiveResult. Saving ends in saveAndBack, which waits for the detail to finish
 * and hands its result code to the list. Rows are compared as flattened text from text and texts,
 * where each TextView adds its text and a " | " separator.
 */
package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import com.google.gson.JsonObject;
import org.json.JSONObject;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;

import cz.ixvovo.android.model.Seznam;
import cz.ixvovo.android.model.Vydaj;

public class ExpensesTest extends AppTest {

	/** The user's way in: the dashboard tile of the chosen vehicle. */
	static ActivityExpenses expenses(ActivityTabHost main) {
		// The tile click only records an intent; the next line pops it and builds the screen from
		// it, with setup running create, start and resume.
		main.findViewById(R.id.tile_expenses).performClick();
		ActivityExpenses e = Robolectric.buildActivity(ActivityExpenses.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Waiting for the fuel entry makes sure the first download has ended before any test reads
		// the list.
		shows(e, "Tankování");
		return e;
	}

	/** Waits for the list to show all the parts once the download chain has ended (its progress dialog gone). */
	static void shows(Activity a, String... parts) {
		// With no parts, allMatch on the empty stream is true, so only the dialog check counts;
		// the private pd field of DialogHelper is read by reflection.
		waitFor(() -> ReflectionHelpers.getField(DialogHelper.INSTANCE, "pd") == null && Arrays.stream(parts).allMatch(texts(a)::contains));
	}

	static String texts(Activity a) {
		// The expenses screen uses the standard android list id.
		return texts((ListView) a.findViewById(android.R.id.list));
	}

	@Test
	public void listRefreshAndVehicleChange() throws Exception {
		ActivityTabHost main = loginAs("demo", "Demo2024");
		ActivityExpenses expenses = expenses(main);
		// The date of vehicle 101's first stored expense, turned into the dd.MM.yyyy form the list
		// shows, so the check does not depend on today's date.
		String t = texts(expenses), day = Utils.getCorrectTime("dd.MM.yyyy", server.vehicle(101).getAsJsonArray("vydaje").get(0).getAsJsonObject().get("Datum").getAsString());
		// A row whose last text is the date ends in day + " | \n", because every TextView adds " |
		// " and every row adds a newline.
		assertTrue(t, t.contains(day + " | \n") && t.contains("Tankování | Praha 10, Průmyslová | ") && t.contains(" | 1800.00 | CZK |")
				&& t.indexOf("Tankování") < t.indexOf("Parkovné") && !t.contains("Výměna oleje")); // newest first, 45 days old left out

		// saved meanwhile from elsewhere: a pull brings it in
		call(KJPDARequest.KJPDARequestType.zapisVydaj, new JSONObject("{vozidlo_id:101,nazev:'Myčka',mena:'EUR',dph_sazba:21,castka_zaklad:10,castka_dph:2.1,castka_celkem:12.1,datum:'"
				+ Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", new Date()) + "'}"));
		// A pull on the list asks for a refresh, which brings in the expense that was written
		// straight to the server.
		pull(expenses.findViewById(android.R.id.list));
		// Parkovné is checked again to show the refresh kept the older rows.
		shows(expenses, "Myčka | ", "Parkovné");

		// Switching the vehicle on the dashboard requires reopening the list, so the next line
		// starts a new expenses screen for the Transit.
		DashboardTest.pick(main, "Transit");
		t = texts(expenses(main));
		assertTrue(t, t.contains("Říčany, OMV") && !t.contains("Parkovné"));
	}

	/** The user's choice of start screen in the settings opens it right after the login. */
	@Test
	public void startsOnExpensesWhenChosen() {
		// The setting is written before the login because the start screen is chosen as the login
		// ends.
		SharedSettingsHelper.INSTANCE.saveValueString("app_default_screen", "Expenses");
		ActivityTabHost main = loginAs("demo", "Demo2024");
		// started drains recorded intents, so this condition is re-checked until the expenses
		// screen shows up among them.
		waitFor(() -> started(main, ActivityExpenses.class));
		// Waiting for the dashboard to finish loading keeps its work from running into the next
		// test.
		waitFor(() -> !main.dashboardLoading);
	}

	static boolean started(Activity a, Class<?> screen) {
		// Each pass pops one recorded intent, so intents checked here are gone for later callers;
		// the first one naming the given class returns true, and an empty queue returns false.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; )
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return true;
		return false;
	}

	static void pull(ListView list) {
		// The list gets an exact 480 x 800 size and layout first, so the touch events fall inside
		// its bounds.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Down and a move at y 10, then a move and release at y 600, all at x 100: a 590 px drag
		// down from near the top of the list.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 10}, {MotionEvent.ACTION_MOVE, 600}, {MotionEvent.ACTION_UP, 600}})
			list.onTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
	}

	@Test
	public void newFuelExpenseFromDefaults() {
		ActivityExpenses expenses = expenses(loginAs("demo", "Demo2024"));
		// The header's small button starts the detail screen for a new expense.
		expenses.findViewById(R.id.rightHeaderSmallBtn).performClick();
		Intent[] start = new Intent[1];
		// The intent is kept in an array because a lambda can only write to an effectively final
		// holder.
		waitFor(() -> (start[0] = shadowOf(expenses).getNextStartedActivity()) != null);
		// Passing the intent through a parcel makes the detail screen read extras that were
		// written out and read back, not the same objects.
		ActivityCostDetail detail = Robolectric.buildActivity(ActivityCostDetail.class, parceled(start[0])).setup().get();
		assertEquals("Tankování", row(detail, 1)); // the server's default name
		assertEquals("Česká koruna", row(detail, 8));
		// Base 100 at the default 21 % rate gives a total of 121.00 and VAT of 21.00.
		edit(detail, 10, "100");
		assertEquals("121.00", row(detail, 11));
		assertEquals("21.00", row(detail, 12));
		click(detail, 14); // fuel rows
		assertEquals("Natural 95", row(detail, 15));
		// Row 16 gets 40 and row 17 gets 2,5 litres, which is saved as PocetLitru 2.5; the comma
		// is accepted as the decimal mark.
		edit(detail, 16, "40");
		edit(detail, 17, "2,5");
		// The recount gives total 100.00 = 40 x 2.5; the base is 100 / 1.21 = 82.644, shown as
		// 82.64, and the VAT is 100 - 82.64 = 17.36.
		click(detail, 18); // recount from litres
		assertEquals("100.00", row(detail, 11));
		assertEquals("82.64", row(detail, 10));
		saveAndBack(expenses, detail, start[0]);
		shows(expenses, "Tankování |  | ", " | 100.00 | CZK |");
		// The new expense is the fourth entry in vehicle 101's stored list, after the three it
		// already had.
		JsonObject saved = server.vehicle(101).getAsJsonArray("vydaje").get(3).getAsJsonObject();
		assertEquals(2.5, saved.get("PocetLitru").getAsDouble(), 0);
		assertEquals(17.36, saved.get("CastkaDPH").getAsDouble(), 0);
	}

	@Test
	public void editDateCurrencyAndPlace() {
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is global JVM state, so the finally block restores it for the
		// other tests.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague")); // a Czech phone
		try {
			ActivityExpenses expenses = expenses(loginAs("demo", "Demo2024"));
			// The stored date is kept to show later that only the day changes, not the time.
			String was = server.vehicle(101).getAsJsonArray("vydaje").get(0).getAsJsonObject().get("Datum").getAsString();
			Intent start = openIntent(expenses, "Tankování");
			ActivityCostDetail detail = Robolectric.buildActivity(ActivityCostDetail.class, start).setup().get();
			edit(detail, 2, "Brno, Vídeňská");
			click(detail, 3);
			DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
			Calendar c = Calendar.getInstance();
			// Calendar is lenient, so day minus one on the 1st rolls back: with the picker on 1
			// March, set(year, 2, 0) gives the last day of February.
			c.set(picker.getDatePicker().getYear(), picker.getDatePicker().getMonth(), picker.getDatePicker().getDayOfMonth() - 1);
			picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the positive button posted, so the row shows
			// the new date before it is read.
			shadowOf(Looper.getMainLooper()).idle();
			// Calendar months start at 0, so the month is printed + 1 to match the dd.MM.yyyy row.
			assertEquals(String.format("%02d.%02d.%d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)), row(detail, 3));
			click(detail, 8);
			Intent pick = shadowOf(detail).getNextStartedActivity();
			ActivityEditList currencies = Robolectric.buildActivity(ActivityEditList.class, pick).setup().get();
			ListView cl = currencies.findViewById(R.id.dialogCarList);
			waitFor(() -> texts(cl).contains("Euro"));
			for (int i = 0; i < cl.getAdapter().getCount(); i++) {
				View v = cl.getAdapter().getView(i, null, cl);
				// Rows are matched by their Seznam tag's Hodnota, because getView returns a new
				// view whose tag carries the item.
				if (v.getTag() instanceof Seznam && "Euro".equals(((Seznam) v.getTag()).Hodnota)) cl.performItemClick(v, i, 0);
			}
			// The currency list's result is handed back by hand, as the detail screen would get it
			// from the system.
			shadowOf(detail).receiveResult(pick, shadowOf(currencies).getResultCode(), shadowOf(currencies).getResultIntent());
			assertEquals("Euro", row(detail, 8));
			saveAndBack(expenses, detail, start);
			shows(expenses, "Brno, Vídeňská | ", " | 1800.00 | EUR |");
			String now = server.vehicle(101).getAsJsonArray("vydaje").get(0).getAsJsonObject().get("Datum").getAsString();
			// The server keeps the date as yyyy-MM-dd followed by the time, so the first 10
			// characters hold the day.
			assertEquals(String.format("%d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)), now.substring(0, 10));
			// Characters 11 to 19 are HH:mm:ss, which must match the value from before the edit.
			assertEquals(was.substring(11, 19), now.substring(11, 19)); // the time of day stays
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** The extras go through a parcel on their way to the next screen, as between a phone's processes. */
	static Intent parceled(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// The position is set back to 0 so the intent is read from the start of what was written.
		p.setDataPosition(0);
		Intent r = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		// Without a class loader that knows Vydaj, the Vydaj extras could not be rebuilt from the
		// parcel.
		r.setExtrasClassLoader(Vydaj.class.getClassLoader());
		return r;
	}

	private static void saveAndBack(ActivityExpenses expenses, ActivityCostDetail detail, Intent start) {
		detail.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(detail::isFinishing);
		// Only the result code is passed on; the list gets no result data.
		shadowOf(expenses).receiveResult(start, shadowOf(detail).getResultCode(), null);
	}

	@Test
	public void roundingAndRefusals() {
		ActivityExpenses expenses = expenses(loginAs("demo", "Demo2024"));
		ActivityCostDetail detail = open(expenses, "Tankování");
		// Row 4 of the opened fuel expense holds its fill-up kind.
		assertEquals("Plná nádrž", row(detail, 4));
		// After this edit the total is 1.23 = base 1.01 + VAT 0.22, the same 0.22 that row 12 is
		// set back to before the name check.
		edit(detail, 10, "1,01"); // decimal comma, no cent added by rounding
		assertEquals("1.01", row(detail, 10));
		assertEquals("1.23", row(detail, 11));
		// A VAT rate of 15 is refused on save with the app's wrongDPH text.
		edit(detail, 9, "15");
		save(detail);
		assertEquals(detail.getString(R.string.wrongDPH), alert());
		edit(detail, 9, "21");
		// VAT 5 next to base 1.01 and total 1.23 breaks the rule that total = base + VAT.
		edit(detail, 12, "5");
		save(detail);
		assertEquals("Celková částka není součtem základu a DPH.", alert().trim());
		edit(detail, 12, "0,22");
		// A name of a single space is refused like a missing one.
		edit(detail, 1, " ");
		save(detail);
		assertEquals("Chybí název výdaje.", alert().trim());

		// Parkovné opens as a locked expense, so even saving it unchanged is refused.
		ActivityCostDetail locked = open(expenses, "Parkovné");
		save(locked);
		assertEquals("Výdaj je uzamčen.", alert().trim());
	}

	private static Intent openIntent(ActivityExpenses expenses, String name) {
		ListView list = expenses.findViewById(android.R.id.list);
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (text(a.getView(i, null, list)).contains(name + " | ")) list.performItemClick(null, i, a.getItemId(i));
		// If several rows match, each one is clicked and only the next recorded intent is
		// returned.
		return shadowOf(expenses).getNextStartedActivity();
	}

	private static ActivityCostDetail open(ActivityExpenses expenses, String name) {
		return Robolectric.buildActivity(ActivityCostDetail.class, openIntent(expenses, name)).setup().get();
	}

	private static void save(ActivityCostDetail detail) {
		// The last dialog is cleared, so one left from an earlier save cannot satisfy the wait.
		ShadowAlertDialog.reset();
		detail.findViewById(R.id.rightHeaderBtn).performClick();
		// ProgressDialog is an AlertDialog subclass, so it is skipped until the refusal message
		// dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(ActivityCostDetail detail, int row) {
		ListView l = detail.findViewById(android.R.id.list);
		// The position alone picks the row, because the detail list takes no view or id from the
		// click.
		l.performItemClick(null, row, 0);
	}

	private static void edit(ActivityCostDetail detail, int row, String value) {
		click(detail, row);
		// The row click recorded an ActivityEdit intent, which is popped and built into the editor
		// screen.
		Intent i = shadowOf(detail).getNextStartedActivity();
		ActivityEdit e = Robolectric.buildActivity(ActivityEdit.class, i).setup().get();
		((EditText) e.findViewById(R.id.fragEditValue)).setText(value);
		e.findViewById(R.id.rightHeaderBtn).performClick();
		// The editor's result code and data are passed back under the same intent the row click
		// recorded.
		shadowOf(detail).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	private static String row(ActivityCostDetail detail, int row) {
		ListView l = detail.findViewById(android.R.id.list);
		// getView builds a new row view each time, so the value always reflects the adapter's
		// current data.
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.costItemValue)).getText().toString();
	}

	static String texts(ListView list) {
		StringBuilder sb = new StringBuilder();
		// a list whose first load has not ended has no adapter yet
		if (list.getAdapter() == null) return "";
		// Each row is flattened onto its own line, so a test can match a whole row by its ending "
		// | \n".
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(list.getAdapter().getView(i, null, list))).append("\n");
		return sb.toString();
	}

	static String text(View v) {
		// A TextView is a leaf, and a ViewGroup is walked depth-first; any other view adds
		// nothing.
		if (v instanceof TextView) return ((TextView) v).getText() + " | ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
