/*
 * Stores, reads and deletes trip rows through the content provider at CONTENT_URI, using the
 * column-name constants below as both database columns and projection entries. insertTrasy turns
 * the server's "Trasy" JSON array into one bulk insert. Two projections serve two screens:
 * listTrasy feeds getListLoader and pairs with makeLiteTrasa, while detailTrasy feeds
 * getTrasaLoader and pairs with makeTrasa. The make methods read columns by name, so a cursor must
 * carry the columns its method expects.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.Trasa;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Seznama tras, operace nad seznamem.
 */
public class TrasyMeta implements BaseColumns {

    /**
     * Every loader, delete and insert in this class targets this one URI, so all of them act on
     * the same trips table.
     */
    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/trasy");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.trasy";

    public final static String TRASY_ID = "id";
    private final static String TRASY_DELKA_FIREMNI = "delkaFiremni";
    private final static String TRASY_DELKA_SOUKROMA = "delkaSoukroma";
    private final static String TRASY_MISTO_PRIJEZDU = "mistoPrijezdu";
    private final static String TRASY_MISTO_VYJEZDU = "mistoVyjezdu";
    public final static String TRASY_PRIJEZD = "prijezd";

    public final static String TRASY_VYJEZD = "vyjezd";
    private final static String TRASY_SOUKROMA = "soukroma";
    private final static String TRASY_ZAKAZKY = "zakazky";
    private final static String TRASY_UCEL = "ucel";
    private final static String TRASY_RIDIC = "ridic";
    private final static String TRASY_RIDIC_ID = "ridicId";
    private final static String TRASY_POZNAMKA = "poznamka";
    private final static String TRASY_UKONCENA = "ukoncena";
    private final static String TRASY_MAX_RYCHLOST = "maxRychlost";
    private final static String TRASY_IDENTIFIKACE_RIDICE = "identifikaceRidice";

    /**
     * Short projection for the trip list; it omits the order, purpose, driver, note, speed and
     * identification columns, which is why makeLiteTrasa reads only the shared fields.
     */
    private final static String[] listTrasy = new String[]{
            TRASY_ID,
            TRASY_DELKA_FIREMNI,
            TRASY_DELKA_SOUKROMA,
            TRASY_MISTO_PRIJEZDU,
            TRASY_MISTO_VYJEZDU,
            TRASY_VYJEZD,
            TRASY_PRIJEZD,
            TRASY_SOUKROMA,
            _ID,
            TRASY_UKONCENA
    };

    /**
     * Full projection holding every column that makeTrasa reads, so a cursor from getTrasaLoader
     * can be passed to it directly.
     */
    private final static String[] detailTrasy = new String[]{
            _ID,
            TRASY_DELKA_FIREMNI,
            TRASY_DELKA_SOUKROMA,
            TRASY_MISTO_PRIJEZDU,
            TRASY_MISTO_VYJEZDU,
            TRASY_VYJEZD,
            TRASY_PRIJEZD,
            TRASY_SOUKROMA,
            TRASY_ZAKAZKY,
            TRASY_UCEL,
            TRASY_RIDIC,
            TRASY_RIDIC_ID,
            TRASY_POZNAMKA,
            TRASY_ID,
            TRASY_UKONCENA,
            TRASY_MAX_RYCHLOST,
            TRASY_IDENTIFIKACE_RIDICE
    };

    /**
     * Vrati objekt, ktery v cursoru drzi veskere trasy.
     *
     * @param pContext Kontext
     * @return Objekt
     */
    public static CursorLoader getListLoader(Context pContext){
        // No selection and no sort order, so all trips come back in whatever order the provider
        // returns.
        return new CursorLoader(pContext, CONTENT_URI, listTrasy, null, null, null);
    }

    /**
     * Vrati objekt, ktery v cursoru drzi vsechny informace o zadane trase.
     *
     * @param pID ID trasy
     * @param pContext Kontext
     * @return Objekt
     */
    public static CursorLoader getTrasaLoader(int pID, Context pContext){
        // Filters on the server id column "id", not on _ID; for example pID 42 becomes the
        // selection argument "42".
        return new CursorLoader(pContext, CONTENT_URI, detailTrasy, "id=?", new String[]{String.valueOf(pID)}, null);
    }

    /**
     * Requires a cursor positioned on a row that has every detailTrasy column, because
     * getColumnIndex returns -1 for an absent column and the typed getters are then called with
     * that index.
     */
    public static Trasa makeTrasa(Cursor cursor){
        Trasa trasa = new Trasa();

        trasa.ID = cursor.getInt(cursor.getColumnIndex(TRASY_ID));
        trasa.DelkaFiremni = cursor.getDouble(cursor.getColumnIndex(TRASY_DELKA_FIREMNI));
        trasa.DelkaSoukroma = cursor.getDouble(cursor.getColumnIndex(TRASY_DELKA_SOUKROMA));
        trasa.MistoPrijezdu = cursor.getString(cursor.getColumnIndex(TRASY_MISTO_PRIJEZDU));
        trasa.MistoVyjezdu = cursor.getString(cursor.getColumnIndex(TRASY_MISTO_VYJEZDU));
        trasa.Vyjezd = cursor.getString(cursor.getColumnIndex(TRASY_VYJEZD));
        trasa.Prijezd = cursor.getString(cursor.getColumnIndex(TRASY_PRIJEZD));
        // Booleans are written as ContentValues booleans in insertTrasy and read back here as
        // integers, with any value above zero meaning true.
        trasa.Soukroma = cursor.getInt(cursor.getColumnIndex(TRASY_SOUKROMA)) > 0;
        trasa.Zakazky = cursor.getString(cursor.getColumnIndex(TRASY_ZAKAZKY));
        trasa.Ucel = cursor.getString(cursor.getColumnIndex(TRASY_UCEL));
        trasa.Ridic = cursor.getString(cursor.getColumnIndex(TRASY_RIDIC));
        trasa.RidicID = cursor.getString(cursor.getColumnIndex(TRASY_RIDIC_ID));
        trasa.Poznamka = cursor.getString(cursor.getColumnIndex(TRASY_POZNAMKA));
        trasa.Ukoncena = cursor.getInt(cursor.getColumnIndex(TRASY_UKONCENA)) > 0;
        trasa.MaxRychlost = cursor.getInt(cursor.getColumnIndex(TRASY_MAX_RYCHLOST));
        // The stored integer code from the server's IdentifikaceRidice field is handed to the
        // enum's own lookup.
        trasa.IdentifikaceRidice = Trasa.IdentifikaceRidiceEnum.get(cursor.getInt(cursor.getColumnIndex(TRASY_IDENTIFIKACE_RIDICE)));

        return trasa;
    }

    /**
     * Reads only the listTrasy columns, so it works on cursors from getListLoader as well as on
     * full detail cursors.
     */
    public static Trasa makeLiteTrasa(Cursor cursor){
        Trasa trasa = new Trasa();

        trasa.ID = cursor.getInt(cursor.getColumnIndex(TRASY_ID));
        trasa.DelkaFiremni = cursor.getDouble(cursor.getColumnIndex(TRASY_DELKA_FIREMNI));
        trasa.DelkaSoukroma = cursor.getDouble(cursor.getColumnIndex(TRASY_DELKA_SOUKROMA));
        trasa.MistoPrijezdu = cursor.getString(cursor.getColumnIndex(TRASY_MISTO_PRIJEZDU));
        trasa.MistoVyjezdu = cursor.getString(cursor.getColumnIndex(TRASY_MISTO_VYJEZDU));
        trasa.Vyjezd = cursor.getString(cursor.getColumnIndex(TRASY_VYJEZD));
        trasa.Prijezd = cursor.getString(cursor.getColumnIndex(TRASY_PRIJEZD));
        trasa.Soukroma = cursor.getInt(cursor.getColumnIndex(TRASY_SOUKROMA)) > 0;
        trasa.Ukoncena = cursor.getInt(cursor.getColumnIndex(TRASY_UKONCENA)) > 0;

        // Poznamka is not in listTrasy, so on a list cursor the index is -1 and the field keeps
        // its default value.
        if (cursor.getColumnIndex(TRASY_POZNAMKA)>=0){
            trasa.Poznamka = cursor.getString(cursor.getColumnIndex(TRASY_POZNAMKA));
        }

        return trasa;
    }

    /**
     * Smaze vsechny trasy.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        // A null selection removes every trip row.
        pResolver.delete(TrasyMeta.CONTENT_URI, null, null);
    }

    /**
     * Ulozi seznam tras z polde do databaze
     *
     * @param pResolver ContentResolver
     * @param pRootElementJSON  Json s trasami
     * @return Uspesnost zpracovani a ulozeni
     */
    public static boolean insertTrasy(ContentResolver pResolver, JSONObject pRootElementJSON){
        // Any missing or wrongly typed key in any trip throws JSONException, and because the bulk
        // insert comes only after the loop, a single bad trip means nothing is stored.
        try {
            JSONArray tripsList = pRootElementJSON.getJSONArray("Trasy");
            if (tripsList == null)
                return false;

            // vysledne hodnoty
            ContentValues[] hodnoty = new ContentValues[tripsList.length()];
            // pocet zaznamu projizdene
            int pocetZaznamuPole = tripsList.length();

            // Rows keep the order of the JSON array.
            for (int i = 0; i < pocetZaznamuPole; i++){
                JSONObject nactenaTrasa = tripsList.getJSONObject(i);

                ContentValues db_trasa = new ContentValues();
                // The server's trip ID goes into the "id" column, which getTrasaLoader filters on.
                db_trasa.put(TrasyMeta.TRASY_ID, nactenaTrasa.getInt("ID"));
                db_trasa.put(TrasyMeta.TRASY_VYJEZD, nactenaTrasa.getString("Vyjezd"));
                db_trasa.put(TrasyMeta.TRASY_PRIJEZD, nactenaTrasa.getString("Prijezd"));
                db_trasa.put(TrasyMeta.TRASY_MISTO_PRIJEZDU, nactenaTrasa.getString("MistoPrijezdu"));
                db_trasa.put(TrasyMeta.TRASY_MISTO_VYJEZDU, nactenaTrasa.getString("MistoVyjezdu"));
                db_trasa.put(TrasyMeta.TRASY_RIDIC, nactenaTrasa.getString("Ridic"));
                db_trasa.put(TrasyMeta.TRASY_RIDIC_ID, nactenaTrasa.getString("RidicID"));
                db_trasa.put(TrasyMeta.TRASY_DELKA_SOUKROMA, nactenaTrasa.getDouble("DelkaSoukroma"));
                db_trasa.put(TrasyMeta.TRASY_DELKA_FIREMNI, nactenaTrasa.getDouble("DelkaFiremni"));
                db_trasa.put(TrasyMeta.TRASY_SOUKROMA, nactenaTrasa.getBoolean("Soukroma"));
                // json metoda neda hodnotu, pokud je neplatna
                db_trasa.put(TrasyMeta.TRASY_ZAKAZKY, nactenaTrasa.isNull("Zakazky")? "" : nactenaTrasa.getString("Zakazky"));
                // Unlike Zakazky, the Ucel and Poznamka fields must be present; if either one is
                // missing, getString throws and the whole batch is dropped.
                db_trasa.put(TrasyMeta.TRASY_UCEL, nactenaTrasa.getString("Ucel"));
                db_trasa.put(TrasyMeta.TRASY_POZNAMKA, nactenaTrasa.getString("Poznamka"));
                db_trasa.put(TrasyMeta.TRASY_UKONCENA, nactenaTrasa.getBoolean("Ukoncena"));
                db_trasa.put(TrasyMeta.TRASY_MAX_RYCHLOST, nactenaTrasa.getInt("MaxRychlost"));
                db_trasa.put(TrasyMeta.TRASY_IDENTIFIKACE_RIDICE, nactenaTrasa.getInt("IdentifikaceRidice"));
                hodnoty[i] = db_trasa;
            }

            // All rows go to the provider in one bulkInsert call, which returns how many rows were
            // inserted.
            int mnozstvi = pResolver.bulkInsert(TrasyMeta.CONTENT_URI, hodnoty);

            // An empty "Trasy" array inserts nothing, so the method reports false even though
            // parsing succeeded.
            return mnozstvi > 0;

        } catch (JSONException e) {
            // A parse failure is only printed, and the method then falls through to return false.
            e.printStackTrace();
        }
        return false;
    }
}
