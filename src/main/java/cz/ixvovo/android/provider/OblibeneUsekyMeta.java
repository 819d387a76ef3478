package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.common.SharedSettingsHelper;

/**
 * Oblibene komunikace prihlaseneho uzivatele.
 */
public class OblibeneUsekyMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/oblibeneuseky");

    private final static String OBLIBENE_KOMUNIKACE_ID = "komunikaceId";
    private final static String OBLIBENE_USERNAME = "username";

    private static String getUsername(){
        return SharedSettingsHelper.INSTANCE.getValueString("userNameSave");
    }

    /**
     * Oblibene komunikace prihlaseneho uzivatele.
     *
     * @param pContext Kontext
     * @return Objekt
     */
    public static CursorLoader getLoader(Context pContext){
        return new CursorLoader(pContext, CONTENT_URI, new String[]{_ID, OBLIBENE_KOMUNIKACE_ID},
                OBLIBENE_USERNAME + "=?", new String[]{getUsername()}, _ID);
    }

    /**
     * Prida komunikaci mezi oblibene.
     *
     * @param pServerId ID komunikace na serveru
     * @param pResolver ContentResolver
     */
    public static void insert(int pServerId, ContentResolver pResolver){
        ContentValues oblibene = new ContentValues();
        oblibene.put(OBLIBENE_KOMUNIKACE_ID, pServerId);
        oblibene.put(OBLIBENE_USERNAME, getUsername());
        pResolver.insert(CONTENT_URI, oblibene);
    }

    /**
     * Odebere komunikaci z oblibenych.
     *
     * @param pServerId ID komunikace na serveru
     * @param pResolver ContentResolver
     */
    public static void delete(int pServerId, ContentResolver pResolver){
        pResolver.delete(CONTENT_URI, OBLIBENE_KOMUNIKACE_ID + "=? AND " + OBLIBENE_USERNAME + "=?",
                new String[]{String.valueOf(pServerId), getUsername()});
    }
}
