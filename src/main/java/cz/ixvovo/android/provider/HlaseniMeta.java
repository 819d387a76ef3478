/*
 * Maps report rows between the server's JSON and the provider table behind CONTENT_URI.
 * insertHlaseni turns the response array into one bulk insert. The two loader factories query the
 * list projection, filtered by report type and optionally by text, and makeHlaseni turns a row of
 * such a cursor back into a Hlaseni. getFirstDatum reads the date of the first stored row. All
 * queries sort by _ID, so rows come back in the order they were inserted.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.Hlaseni;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hlaseni z panelu hlaseni. Radky jsou v poradi od serveru (nejnovejsi prvni).
 */
public class HlaseniMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/hlaseni");

    private final static String HLASENI_NADPIS = "nadpis";
    private final static String HLASENI_NADPIS_URL = "nadpisUrl";
    private final static String HLASENI_DATUM = "datum";
    private final static String HLASENI_UZIVATEL = "uzivatel";
    private final static String HLASENI_POPIS = "popis";
    private final static String HLASENI_POLOHA = "poloha";
    private final static String HLASENI_POLOHA_X = "polohaX";
    private final static String HLASENI_POLOHA_Y = "polohaY";
    private final static String HLASENI_TYP = "typ";
    private final static String HLASENI_VOZIDLO_ID = "vozidloId";
    private final static String HLASENI_NAZEV_VOZIDLO = "nazevVozidlo";
    private final static String HLASENI_ZVUK = "zvuk";

    /**
     * Projection of the list loaders. makeHlaseni reads exactly these columns; the other stored
     * columns are never read back here.
     */
    private final static String[] sListData = new String[] {
            _ID,
            HLASENI_TYP,
            HLASENI_NADPIS,
            HLASENI_DATUM,
            HLASENI_POPIS
    };

    /**
     * Hlaseni zadanych typu.
     *
     * @param pContext Kontext
     * @param pTypy    Zapnute typy (filtry)
     * @return Objekt
     */
    public static CursorLoader getListLoader(Context pContext, byte[] pTypy){
        // Type arguments start at index 0 because the selection holds nothing but the type IN
        // list.
        return new CursorLoader(pContext, CONTENT_URI, sListData, typSelection(pTypy), typArgs(pTypy, 0), _ID);
    }

    /**
     * Hlaseni zadanych typu, jejichz nadpis nebo text obsahuje hledany vyraz.
     *
     * @param pContext  Kontext
     * @param pFullText Hledany vyraz
     * @param pTypy     Zapnute typy (filtry)
     * @return Objekt
     */
    public static CursorLoader fullTextSearch(Context pContext, String pFullText, byte[] pTypy){
        // Two leading slots stay free for the LIKE arguments, so the argument order matches the
        // placeholder order. For types {3,7} and the text "nehoda", the selection is (nadpis LIKE
        // ? OR popis LIKE ?) AND typ IN (?,?) with the arguments %nehoda%, %nehoda%, 3, 7.
        String[] args = typArgs(pTypy, 2);
        args[0] = "%" + pFullText + "%";
        args[1] = args[0];
        return new CursorLoader(pContext, CONTENT_URI, sListData,
                "(" + HLASENI_NADPIS + " LIKE ? OR " + HLASENI_POPIS + " LIKE ?) AND " + typSelection(pTypy), args, _ID);
    }

    private static String typSelection(byte[] pTypy){
        // One placeholder per type: {3,7} gives typ IN (?,?), and an empty array gives an empty IN
        // list.
        String[] otazniky = new String[pTypy.length];
        Arrays.fill(otazniky, "?");
        return HLASENI_TYP + " IN (" + TextUtils.join(",", otazniky) + ")";
    }

    private static String[] typArgs(byte[] pTypy, int pOffset){
        // The first pOffset entries stay null for the caller to fill.
        String[] args = new String[pOffset + pTypy.length];
        for (int i = 0; i < pTypy.length; i++){
            args[pOffset + i] = String.valueOf(pTypy[i]);
        }
        return args;
    }

    /**
     * Z aktualni pozice cursoru vytvori hlaseni.
     *
     * @param cursor Cursor z getListLoader nebo fullTextSearch
     * @return Hlaseni
     */
    public static Hlaseni makeHlaseni(Cursor cursor){
        Hlaseni hlaseni = new Hlaseni();
        // The stored int is narrowed to a byte, which holds the 1..11 type range.
        hlaseni.typ = (byte) cursor.getInt(cursor.getColumnIndex(HLASENI_TYP));
        hlaseni.nadpis = cursor.getString(cursor.getColumnIndex(HLASENI_NADPIS));
        hlaseni.datum = cursor.getString(cursor.getColumnIndex(HLASENI_DATUM));
        hlaseni.popis = cursor.getString(cursor.getColumnIndex(HLASENI_POPIS));
        return hlaseni;
    }

    /**
     * Ulozi seznam hlaseni z odpovedi hlaseninacist.
     *
     * @param pResolver         ContentResolver
     * @param pRootElementJSON  Vysledek pozadavku
     * @return Uspesnost ulozeni
     */
    public static boolean insertHlaseni(ContentResolver pResolver, JSONObject pRootElementJSON){
        try {
            // A missing Hlaseni array, or a missing Typ, Nadpis or Datum in any item, throws
            // JSONException before bulkInsert runs. Nothing from the response is then stored, and
            // the method returns false.
            JSONArray seznam = pRootElementJSON.getJSONArray("Hlaseni");
            ContentValues[] hodnoty = new ContentValues[seznam.length()];
            for (int i = 0; i < hodnoty.length; i++){
                JSONObject h = seznam.getJSONObject(i);
                ContentValues hlaseni = new ContentValues();
                hlaseni.put(HLASENI_TYP, h.getInt("Typ"));
                hlaseni.put(HLASENI_NADPIS, h.getString("Nadpis"));
                hlaseni.put(HLASENI_DATUM, h.getString("Datum"));
                // The remaining keys are optional: when a key is absent, optString gives an empty
                // string, optInt gives 0 and optBoolean gives false.
                hlaseni.put(HLASENI_POPIS, h.optString("Popis"));
                hlaseni.put(HLASENI_NADPIS_URL, h.optString("NadpisUrl"));
                hlaseni.put(HLASENI_UZIVATEL, h.optString("Uzivatel"));
                hlaseni.put(HLASENI_POLOHA, h.optBoolean("Poloha"));
                hlaseni.put(HLASENI_POLOHA_X, h.optString("PolohaX"));
                hlaseni.put(HLASENI_POLOHA_Y, h.optString("PolohaY"));
                hlaseni.put(HLASENI_VOZIDLO_ID, h.optInt("VozidloID"));
                hlaseni.put(HLASENI_NAZEV_VOZIDLO, h.optString("NazevVozidla"));
                hlaseni.put(HLASENI_ZVUK, h.optInt("Zvuk"));
                hodnoty[i] = hlaseni;
            }
            // True only when the provider reports at least one inserted row, so an empty array
            // also gives false.
            return pResolver.bulkInsert(CONTENT_URI, hodnoty) > 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Datum prvniho ulozeneho (nejnovejsiho) hlaseni.
     *
     * @param pResolver ContentResolver
     * @return Datum (yyyy-MM-dd HH:mm:ss.SSS), prazdny text pokud zadne hlaseni neni
     */
    public static String getFirstDatum(ContentResolver pResolver){
        // Sorting by _ID makes the first row the first one inserted.
        Cursor cursor = pResolver.query(CONTENT_URI, new String[]{HLASENI_DATUM}, null, null, _ID);
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            // Closed after the value has been read, including when reading it throws.
            cursor.close();
        }
    }

    /**
     * Smaze vsechna hlaseni.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        pResolver.delete(CONTENT_URI, null, null);
    }
}
