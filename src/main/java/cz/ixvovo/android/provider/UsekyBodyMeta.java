package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceUsek;
import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceUsekBod;

import java.util.ArrayList;

/**
 *  Tabulka bodu useku.
 */

public class UsekyBodyMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+DatabaseProvider.AUTHORITY+"/usekybody");

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.usekybody";

    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String USEK_ID = "usekId";

    /**
     * Smaze vsechny GPS pozice.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        pResolver.delete(UsekyBodyMeta.CONTENT_URI, null, null);
    }

    /**
     * Zapise informace o gps pro useky.
     *
     * @param pResolver Interface pro zapis
     * @param pUseky    Useky
     * @return Uspesnost akce
     */
    public static boolean bulkiInsert(ContentResolver pResolver, SituaceUsekyDefiniceUsek[] pUseky){
        // Points of all sections are flattened into one batch. Each point carries the UsekID of
        // its section.
        ArrayList<ContentValues> useky = new ArrayList<>();
        for (SituaceUsekyDefiniceUsek usek : pUseky){
            for (SituaceUsekyDefiniceUsekBod bod : usek.Body) {
                ContentValues bodUseku = new ContentValues();
                bodUseku.put(UsekyBodyMeta.LATITUDE, bod.sirka);
                bodUseku.put(UsekyBodyMeta.LONGITUDE, bod.delka);
                bodUseku.put(UsekyBodyMeta.USEK_ID, usek.UsekID);
                useky.add(bodUseku);
            }
        }

        // A zero-length array lets toArray allocate one of the right size.
        ContentValues[] data = useky.toArray(new ContentValues[0]);

        int result = pResolver.bulkInsert(CONTENT_URI, data);

        // False when no row was inserted, including when no section has any points.
        return 0 < result;
    }

    /**
     * Vrati true, pokud existuje vice jak 0 bodu pro danou usecku.
     *
     * @param pResolver Interface pro zapis
     * @param pServerID Identifikator Useky
     * @return True, pokud existuji GPS pro zadany usek
     */
    public static boolean hasPosition(ContentResolver pResolver, int pServerID){
        // The projection is empty because only the existence of a row is checked. One point for
        // the section is enough.
        Cursor cursor = pResolver.query(UsekyBodyMeta.CONTENT_URI, new String[]{},
                UsekyBodyMeta.USEK_ID + "=?", new String[]{String.valueOf(pServerID)}, null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            } else {
                return false;
            }
        }finally {
            cursor.close();
        }
    }
}
