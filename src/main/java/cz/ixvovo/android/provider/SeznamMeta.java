package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.model.Seznam;

import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seznama ciselniku
 */

public class SeznamMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/seznam");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.seznam";

    private final static String SEZNAM_ID = "id";
    public final static String SEZNAM_NAZEV = "nazev";

    private final static String SEZNAM_TYP_POLOZKY = "typPolozky";

    private static final String TAG = "SeznamMeta";

    /**
     * Typy seznamu polozek
     */
    public enum TypSeznamu {
        /**
         * Each constant's ordinal is the number stored in typPolozky, and values()[n] maps it
         * back. Reordering or inserting constants changes that mapping for rows already stored.
         */
        ridic, mena, palivo, servisniUkon, ucelTrasy
    }

    /**
     * Jednotlive sloupce seznamu.
     */
    private final static String[] sListData = new String[] {
            SEZNAM_ID,
            SEZNAM_NAZEV,
            SEZNAM_TYP_POLOZKY,
            _ID,
    };

    /**
     * Vrati objekt, ktery v cursoru drzi veskere polozky zadaneho typu vcetne ID, Hodnoty.
     *
     * @param pContext Kontext
     * @param pTypSeznamu Typ seznamu
     * @return Objekt
     */
    public static CursorLoader getListLoader(Context pContext, TypSeznamu pTypSeznamu){
        // The type goes in as its ordinal in text form, e.g. palivo gives "2".
        return new CursorLoader(pContext, CONTENT_URI, sListData, SEZNAM_TYP_POLOZKY+"=?",
                new String[]{String.valueOf(pTypSeznamu.ordinal())}, null);
    }

    /**
     * Ulozi do databaze zvoleny ucel.
     *
     * @param pResolver         ContentResolver
     * @param pRootElementJSON  Vysledek pozadavku
     * @return ID ulozeneho ucelu, nebo -1
     */
    public static int insertUcel(ContentResolver pResolver, JSONObject pRootElementJSON) {
        // Only Status 0 counts as success. A missing Status defaults to -1 and is treated as
        // failure.
        if (pRootElementJSON.optInt("Status",-1) == 0) {
            int ucelId = pRootElementJSON.optInt("UcelID", -1);

            // A missing UcelID defaults to -1, so nothing is stored and -1 is returned.
            if (ucelId != -1){

                ContentValues ucel = new ContentValues(1);
                // The ID is stored as text, like the IDs written by insertSeznamOf and the text
                // argument used in getSeznam.
                ucel.put(SeznamMeta.SEZNAM_ID, String.valueOf(ucelId));
                // The name is the purpose saved under "purpose_waiting_for_id". It must be read
                // here, before the next line clears it, so each pending name is used for one
                // insert only.
                ucel.put(SEZNAM_NAZEV,
                        SharedSettingsHelper.INSTANCE.getValueString("purpose_waiting_for_id"));
                SharedSettingsHelper.INSTANCE.saveValueString("purpose_waiting_for_id", null);
                ucel.put(SEZNAM_TYP_POLOZKY, TypSeznamu.ucelTrasy.ordinal());
                pResolver.insert(CONTENT_URI, ucel);

                return ucelId;
            }
        }

        return -1;
    }

    /**
     * Zpracuje data ze serveru na data do databaze polozek. A poradi je.
     *
     * @param pResolver         ContentResolver
     * @param pRootElementJSON  Vysledek pozadavku
     * @param pTypSeznamu       Typ seznamu
     * @return Uspesnost ulozeni
     */
    public static boolean insertSeznamOf(ContentResolver pResolver, JSONObject pRootElementJSON, TypSeznamu pTypSeznamu) {
        JSONArray zaznamy = null;
        try {
            zaznamy = pRootElementJSON.getJSONArray("Nazvy");
            if (zaznamy == null)
                return false;

            // vysledne hodnoty
            ContentValues[] hodnoty = new ContentValues[zaznamy.length()];
            // pocet zaznamu projizdene
            int pocetZaznamuPole = zaznamy.length();
            // Entries are collected into an array first so they can be sorted before anything is
            // written.
            Seznam[] seznamArray = new Seznam[zaznamy.length()];
            for (int i = 0; i < pocetZaznamuPole; i++) {
                JSONObject zaznam = zaznamy.getJSONObject(i);
                Seznam seznam = new Seznam();
                // getString throws when ID or Hodnota is missing. The whole batch is then dropped,
                // because nothing is written before the loop ends.
                seznam.ID = zaznam.getString("ID");
                seznam.Hodnota = zaznam.getString("Hodnota");
                seznam.typ = pTypSeznamu;
                seznamArray[i] = seznam;
            }
            // seradime
            Arrays.sort(seznamArray, new Comparator<Seznam>() {
                @Override
                public int compare(Seznam left, Seznam right) {
                    return left.Hodnota.compareToIgnoreCase(right.Hodnota);
                }
            });


            for (int i = 0; i < pocetZaznamuPole; i++) {
                ContentValues predpis = new ContentValues();
                predpis.put(SEZNAM_ID, seznamArray[i].ID);
                predpis.put(SEZNAM_NAZEV, seznamArray[i].Hodnota);
                predpis.put(SEZNAM_TYP_POLOZKY, seznamArray[i].typ.ordinal());
                hodnoty[i] = predpis;
            }

            // Rows already stored for this type stay in place; deleteAllType removes them.
            pResolver.bulkInsert(CONTENT_URI, hodnoty);
        } catch (JSONException e) {
            Log.e(TAG, "getPosledniTrasa: ", e);
            return false;
        }
        return true;
    }

    /**
     * Smaze vsechny polozky.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver) {
        pResolver.delete(SeznamMeta.CONTENT_URI, null, null);
    }

    /**
     * Smaze vsechny polozky konkretniho typu.
     *
     * @param pResolver     ContentResolver
     * @param pTypSeznamu   Typ seznamu
     */
    public static void deleteAllType(ContentResolver pResolver, TypSeznamu pTypSeznamu) {
        pResolver.delete(SeznamMeta.CONTENT_URI, SEZNAM_TYP_POLOZKY + "=" + pTypSeznamu.ordinal(), null);
    }

    /**
     * Vrati konkretni polozku seznamu.
     *
     * @param pResolver     ContentResolver
     * @param pTypSeznamu   Typ polozky seznamu
     * @param pId           ID polozky v seznamu
     * @return Polozka
     */
    public static Seznam getSeznam(ContentResolver pResolver, TypSeznamu pTypSeznamu, String pId) {
        Seznam seznam = null;
        // Both type and ID must match, because the same ID can occur under different list types.
        Cursor cursor = pResolver.query(CONTENT_URI, new String[]{SEZNAM_ID, SEZNAM_NAZEV, SEZNAM_TYP_POLOZKY},
                SEZNAM_TYP_POLOZKY+"=? AND "+SEZNAM_ID+"=?", new String[]{String.valueOf(pTypSeznamu.ordinal()), pId}, null);

        try {
            if (cursor.moveToFirst()) {
                seznam = new Seznam();
                seznam.ID = cursor.getString(0);
                seznam.Hodnota = cursor.getString(1);
                // A stored type outside the enum range makes values()[n] throw
                // ArrayIndexOutOfBoundsException.
                seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
            }
        }finally {
            cursor.close();
        }
        // Returns null when no row matches.
        return seznam;
    }

    /**
     * Vrati seznam vsech polozek daneho typu.
     *
     * @param pResolver     ContentResolver
     * @param pTypSeznamu   Typ seznamu
     * @return Pole polozek daneho typu
     */
    public static Seznam[] getSeznamOf(ContentResolver pResolver, TypSeznamu pTypSeznamu) {
        // Stays null when the type has no rows, so callers get null rather than an empty array.
        Seznam[] arrayVysledek = null;
        Cursor cursor = pResolver.query(CONTENT_URI, new String[]{SEZNAM_ID, SEZNAM_NAZEV, SEZNAM_TYP_POLOZKY},
                SEZNAM_TYP_POLOZKY+"="+pTypSeznamu.ordinal(), null, null);
        if (cursor.moveToFirst()) {
            arrayVysledek = new Seznam[cursor.getCount()];
            int i = 0;
            do {
                Seznam seznam = new Seznam();
                seznam.ID = cursor.getString(0);
                seznam.Hodnota = cursor.getString(1);
                seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
                arrayVysledek[i++] = seznam;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return arrayVysledek;
    }

    /**
     * Z aktualni pozice v danem cursoru vytvori polozku daneho typu.
     *
     * @param cursor    Cursor
     * @return Vraci polozku vytvorenou z cursoru
     */
    public static Seznam make(Cursor cursor){
        // Reads columns by position: 0 is id, 1 is nazev, 2 is the type ordinal. Cursors built
        // from sListData, as in getListLoader and fullTextSearch, have this order.
        Seznam seznam = new Seznam();
        seznam.ID = cursor.getString(0);
        seznam.Hodnota = cursor.getString(1);
        seznam.typ = TypSeznamu.values()[cursor.getInt(2)];
        return seznam;
    }

    /**
     * Vyhleda fulltextove v nazvech seznamu vcetne ID, Hodnoty.
     *
     * @param pContext Kontext
     * @param pFullText Hledany vyraz
     * @param pTypSeznamu Typ seznamu
     * @return Objekt
     */
    public static Loader<Cursor> fullTextSearch(Context pContext, String pFullText, TypSeznamu pTypSeznamu){
        // The term is wrapped in % so it matches anywhere in the name, e.g. "kolo" becomes
        // "%kolo%". A % or _ typed by the user also acts as a wildcard.
        return new CursorLoader(pContext, CONTENT_URI, sListData,
                SEZNAM_NAZEV + " LIKE ? AND " + SEZNAM_TYP_POLOZKY + "=?",
                new String[]{"%" + pFullText + "%", String.valueOf(pTypSeznamu.ordinal())}, null);
    }
}
