package cz.ixvovo.android;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import cz.ixvovo.android.provider.OblibeneUsekyMeta;

public class TrafficTest extends AppTest {

	@Test
	public void favouriteRoadIsFoundAndAdded() {
		AlertsTest.login();
		FragTrafficFavouriteAdd add = Robolectric.buildActivity(FragTrafficFavouriteAdd.class).setup().get();
		ListView list = add.findViewById(R.id.oblibeneList);
		EditText search = list.findViewById(R.id.searchInput);
		search.setText("plzen");
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("D5 Praha - Plzeň", ((TextView) row.findViewById(R.id.usekItemName)).getText().toString());
		list.performItemClick(row, 1, 0);
		try (Cursor c = add.getContentResolver().query(OblibeneUsekyMeta.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(c.getColumnIndexOrThrow("komunikaceId")));
		}
	}
}
