package cz.ixvovo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.model.Trasa;
import cz.ixvovo.android.model.Vozidlo;
import cz.ixvovo.android.model.Vydaj;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;

/** What SaveTask parses from the server's answers is stored by DatabaseProvider and read back by the Meta classes. */
public class ProviderTest extends AppTest {

	private Object saved;

	private JSONObject fetchAndSave(KJPDARequestType request, JSONObject body, SaveTask.SaveTaskType type) throws Exception {
		JSONObject response = call(request, body).response;
		saved = null;
		new SaveTask(KJPda.getResolver(), (result, t) -> saved = result, type).execute(response);
		waitFor(() -> saved != null);
		assertEquals(Boolean.TRUE, saved);
		return response;
	}

	@Test
	public void vehiclesTripsAndExpensesAreStoredAndReadBack() throws Exception {
		call(KJPDARequestType.login, new JSONObject().put("jmeno", "demo").put("heslo", "Demo2024").put("verze_aplikace", 4).put("typ_aplikace", 0));
		ContentResolver resolver = KJPda.getResolver();

		JSONArray vozidla = fetchAndSave(KJPDARequestType.seznamVozidel, new JSONObject(), SaveTask.SaveTaskType.vozidla).getJSONArray("Vozidla");
		try (Cursor cursor = resolver.query(VozidloMeta.CONTENT_URI, null, VozidloMeta.VOZIDLO_ID + "=?", new String[]{"101"}, null)) {
			assertTrue(cursor.moveToFirst());
			Vozidlo vozidlo = VozidloMeta.makeVehicle(cursor);
			assertEquals(vozidla.getJSONObject(0).getString("Nazev"), vozidlo.Nazev);
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
		JSONObject range = new JSONObject().put("vozidlo_id", 101)
				.put("datum_od", format.format(new Date(System.currentTimeMillis() - 30L * 24 * 3600 * 1000)))
				.put("datum_do", format.format(new Date()));
		JSONArray trasy = fetchAndSave(KJPDARequestType.trasy, range, SaveTask.SaveTaskType.trasy).getJSONArray("Trasy");
		try (Cursor cursor = resolver.query(TrasyMeta.CONTENT_URI, null, null, null, null)) {
			assertEquals(trasy.length(), cursor.getCount());
			cursor.moveToFirst();
			Trasa trasa = TrasyMeta.makeTrasa(cursor);
			JSONObject sent = trasy.getJSONObject(0);
			assertEquals(sent.getInt("ID"), trasa.ID);
			assertEquals(sent.getString("MistoVyjezdu"), trasa.MistoVyjezdu);
			assertEquals(sent.getBoolean("Ukoncena"), trasa.Ukoncena);
		}

		JSONArray vydaje = fetchAndSave(KJPDARequestType.vydaje, range, SaveTask.SaveTaskType.vydaje).getJSONArray("Vydaje");
		try (Cursor cursor = resolver.query(VydajeMeta.CONTENT_URI, null, null, null, null)) {
			assertEquals(vydaje.length(), cursor.getCount());
			cursor.moveToFirst();
			Vydaj vydaj = VydajeMeta.makeDetailVydaj(cursor);
			JSONObject sent = vydaje.getJSONObject(0);
			assertEquals(sent.getInt("ID"), vydaj.ID);
			assertEquals(sent.getDouble("CastkaCelkem"), vydaj.CastkaCelkem, 0.001);
		}
	}
}
