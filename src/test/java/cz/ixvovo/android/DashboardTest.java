package cz.ixvovo.android;

import static cz.ixvovo.android.LoginTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ZobrazeniMapy;

public class DashboardTest extends AppTest {

	static String sid(ActivityTabHost main) {
		return "{\"session_id\":\"" + Utils.getSessionId(main) + "\",\"vozidlo_id\":";
	}

	/** Opens the picker from the header and taps the vehicle of the given name; its result goes back. */
	static void pick(ActivityTabHost main, String name) {
		main.findViewById(R.id.headerTouchArea).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ActivityCarSelect select = Robolectric.buildActivity(ActivityCarSelect.class, req.intent).setup().get();
		ListView list = select.findViewById(R.id.dialogCarList);
		waitFor(() -> list.getCount() > 3);
		int row = -1;
		for (int i = 0; i < list.getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) row = i;
		list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
		waitFor(select::isFinishing);
		shadowOf(main).receiveResult(req.intent, shadowOf(select).getResultCode(), null);
		waitFor(() -> text(main, R.id.carselectUnitName).contains(name) && !main.dashboardLoading);
	}

	@Test
	public void mainScreenTabsAndHeader() {
		ActivityTabHost main = login("demo", "Demo2024");
		waitFor(() -> text(main, R.id.carselectUnitName).contains("Octavia Combi"));
		assertTrue(text(main, R.id.carselectUnitSPZ).contains("1AB 2345"));
		assertNotNull(main.vozidlo.posledniPozice);
		for (int tab : new int[]{2, 3, 1, 0}) {
			main.tabhost.getTabWidget().getChildTabViewAt(tab).performClick();
			waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(String.valueOf(tab)) != null);
			assertEquals(tab, main.tabhost.getCurrentTab());
		}
	}

	@Test
	public void editOdometerAndTank() throws Exception {
		ActivityTabHost main = login("demo", "Demo2024");
		main.findViewById(R.id.tile_mileage).performClick();
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		ActivityEdit edit = Robolectric.buildActivity(ActivityEdit.class, req.intent).setup().get();
		type(edit, R.id.fragEditDecimalNumber, "-5");
		edit.findViewById(R.id.rightHeaderBtn).performClick();
		assertTrue(dialogText().contains(edit.getString(R.string.error_number_format)));
		type(edit, R.id.fragEditDecimalNumber, "50000.5");
		edit.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(edit::isFinishing);
		shadowOf(main).receiveResult(req.intent, shadowOf(edit).getResultCode(), null);
		waitFor(() -> text(main, R.id.tile_mileage).contains("50000.5"));
		assertEquals(50000.5, stub("stavtachometru", sid(main) + "101}").getDouble("Stav"), 0.01);

		pick(main, "Transit");
		main.findViewById(R.id.tile_fuel).performClick();
		req = shadowOf(main).getNextStartedActivityForResult();
		ActivityEdit fuel = Robolectric.buildActivity(ActivityEdit.class, req.intent).setup().get();
		waitFor(() -> !DialogHelper.INSTANCE.isProgressDialogShowing() && fuel.findViewById(R.id.layout_nadrz_sekundarni).getVisibility() == View.VISIBLE);
		type(fuel, R.id.fragEditDecimalNumber, "40");
		type(fuel, R.id.fragEditDecimalNumberSecondary, "7.5");
		fuel.findViewById(R.id.rightHeaderBtn).performClick();
		waitFor(fuel::isFinishing);
		shadowOf(main).receiveResult(req.intent, shadowOf(fuel).getResultCode(), null);
		waitFor(() -> text(main, R.id.tile_fuel).contains("40") && text(main, R.id.tile_fuel).contains("7.5"));
		assertEquals(7.5, stub("stavnadrzev2", sid(main) + "102}").getJSONObject("NadrzSekundarni").getDouble("Stav"), 0.01);
	}

}
