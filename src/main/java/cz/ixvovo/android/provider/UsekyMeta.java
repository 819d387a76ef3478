package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyData;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyUsek;

import org.json.JSONArray;

/**
 * Database pro useky.
 */

public class UsekyMeta {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/useky");
    public final static Uri CONTENT_URI_GPS = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/usekygps");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.useky";
    public static final String CONTENT_TYPE_GPS = "vnd.android.cursor.dir/vnd.kaktus.usekygps";

    public final static String SERVER_ID = "serverId";
    private final static String KOMUNIKACE_ID = "komunikaceId";
    public final static String PROPUSTNOST_PRI = "propustnostPri";
    public final static String PROPUSTNOST_PROTI = "propustnostProti";

    /**
     * Ulozi komunikace do databaze
     *
     * @param pResolver ContentResolver
     * @param pKomunikaceID Identifikator komunikace
     * @param pUseky Pole useku
     */
    public static void bulkiInsert(ContentResolver pResolver, int pKomunikaceID, SituaceOkoliUsekyUsek[] pUseky){
        // One row per section, all tagged with the same pKomunikaceID.
        ContentValues hodnoty[] = new ContentValues[pUseky.length];

        for (int u=0; u < pUseky.length; u++){
            hodnoty[u] = new ContentValues();
            hodnoty[u].put(PROPUSTNOST_PROTI, pUseky[u].PropustnostProti);
            hodnoty[u].put(PROPUSTNOST_PRI, pUseky[u].PropustnostPri);
            hodnoty[u].put(SERVER_ID, pUseky[u].UsekID);
            hodnoty[u].put(KOMUNIKACE_ID, pKomunikaceID);
        }

        pResolver.bulkInsert(UsekyMeta.CONTENT_URI, hodnoty);
    }

    /**
     * Smaze vsechny useky.
     *
     * @param pResolver Interface pro zapis
     */
    public static void deleteAll(ContentResolver pResolver) {
        pResolver.delete(CONTENT_URI, null, null);
    }

    /**
     * Vsechny useky a jejich body.
     *
     * @param pContext Kontext
     * @return Useky
     */
    public static CursorLoader getUsekyGPS(Context pContext){
        // Sorted by serverId, so all rows of one section come together.
        return new CursorLoader(pContext,
                CONTENT_URI_GPS, null, null, null, SERVER_ID);
    }

    /**
     * Vsechny useky jedne komunikace a jejich body.
     *
     * @param pContext      Kontext
     * @param pKomunikaceId Identifikator komunikace
     * @return Useky jedne komunkace
     */
    public static CursorLoader getUsekyGPS(Context pContext, int pKomunikaceId){
        // Same as the overload above, limited to one road.
        return new CursorLoader(pContext,
                CONTENT_URI_GPS, null, KOMUNIKACE_ID + "=?",
                new String[]{String.valueOf(pKomunikaceId)}, SERVER_ID);
    }

    /**
     * Najde v databazi useky, ktere nemaji definovane GPS pozice.
     *
     * @param pResolver Interface pro zapis
     * @return Pole identifikatoru useku
     */
    public static JSONArray getUsekyBezGPS(ContentResolver pResolver) {
        JSONArray result = new JSONArray();
        // Issues one hasPosition query per stored section. An empty table gives an empty array.
        Cursor cursor = pResolver.query(CONTENT_URI, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                int serverID = cursor.getInt(cursor.getColumnIndex(SERVER_ID));
                if (!UsekyBodyMeta.hasPosition(pResolver, serverID)) {
                    result.put(serverID);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    /**
     * Aktualizuje informace o usecich.
     *
     * @param pResolver         Interface pro zapis
     * @param pSituaceOkoliData Data
     * @return Uspesnost akce
     */
    public static boolean updateUseky(ContentResolver pResolver,  SituaceOkoliUsekyData pSituaceOkoliData){
        // Null or empty input returns false without touching the database.
        if (pSituaceOkoliData == null || pSituaceOkoliData.Komunikace == null
                || pSituaceOkoliData.Komunikace.length == 0){
            return false;
        }
        // Only the first Komunikace entry is processed; any further entries are ignored.
        if (pSituaceOkoliData.Komunikace[0].Useky == null || pSituaceOkoliData.Komunikace[0].Useky.length == 0){
            return false;
        }

        for (SituaceOkoliUsekyUsek usek : pSituaceOkoliData.Komunikace[0].Useky){
            ContentValues data = new ContentValues();
            Log.e(null, "" + usek.UsekID);
            data.put(PROPUSTNOST_PRI, usek.PropustnostPri);
            data.put(PROPUSTNOST_PROTI, usek.PropustnostProti);

            // The update runs first and the insert only when no row matched, so a section ID is
            // never inserted twice by this loop.
            int poc = pResolver.update(UsekyMeta.CONTENT_URI, data, SERVER_ID + "=?",
                    new String[]{String.valueOf(usek.UsekID)});
            if (poc == 0){
                // usek jeste neexistuje, vlozim novy
                data.put(SERVER_ID, usek.UsekID);
                data.put(KOMUNIKACE_ID, pSituaceOkoliData.Komunikace[0].KomunikaceID);
                pResolver.insert(UsekyMeta.CONTENT_URI, data);
            }
        }

        // Returns true once any sections were present, whatever the individual updates and inserts
        // returned.
        return true;
    }
}
