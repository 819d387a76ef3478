/*
 * Maps expense rows between a content provider table, server JSON and `Vydaj` model objects. Two
 * `CursorLoader` factories query the same `CONTENT_URI`. The list loader uses a short projection
 * and the detail loader a full one. Each projection pairs with a reader: `makeLiteVydaj` for list
 * rows and `makeDetailVydaj` for a single detail row. Each reader looks columns up by name, so a
 * cursor must carry every column its reader touches. `insertVydaje` turns a server response into
 * one bulk insert, and `deleteAll` empties the table, for example before a fresh import.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.Vydaj;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VydajeMeta implements BaseColumns {

	/**
	 * Every query, delete and bulk insert in this class targets this single URI under the
	 * provider's authority.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/vydaje");
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.kaktus.vydaje";

	/**
	 * These names are used both as projection entries and as `ContentValues` keys, so each must
	 * match a column of the provider's table.
	 */
	private static final String VYDAJE_ID = "id";
	public static final String VYDAJE_DATUM = "datum";
	private static final String VYDAJE_POPIS = "popis";
	private static final String VYDAJE_MISTO = "misto";
	private static final String VYDAJE_NAZEV = "nazev";
	private static final String VYDAJE_SOUKROMY = "soukromy";
	private static final String VYDAJE_MENA_ID = "menaId";
	private static final String VYDAJE_SAZBA_DPH = "sazbaDph";
	private static final String VYDAJE_CASTKA_ZAKLAD = "castkaZaklad";
	private static final String VYDAJE_CASTKA_DPH = "castkaDph";
	private static final String VYDAJE_CASTKA_CELKEM = "castkaCelkem";
	private static final String VYDAJE_POCET_LITRU = "pocetLitru";
	private static final String VYDAJE_CENA_LITR = "cenaLitr";
	private static final String VYDAJE_TYP_PALIVA_ID = "typPalivaId";
	private static final String VYDAJE_TYP_PALIVA_NAZEV = "typPalivaNazev";
	private static final String VYDAJE_ZAMEK = "zamek";
	private static final String VYDAJE_RIDIC = "ridic";
	private static final String VYDAJE_RIDIC_ID = "ridicId";
	private static final String VYDAJE_SERVISNI_UKON_ID = "servisniUkonId";
	private static final String VYDAJE_PHM = "phm";

	/**
	 * Loads all expenses newest first by local `_ID`, with only the `listVydaje` columns; rows
	 * from it are meant for `makeLiteVydaj`.
	 */
	public static CursorLoader getListLoader(Context context) {
		return new CursorLoader(context, CONTENT_URI, listVydaje, null, null, BaseColumns._ID + " DESC");
	}

	/**
	 * Selects one row by the local `_ID`, not by the server `id` column; the id is passed as a
	 * bound argument rather than concatenated.
	 */
	public static CursorLoader getDetailLoader(Context context, long id) {
		return new CursorLoader(context, CONTENT_URI, detailVydaje, BaseColumns._ID + "=?", new String[] { String.valueOf(id) }, null);
	}

	/**
	 * Must include every column `makeLiteVydaj` reads: `getColumnIndex` yields -1 for a column
	 * absent from the cursor, and reading index -1 fails.
	 */
	private static final String[] listVydaje = { VYDAJE_ID, VYDAJE_DATUM, VYDAJE_MISTO, VYDAJE_SOUKROMY, VYDAJE_NAZEV, VYDAJE_CASTKA_CELKEM,
			VYDAJE_PHM, VYDAJE_MENA_ID, _ID };
	/**
	 * Superset of `listVydaje` that adds VAT, fuel, lock, driver and service columns, covering
	 * every column `makeDetailVydaj` reads.
	 */
	private static final String[] detailVydaje = { VYDAJE_ID, VYDAJE_DATUM, VYDAJE_MISTO, VYDAJE_SOUKROMY, VYDAJE_POPIS, VYDAJE_NAZEV,
			VYDAJE_CASTKA_CELKEM, VYDAJE_PHM, VYDAJE_MENA_ID, _ID, VYDAJE_SAZBA_DPH, VYDAJE_CASTKA_ZAKLAD, VYDAJE_CASTKA_DPH, VYDAJE_POCET_LITRU,
			VYDAJE_CENA_LITR, VYDAJE_TYP_PALIVA_ID, VYDAJE_TYP_PALIVA_NAZEV, VYDAJE_ZAMEK, VYDAJE_RIDIC, VYDAJE_RIDIC_ID, VYDAJE_SERVISNI_UKON_ID };

	/**
	 * A null selection deletes every row in the table.
	 */
	public static void deleteAll(ContentResolver contentResolver) {
		contentResolver.delete(CONTENT_URI, null, null);
	}

	/**
	 * Reads the current cursor row only; the caller must have positioned the cursor. Flags stored
	 * as integers become true for any value above zero.
	 */
	public static Vydaj makeLiteVydaj(Cursor cursor) {
		Vydaj vydaj = new Vydaj();
		vydaj.ID = cursor.getInt(cursor.getColumnIndex(VYDAJE_ID));
		vydaj.Datum = cursor.getString(cursor.getColumnIndex(VYDAJE_DATUM));
		vydaj.Misto = cursor.getString(cursor.getColumnIndex(VYDAJE_MISTO));
		vydaj.Soukromy = cursor.getInt(cursor.getColumnIndex(VYDAJE_SOUKROMY)) > 0;
		vydaj.Nazev = cursor.getString(cursor.getColumnIndex(VYDAJE_NAZEV));
		vydaj.CastkaCelkem = cursor.getDouble(cursor.getColumnIndex(VYDAJE_CASTKA_CELKEM));
		vydaj.Phm = cursor.getInt(cursor.getColumnIndex(VYDAJE_PHM)) > 0;
		vydaj.MenaID = cursor.getString(cursor.getColumnIndex(VYDAJE_MENA_ID));
		return vydaj;
	}

	/**
	 * Needs a cursor built with the `detailVydaj` projection, because it reads columns the list
	 * projection lacks.
	 */
	public static Vydaj makeDetailVydaj(Cursor cursor) {
		Vydaj vydaj = new Vydaj();
		vydaj.ID = cursor.getInt(cursor.getColumnIndex(VYDAJE_ID));
		vydaj.Datum = cursor.getString(cursor.getColumnIndex(VYDAJE_DATUM));
		// Seeds `tempDate` with the stored date, so it starts equal to `Datum`.
		vydaj.tempDate = vydaj.Datum;
		vydaj.Popis = cursor.getString(cursor.getColumnIndex(VYDAJE_POPIS));
		vydaj.Misto = cursor.getString(cursor.getColumnIndex(VYDAJE_MISTO));
		vydaj.Soukromy = cursor.getInt(cursor.getColumnIndex(VYDAJE_SOUKROMY)) > 0;
		vydaj.Nazev = cursor.getString(cursor.getColumnIndex(VYDAJE_NAZEV));
		vydaj.CastkaCelkem = cursor.getDouble(cursor.getColumnIndex(VYDAJE_CASTKA_CELKEM));
		vydaj.Phm = cursor.getInt(cursor.getColumnIndex(VYDAJE_PHM)) > 0;
		vydaj.MenaID = cursor.getString(cursor.getColumnIndex(VYDAJE_MENA_ID));
		vydaj.SazbaDPH = cursor.getDouble(cursor.getColumnIndex(VYDAJE_SAZBA_DPH));
		vydaj.CastkaZaklad = cursor.getDouble(cursor.getColumnIndex(VYDAJE_CASTKA_ZAKLAD));
		vydaj.CastkaDPH = cursor.getDouble(cursor.getColumnIndex(VYDAJE_CASTKA_DPH));
		vydaj.PocetLitru = cursor.getDouble(cursor.getColumnIndex(VYDAJE_POCET_LITRU));
		vydaj.CenaLitr = cursor.getDouble(cursor.getColumnIndex(VYDAJE_CENA_LITR));
		vydaj.TypPalivaID = cursor.getInt(cursor.getColumnIndex(VYDAJE_TYP_PALIVA_ID));
		vydaj.TypPalivaNazev = cursor.getString(cursor.getColumnIndex(VYDAJE_TYP_PALIVA_NAZEV));
		vydaj.Zamek = cursor.getInt(cursor.getColumnIndex(VYDAJE_ZAMEK)) > 0;
		vydaj.Ridic = cursor.getString(cursor.getColumnIndex(VYDAJE_RIDIC));
		// The driver id column must hold a UUID in canonical text form; otherwise
		// `UUID.fromString` throws.
		vydaj.RidiciID = UUID.fromString(cursor.getString(cursor.getColumnIndex(VYDAJE_RIDIC_ID)));
		vydaj.ServisniUkonID = cursor.getString(cursor.getColumnIndex(VYDAJE_SERVISNI_UKON_ID));
		return vydaj;
	}

	/**
	 * Returns true only when the provider reports at least one inserted row. An empty `Vydaje`
	 * array gives a zero-length bulk insert and false. A missing key or a wrongly typed value in
	 * any element throws `JSONException`, which returns false before anything is inserted.
	 */
	public static boolean insertVydaje(ContentResolver contentResolver, JSONObject response) {
		int number = 0;
		try {
			JSONArray vydaje = response.getJSONArray("Vydaje");
			if (vydaje == null) {
				return false;
			}
			ContentValues[] values = new ContentValues[vydaje.length()];
			for (int i = 0, l = vydaje.length(); i < l; i++) {
				JSONObject vydaj = vydaje.getJSONObject(i);

				ContentValues cv = new ContentValues();
				cv.put(VYDAJE_ID, vydaj.getInt("ID"));
				cv.put(VYDAJE_DATUM, vydaj.getString("Datum"));
				// Boolean flags go in as `ContentValues` booleans, and the readers above take them
				// back as integers compared with zero.
				cv.put(VYDAJE_SOUKROMY, vydaj.getBoolean("Soukromy"));
				cv.put(VYDAJE_NAZEV, vydaj.getString("Nazev"));
				cv.put(VYDAJE_POPIS, vydaj.getString("Popis"));
				cv.put(VYDAJE_MISTO, vydaj.getString("Misto"));
				cv.put(VYDAJE_MENA_ID, vydaj.getString("MenaID"));
				cv.put(VYDAJE_SAZBA_DPH, vydaj.getDouble("SazbaDPH"));
				cv.put(VYDAJE_CASTKA_ZAKLAD, vydaj.getDouble("CastkaZaklad"));
				cv.put(VYDAJE_CASTKA_DPH, vydaj.getDouble("CastkaDPH"));
				cv.put(VYDAJE_CASTKA_CELKEM, vydaj.getDouble("CastkaCelkem"));
				cv.put(VYDAJE_POCET_LITRU, vydaj.getDouble("PocetLitru"));
				cv.put(VYDAJE_CENA_LITR, vydaj.getDouble("CenaLitr"));
				cv.put(VYDAJE_TYP_PALIVA_ID, vydaj.getInt("TypPalivaID"));
				cv.put(VYDAJE_TYP_PALIVA_NAZEV, vydaj.getString("TypPalivaNazev"));
				cv.put(VYDAJE_ZAMEK, vydaj.getBoolean("Zamek"));
				cv.put(VYDAJE_RIDIC, vydaj.getString("Ridic"));
				cv.put(VYDAJE_RIDIC_ID, vydaj.getString("RidicID"));
				cv.put(VYDAJE_SERVISNI_UKON_ID, vydaj.getString("ServisniUkonID"));
				cv.put(VYDAJE_PHM, vydaj.getBoolean("Phm"));

				values[i] = cv;
			}

			// All rows are built first and written in one call, so a JSON error in any element
			// leaves the table untouched.
			number = contentResolver.bulkInsert(CONTENT_URI, values);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		return number > 0;
	}
}
