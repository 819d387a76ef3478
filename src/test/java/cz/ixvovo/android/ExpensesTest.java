package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.Calendar;

import cz.ixvovo.android.model.Seznam;

public class ExpensesTest extends AppTest {

	@Test
	public void roundingAndRefusals() {
		loginAs("demo", "Demo2024");
		ActivityExpenses expenses = Robolectric.buildActivity(ActivityExpenses.class).setup().get();
		ListView list = expenses.findViewById(android.R.id.list);
		waitFor(() -> texts(list).contains("Parkovné"));
		ActivityCostDetail detail = open(expenses, list, "Tankování");
		assertEquals("Plná nádrž", row(detail, 4));
		edit(detail, 10, "1,01"); // decimal comma, no cent added by rounding
		assertEquals("1.01", row(detail, 10));
		assertEquals("1.23", row(detail, 11));
		edit(detail, 9, "15");
		save(detail);
		assertEquals(detail.getString(R.string.wrongDPH), alert());
		edit(detail, 9, "21");
		edit(detail, 12, "5");
		save(detail);
		assertEquals("Celková částka není součtem základu a DPH.", alert().trim());

		ActivityCostDetail locked = open(expenses, list, "Parkovné");
		save(locked);
		assertEquals("Výdaj je uzamčen.", alert().trim());
	}

	private static ActivityCostDetail open(ActivityExpenses expenses, ListView list, String name) {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			if (text(a.getView(i, null, list)).contains(name + " | ")) list.performItemClick(null, i, a.getItemId(i));
		return Robolectric.buildActivity(ActivityCostDetail.class, shadowOf(expenses).getNextStartedActivity()).setup().get();
	}

	private static void save(ActivityCostDetail detail) {
		ShadowAlertDialog.reset();
		detail.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void click(ActivityCostDetail detail, int row) {
		ListView l = detail.findViewById(android.R.id.list);
		l.performItemClick(null, row, 0);
	}

	private static void edit(ActivityCostDetail detail, int row, String value) {
		click(detail, row);
		Intent i = shadowOf(detail).getNextStartedActivity();
		ActivityEdit e = Robolectric.buildActivity(ActivityEdit.class, i).setup().get();
		((EditText) e.findViewById(R.id.fragEditValue)).setText(value);
		e.findViewById(R.id.rightHeaderBtn).performClick();
		shadowOf(detail).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
	}

	private static String row(ActivityCostDetail detail, int row) {
		ListView l = detail.findViewById(android.R.id.list);
		return ((TextView) l.getAdapter().getView(row, null, l).findViewById(R.id.costItemValue)).getText().toString();
	}

	static String texts(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) sb.append(text(list.getAdapter().getView(i, null, list))).append("\n");
		return sb.toString();
	}

	static String text(View v) {
		if (v instanceof TextView) return ((TextView) v).getText() + " | ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
