/*
 * Stores and reads the GPS points of the last loaded route through the app's content provider at
 * CONTENT_URI. getAll builds a loader over the point columns, and make turns the row the cursor is
 * on into a GPSPoloha. insertPolohy writes a whole list in one bulkInsert, and deleteAll empties
 * the table. insertPolohy only adds rows, so replacing the stored route means calling deleteAll
 * before it.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.GPSPoloha;

import java.util.List;

/**
 * Polohove body posledni nactene trasy.
 */
public class PolohyMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/polohy");

    private final static String POLOHY_DATUM = "datum";
    private final static String POLOHY_SIRKA = "sirka";
    private final static String POLOHY_DELKA = "delka";
    private final static String POLOHY_RYCHLOST = "rychlost";

    /**
     * Projection for getAll; make looks up four of these columns by name, so any cursor passed to
     * make must carry them.
     */
    private final static String[] sListData = new String[] {
            _ID,
            POLOHY_DATUM,
            POLOHY_SIRKA,
            POLOHY_DELKA,
            POLOHY_RYCHLOST
    };

    /**
     * Vsechny body v poradi ulozeni (chronologicky).
     *
     * @param pContext Kontext
     * @return Objekt
     */
    public static CursorLoader getAll(Context pContext){
        // No selection, so every stored point is returned, sorted by _ID.
        return new CursorLoader(pContext, CONTENT_URI, sListData, null, null, _ID);
    }

    /**
     * Z aktualni pozice cursoru vytvori bod.
     *
     * @param cursor Cursor z getAll
     * @return Bod
     */
    public static GPSPoloha make(Cursor cursor){
        // Reads only the row the cursor is positioned on; the caller moves the cursor first, and
        // each call builds a new object.
        GPSPoloha poloha = new GPSPoloha();
        poloha.Cas = cursor.getString(cursor.getColumnIndex(POLOHY_DATUM));
        poloha.WGSSirka = cursor.getDouble(cursor.getColumnIndex(POLOHY_SIRKA));
        poloha.WGSDelka = cursor.getDouble(cursor.getColumnIndex(POLOHY_DELKA));
        poloha.Rychlost = cursor.getInt(cursor.getColumnIndex(POLOHY_RYCHLOST));
        return poloha;
    }

    /**
     * Ulozi body za ty, ktere uz v tabulce jsou.
     *
     * @param pResolver ContentResolver
     * @param pPolohy   Body
     */
    public static void insertPolohy(ContentResolver pResolver, List<GPSPoloha> pPolohy){
        // One ContentValues per point, index i matching list index i; an empty list gives an empty
        // array for bulkInsert.
        ContentValues[] hodnoty = new ContentValues[pPolohy.size()];
        for (int i = 0; i < hodnoty.length; i++){
            GPSPoloha poloha = pPolohy.get(i);
            hodnoty[i] = new ContentValues();
            hodnoty[i].put(POLOHY_DATUM, poloha.Cas);
            hodnoty[i].put(POLOHY_SIRKA, poloha.WGSSirka);
            hodnoty[i].put(POLOHY_DELKA, poloha.WGSDelka);
            hodnoty[i].put(POLOHY_RYCHLOST, poloha.Rychlost);
        }
        // bulkInsert hands all rows to the provider in a single call instead of one insert per
        // point.
        pResolver.bulkInsert(CONTENT_URI, hodnoty);
    }

    /**
     * Smaze vsechny body.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        // A null selection with no arguments deletes every row.
        pResolver.delete(CONTENT_URI, null, null);
    }
}
