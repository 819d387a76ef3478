package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.model.Komunikace;
import cz.ixvovo.android.model.situationdata.SituaceData;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyData;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Komunikace (silnice) dopravni situace.
 */
public class KomunikaceMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/komunikace");

    private final static String KOMUNIKACE_SERVER_ID = "serverId";
    private final static String KOMUNIKACE_NAZEV = "nazev";
    private final static String KOMUNIKACE_PROPUSTNOST = "propustnost";
    private final static String KOMUNIKACE_POCET_USEKU = "pocetUseku";

    private final static String[] sListData = new String[] {
            _ID,
            KOMUNIKACE_SERVER_ID,
            KOMUNIKACE_NAZEV,
            KOMUNIKACE_PROPUSTNOST,
            KOMUNIKACE_POCET_USEKU
    };

    /**
     * Ulozi komunikace za ty, ktere uz v tabulce jsou.
     *
     * @param pResolver ContentResolver
     * @param pPolozky  Komunikace
     * @return True, pokud se ulozila aspon jedna
     */
    public static boolean bulkInsert(ContentResolver pResolver, SituaceData.Polozka[] pPolozky){
        if (pPolozky == null)
            return false;
        ContentValues[] hodnoty = new ContentValues[pPolozky.length];
        for (int i = 0; i < pPolozky.length; i++){
            hodnoty[i] = new ContentValues();
            hodnoty[i].put(KOMUNIKACE_SERVER_ID, pPolozky[i].KomunikaceID);
            hodnoty[i].put(KOMUNIKACE_NAZEV, pPolozky[i].Nazev);
            hodnoty[i].put(KOMUNIKACE_PROPUSTNOST, pPolozky[i].Propustnost);
            hodnoty[i].put(KOMUNIKACE_POCET_USEKU, pPolozky[i].PocetUseku);
        }
        return pResolver.bulkInsert(CONTENT_URI, hodnoty) > 0;
    }

    /**
     * Ulozi komunikace a jejich useky.
     *
     * @param pResolver     ContentResolver
     * @param pKomunikace   Komunikace s useky
     * @return True, pokud se ulozila aspon jedna komunikace
     */
    public static boolean bulkInsert(ContentResolver pResolver, SituaceOkoliUsekyData.KomunikaceUseky[] pKomunikace){
        if (!bulkInsert(pResolver, (SituaceData.Polozka[]) pKomunikace))
            return false;
        for (SituaceOkoliUsekyData.KomunikaceUseky komunikace : pKomunikace){
            if (komunikace.Useky != null)
                UsekyMeta.bulkiInsert(pResolver, komunikace.KomunikaceID, komunikace.Useky);
        }
        return true;
    }

    /**
     * Z aktualni pozice cursoru vytvori komunikaci.
     *
     * @param cursor Cursor z getLoader
     * @return Komunikace
     */
    public static Komunikace make(Cursor cursor){
        Komunikace komunikace = new Komunikace();
        komunikace.serverId = cursor.getInt(cursor.getColumnIndex(KOMUNIKACE_SERVER_ID));
        komunikace.name = cursor.getString(cursor.getColumnIndex(KOMUNIKACE_NAZEV));
        komunikace.propustnost = cursor.getDouble(cursor.getColumnIndex(KOMUNIKACE_PROPUSTNOST));
        komunikace.pocetUseku = cursor.getInt(cursor.getColumnIndex(KOMUNIKACE_POCET_USEKU));
        return komunikace;
    }

    /**
     * Vsechny ulozene komunikace.
     *
     * @param pContext Kontext
     * @return Objekt
     */
    public static CursorLoader getLoader(Context pContext){
        return new CursorLoader(pContext, CONTENT_URI, sListData, null, null, _ID);
    }

    /**
     * Ulozene komunikace se zadanymi ID.
     *
     * @param pContext  Kontext
     * @param pIds      ID komunikaci na serveru
     * @return Objekt
     */
    public static CursorLoader getLoader(Context pContext, JSONArray pIds){
        String[] args = new String[pIds.length()];
        String[] otazniky = new String[args.length];
        for (int i = 0; i < args.length; i++){
            args[i] = pIds.optString(i);
        }
        Arrays.fill(otazniky, "?");
        return new CursorLoader(pContext, CONTENT_URI, sListData,
                KOMUNIKACE_SERVER_ID + " IN (" + TextUtils.join(",", otazniky) + ")", args, _ID);
    }

    /**
     * Smaze komunikaci.
     *
     * @param pServerId ID komunikace na serveru
     * @param pResolver ContentResolver
     */
    public static void delete(int pServerId, ContentResolver pResolver){
        pResolver.delete(CONTENT_URI, KOMUNIKACE_SERVER_ID + "=?", new String[]{String.valueOf(pServerId)});
    }

    /**
     * Smaze vsechny komunikace.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        pResolver.delete(CONTENT_URI, null, null);
    }
}
