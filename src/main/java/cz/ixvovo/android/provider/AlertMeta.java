/*
 * Gives the alert table's content URI and one operation on that table.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Tabulka alertu.
 */
public class AlertMeta implements BaseColumns {

    public final static Uri CONTENT_URI = Uri.parse("content://"+ DatabaseProvider.AUTHORITY+"/alert");

    /**
     * Smaze vsechny alerty.
     *
     * @param pResolver ContentResolver
     */
    public static void deleteAll(ContentResolver pResolver){
        // A null selection with null arguments deletes every row.
        pResolver.delete(CONTENT_URI, null, null);
    }
}
