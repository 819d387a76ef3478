package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import cz.ixvovo.android.model.SeznamBodu;

import org.json.JSONObject;

/**
 * Rady grafu tras, ulozene jako JSON text odpovedi seznambodu.
 */
public class SeznamBoduMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/seznamBodu");

    private final static String SEZNAM_BODU_SEZNAM = "seznam";
    private final static String SEZNAM_BODU_TRACK_ID = "track_id";

    /**
     * Ulozi rady grafu trasy, predchozi zaznam trasy nahradi.
     *
     * @param pResolver         ContentResolver
     * @param pRootElementJSON  Vysledek pozadavku
     * @param pTrackId          ID trasy
     */
    public static void insertSeznam(ContentResolver pResolver, JSONObject pRootElementJSON, Integer pTrackId){
        String[] args = new String[]{String.valueOf(pTrackId)};
        pResolver.delete(CONTENT_URI, SEZNAM_BODU_TRACK_ID + "=?", args);
        ContentValues seznam = new ContentValues();
        seznam.put(SEZNAM_BODU_SEZNAM, pRootElementJSON.toString());
        seznam.put(SEZNAM_BODU_TRACK_ID, pTrackId);
        pResolver.insert(CONTENT_URI, seznam);
    }

    /**
     * Rady grafu zadane trasy.
     *
     * @param pContext  Kontext
     * @param pTrackId  ID trasy
     * @return Objekt
     */
    public static CursorLoader getSeznamById(Context pContext, int pTrackId){
        return new CursorLoader(pContext, CONTENT_URI, new String[]{_ID, SEZNAM_BODU_SEZNAM},
                SEZNAM_BODU_TRACK_ID + "=?", new String[]{String.valueOf(pTrackId)}, null);
    }

    /**
     * Z aktualni pozice cursoru vytvori rady grafu.
     *
     * @param cursor Cursor
     * @return Rady grafu, nebo null pokud je ulozeny text necitelny
     */
    public static SeznamBodu make(Cursor cursor){
        try {
            return new Gson().fromJson(cursor.getString(cursor.getColumnIndex(SEZNAM_BODU_SEZNAM)), SeznamBodu.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
