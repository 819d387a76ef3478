/*
 * Maps the vehicle table behind the app's content provider to and from Vozidlo objects.
 * insertVozidla turns the server's JSON into rows and bulk-inserts them. Rows are read back either
 * through the full allCar projection with makeVehicle, or through the lighter liteCar projection
 * with makeLiteVehicle for loaders and search. Selection state lives in three boolean columns,
 * vybrane, vicePozic and vychozi, which the setters change by vehicle id, unit number or row _ID;
 * getIdsSelection and performRollback work on snapshots of vicePozic. External devices are stored
 * as a Java-serialized blob, and one static field caches the last single selected vehicle.
 */
package cz.ixvovo.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import androidx.loader.content.CursorLoader;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.ExterniZarizeni;
import cz.ixvovo.android.model.Pozice;
import cz.ixvovo.android.model.Vozidlo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BaseColumns only to inherit the _ID column name, which serves as the database row key
 * in liteCar, getIdsSelection, performRollback and the setters that work by database ID.
 */
public class VozidloMeta implements BaseColumns {

    // Bezne mimetypy pro supbort provide ContentProvider
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.kaktus.vozidlo";

    // Spolecne konstanty pro tabulku a jeji sloupce
    public static final Uri CONTENT_URI = Uri.parse("content://" + DatabaseProvider.AUTHORITY + "/vozidlo");

    // Nazvy sloupcu
    public static final String VOZIDLO_NAZEV = "nazev";
    public static final String VOZIDLO_SPZ = "spz";
    public static final String VOZIDLO_OBLIBENE = "oblibene";
    /**
     * Flag counted by getSelectedVehiclesCount and listed by getVybranaVozidlaIds, so those two
     * methods report vicePozic rows, not vybrane rows; most selection setters write it together
     * with vybrane.
     */
    public static final String VOZIDLO_VICE_POZIC = "vicePozic";
    public static final String VOZIDLO_VYBRANE = "vybrane";
    public static final String VOZIDLO_ID = "id";

    public static final String VOZIDLO_NADRZ_PRIMARNI = "NadrzPrimarni";
    public static final String VOZIDLO_NADRZ_SEKUNDARNI = "NadrzSekundarni";

    /**
     * The private column names are reachable only through the projections and methods in this
     * class.
     */
    private static final String VOZIDLO_RIDIC = "ridic";
    private static final String VOZIDLO_ODDELENI = "oddeleni";
    private static final String VOZIDLO_JEDNOTKA = "jednotka";
    private static final String VOZIDLO_STAV = "stav";
    private static final String VOZIDLO_DRUH = "druh";

    private static final String VOZIDLO_TARIF = "tarif";
    private static final String VOZIDLO_ZNACKA = "znacka";
    private static final String VOZIDLO_VYCHOZI = "vychozi";

    private static final String VOZIDLO_EXTERNI_JEDNOTKY = "externiJednotky";
    private static final String VOZIDLO_ZAMCENO = "zamceno";
    private static final String VOZIDLO_TACHOMETER = "tachometer";
    private static final String VOZIDLO_MOTOHODINY = "motohodiny";
    private static final String VOZIDLO_IKONA_ID = "ikonaId";
    private static final String VOZIDLO_IKONA_TYP = "ikonaTyp";
    private static final String VOZIDLO_IKONA_DATA = "ikonaData";
    private static final String VOZIDLO_RYCHLOST_LIMIT = "rychlostLimit";
    private static final String VOZIDLO_MA_TACHOMETR = "matachometr";
    private static final String VOZIDLO_MA_MOTOHODINY = "mamotohodiny";

    /**
     * Cache filled by getVybraneVozidlo whenever its query finds exactly one selected row; it is
     * returned when several rows are selected, and it stays null until a single-row lookup has
     * succeeded once.
     */
    private static Vozidlo vybraneVozidlo = null;

	/*
     * Vsechny sloupce
	 */

    private static final String[] allCar = { VOZIDLO_DRUH, VOZIDLO_ID, VOZIDLO_JEDNOTKA,
            VOZIDLO_NAZEV, VOZIDLO_ODDELENI, VOZIDLO_RIDIC, VOZIDLO_SPZ, VOZIDLO_STAV,
            VOZIDLO_NADRZ_PRIMARNI, VOZIDLO_NADRZ_SEKUNDARNI,
            VOZIDLO_TACHOMETER, VOZIDLO_MOTOHODINY, VOZIDLO_TARIF, VOZIDLO_ZAMCENO,
            VOZIDLO_ZNACKA, VOZIDLO_VYCHOZI, VOZIDLO_VYBRANE, _ID, VOZIDLO_EXTERNI_JEDNOTKY, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_TYP,
            VOZIDLO_RYCHLOST_LIMIT, VOZIDLO_IKONA_DATA, VOZIDLO_MA_MOTOHODINY,VOZIDLO_MA_TACHOMETR};

    /**
     * Unlike allCar, this projection carries _ID, vicePozic and oblibene but lacks ridic,
     * oddeleni, jednotka and the external device blob, so a liteCar cursor suits makeLiteVehicle
     * and not makeVehicle, which reads columns this list omits.
     */
    private static final String[] liteCar = { _ID, VOZIDLO_ID, VOZIDLO_NAZEV, VOZIDLO_SPZ,
            VOZIDLO_VYBRANE, VOZIDLO_DRUH, VOZIDLO_NADRZ_PRIMARNI, VOZIDLO_NADRZ_SEKUNDARNI, VOZIDLO_STAV, VOZIDLO_VICE_POZIC, VOZIDLO_OBLIBENE, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_TYP,VOZIDLO_RYCHLOST_LIMIT, VOZIDLO_IKONA_DATA};

    private static final String[] mapCar = { VOZIDLO_NAZEV, VOZIDLO_SPZ };

	/*
	 * Loaders
	 */

    public static CursorLoader getLoader(Context context) {
        // Sorting by oblibene DESC puts favourites, stored as 1, ahead of the other vehicles,
        // stored as 0.
        return new CursorLoader(context, CONTENT_URI, liteCar, null, null, VOZIDLO_OBLIBENE + " DESC");
    }

    /**
	 * Zapise seznam jednotek vozidel do databaze
	 *
	 * @param resolver
	 *            content resolver pro pristup k databazi
	 * @param jsonObject
	 *            data jednotek z JSON zpravy z jadra
	 * @return false kdyz se data neulozila
	 */
    public static boolean insertVozidla(final ContentResolver resolver, final JSONObject jsonObject) {
        // A missing "Vozidla" key makes getJSONArray throw, which the catch below turns into
        // false; an empty array returns false before anything is written.
        try {
            JSONArray arr = jsonObject.getJSONArray("Vozidla");

            if (arr == null || arr.length() == 0) {
                return false;
            }

            // One ContentValues per JSON element, at the same index, so the batch handed to
            // bulkInsert keeps the server's order.
            ContentValues[] vozidla = new ContentValues[arr.length()];

            // Becomes true if at least one vehicle reports ViceJednotekNaMape, and is saved to
            // settings once after the loop.
            boolean maVicePozic = false;

            int l = arr.length();

            // Favourite vehicle ids kept in local settings; the database oblibene column is
            // rebuilt from this list on every insert, so favourites survive a reload of the table.
            ArrayList<Integer> oblibenaLocal = SharedSettingsHelper.INSTANCE.getFavouriteVehiclesForUser();

            for (int i = 0; i < l; ++i) {
                JSONObject o = arr.getJSONObject(i);

                ContentValues v = new ContentValues();
                // A JSON null in Zamceno is stored as the Nedostupne ordinal; any other integer is
                // stored as given, and makeVehicle later uses it as an index into
                // StavZamkuVozidla.values(), so it must be a valid ordinal.
                Integer stavZamku = o.isNull("Zamceno") ? Vozidlo.StavZamkuVozidla.Nedostupne.ordinal() : o.getInt("Zamceno");

                // getInt and getString throw JSONException when a key is missing, which aborts the
                // whole batch: bulkInsert runs only after the loop, so a single bad vehicle leaves
                // the table unchanged and the method returns false.
                v.put(VOZIDLO_ID, o.getInt("ID"));
                v.put(VOZIDLO_NAZEV, o.getString("Nazev"));
                v.put(VOZIDLO_SPZ, o.getString("Spz"));
                v.put(VOZIDLO_RIDIC, o.getString("Ridic"));
                v.put(VOZIDLO_ODDELENI, o.getString("Oddeleni"));
                v.put(VOZIDLO_ZNACKA, o.getString("Znacka"));
                v.put(VOZIDLO_JEDNOTKA, o.getInt("Jednotka"));
                v.put(VOZIDLO_STAV, o.getInt("Stav"));
                v.put(VOZIDLO_DRUH, o.getInt("Druh"));
                v.put(VOZIDLO_TARIF, o.getInt("Tarif"));
                v.put(VOZIDLO_TACHOMETER, o.getDouble("Tachometr"));
                v.put(VOZIDLO_MOTOHODINY, o.getDouble("Motohodiny"));
                v.put(VOZIDLO_IKONA_ID, o.getInt("IkonaID"));

                Log.d("VozidloMeta", "Nazev vozidla: " + o.getString("Nazev") + " Tachometr:" + o.getDouble("Tachometr")
                        + " Motohodiny:" + o.getDouble("Motohodiny") + " Druh vozidla:" + o.getInt("Druh")
                        + " Jednotka:" + o.getInt("Jednotka"));

                v.put(VOZIDLO_IKONA_TYP, o.getInt("IkonaTyp"));
                v.put(VOZIDLO_RYCHLOST_LIMIT, o.getInt("RychlostLimit"));

                // optJSONObject yields null for a missing or non-object tank, and String.valueOf
                // turns that null into the text "null", which is what gets stored and later handed
                // to Nadrz.createFromJsonString.
                String nPrim = String.valueOf(o.optJSONObject("NadrzPrimarni"));
                String nSek = String.valueOf(o.optJSONObject("NadrzSekundarni"));

                v.put(VOZIDLO_NADRZ_PRIMARNI, nPrim);
                v.put(VOZIDLO_NADRZ_SEKUNDARNI, nSek);

                // The lock state is computed above; the three selection flags below are always
                // reset to false, so the caller has to mark a selection again with setSelected or
                // setVychozi after each insert.
                v.put(VOZIDLO_ZAMCENO, stavZamku);
                v.put(VOZIDLO_VYCHOZI, false);
                v.put(VOZIDLO_VYBRANE, false);
                v.put(VOZIDLO_VICE_POZIC, false);

                // List.contains compares the boxed id by equals, e.g. an ID of 12 is a favourite
                // when the settings list holds 12.
                v.put(VOZIDLO_OBLIBENE, oblibenaLocal.contains(o.getInt("ID")));

                // Both capability flags are required keys, and a missing one aborts the batch like
                // any other required field.
                v.put(VOZIDLO_MA_MOTOHODINY, o.getBoolean("MaMotohodiny"));
                v.put(VOZIDLO_MA_TACHOMETR, o.getBoolean("MaTachometr"));

                // print motohodiny for work machines
                if(o.getInt("Druh") == Vozidlo.DruhVozidla.PracovniStroj.ordinal()) {
                    Log.e(null, "" + o.getDouble("Motohodiny"));
                }

                if (o.getBoolean("ViceJednotekNaMape")) {
                    maVicePozic = true;
                }

                vozidla[i] = v;
                Log.e("RychlostLimit", "" + o.getInt("RychlostLimit"));


            }

            // Reached only when every element has parsed, so a failed batch leaves the previous
            // setting in place.
            SharedSettingsHelper.INSTANCE.saveValueBoolean("zobrazeniViceJednotek", maVicePozic);

            Log.e("Tachometr", "VozidloMeta insertVozidla");

            // Succeeds when the provider reports at least one inserted row.
            return resolver.bulkInsert(CONTENT_URI, vozidla) > 0;
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return false;
    }

    /**
     * Smaze vsechny vozidla z databaze
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     */
    public static void deleteAll(final ContentResolver resolver) {
        // A null selection matches every row, so the table is emptied.
        resolver.delete(CONTENT_URI, null, null);
    }

    /**
     * Transformuje data z kurzoru na objekt vozidlo
     *
     * @param cursor
     *            kurzor s daty vozidla
     * @return transformovana data ze vstupneho kurzoru
     */
    public static Vozidlo makeVehicle(final Cursor cursor) {
        // The cursor must already sit on a row and carry the allCar columns; vicePozic, oblibene
        // and _ID are not read, so those fields keep their defaults.
        final Vozidlo vozidlo = new Vozidlo();
        vozidlo.Druh = cursor.getInt(cursor.getColumnIndex(VOZIDLO_DRUH));
        vozidlo.ID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
        vozidlo.Jednotka = cursor.getInt(cursor.getColumnIndex(VOZIDLO_JEDNOTKA));
        vozidlo.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
        vozidlo.Oddeleni = cursor.getString(cursor.getColumnIndex(VOZIDLO_ODDELENI));
        vozidlo.Ridic = cursor.getString(cursor.getColumnIndex(VOZIDLO_RIDIC));
        vozidlo.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
        vozidlo.Stav = cursor.getInt(cursor.getColumnIndex(VOZIDLO_STAV));

        vozidlo.nadrzPrimarni = Vozidlo.Nadrz.createFromJsonString(cursor.getString(cursor
                .getColumnIndex(VOZIDLO_NADRZ_PRIMARNI)));
        vozidlo.nadrzSekundarni = Vozidlo.Nadrz.createFromJsonString(cursor.getString(cursor
                .getColumnIndex(VOZIDLO_NADRZ_SEKUNDARNI)));

        vozidlo.Tachometr = cursor.getDouble(cursor.getColumnIndex(VOZIDLO_TACHOMETER));
        vozidlo.Motohodiny = cursor.getDouble(cursor.getColumnIndex(VOZIDLO_MOTOHODINY));
        vozidlo.Tarif = cursor.getInt(cursor.getColumnIndex(VOZIDLO_TARIF));
        // The stored ordinal picks the enum constant, e.g. 0 gives the first declared constant; an
        // out-of-range value throws ArrayIndexOutOfBoundsException.
        vozidlo.StavZamceno = Vozidlo.StavZamkuVozidla.values()[cursor.getInt(cursor
                .getColumnIndex(VOZIDLO_ZAMCENO))];
        vozidlo.Znacka = cursor.getString(cursor.getColumnIndex(VOZIDLO_ZNACKA));
        // Booleans are stored as integers, so any value above zero reads as true.
        vozidlo.Vychozi = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYCHOZI)) > 0;
        vozidlo.Vybrane = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYBRANE)) > 0;

        // A null blob yields null zarizeni; a blob that deserializes to a type other than
        // ExterniZarizeni[] fails the cast with ClassCastException.
        vozidlo.zarizeni = (ExterniZarizeni[]) getDataFromBlob(cursor.getBlob(cursor.getColumnIndex(VOZIDLO_EXTERNI_JEDNOTKY)));

        vozidlo.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
        vozidlo.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
        vozidlo.RychlostLimit = cursor.getInt(cursor.getColumnIndex(VOZIDLO_RYCHLOST_LIMIT));
        vozidlo.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));
        vozidlo.MaMotohodiny = cursor.getInt(cursor.getColumnIndex(VOZIDLO_MA_MOTOHODINY)) > 0;
        vozidlo.MaTachometr = cursor.getInt(cursor.getColumnIndex(VOZIDLO_MA_TACHOMETR)) > 0;

        Log.e("makeVehicle", "Nazev: " + vozidlo.Nazev + ", ikonaTyp: " + vozidlo.IkonaTyp + ", ikonaID: " + vozidlo.IkonaID);
        return vozidlo;
    }

    /**
     * Transformuje data z kurzoru na objekt vozidlo
     *
     * @param cursor
     *            kurzor s daty vozidla
     * @return transformovana data ze vstupneho kurzoru
     */
    public static Vozidlo makeLiteVehicle(final Cursor cursor) {
        // Reads the liteCar columns, filling _ID, VicePozic and oblibene, which makeVehicle skips;
        // Jednotka, Ridic, Oddeleni, Tachometr and the external devices keep their defaults.
        final Vozidlo vozidlo = new Vozidlo();
        vozidlo.Druh = cursor.getInt(cursor.getColumnIndex(VOZIDLO_DRUH));
        vozidlo.ID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
        vozidlo.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
        vozidlo.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
        vozidlo.Stav = cursor.getInt(cursor.getColumnIndex(VOZIDLO_STAV));
        vozidlo.Vybrane = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VYBRANE)) > 0;
        vozidlo.VicePozic = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VICE_POZIC)) > 0;
        vozidlo._ID = cursor.getInt(cursor.getColumnIndex(_ID));
        vozidlo.oblibene = cursor.getInt(cursor.getColumnIndex(VOZIDLO_OBLIBENE)) > 0;

        vozidlo.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
        vozidlo.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
        vozidlo.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));

        vozidlo.RychlostLimit = cursor.getInt(cursor.getColumnIndex(VOZIDLO_RYCHLOST_LIMIT));

        // Tank columns hold the JSON text written by insertVozidla, possibly the literal "null".
        String nPrim = cursor.getString(cursor
                .getColumnIndex(VOZIDLO_NADRZ_PRIMARNI));

        String nSek = cursor.getString(cursor
                .getColumnIndex(VOZIDLO_NADRZ_SEKUNDARNI));

        vozidlo.nadrzPrimarni = Vozidlo.Nadrz.createFromJsonString(nPrim);
        vozidlo.nadrzSekundarni = Vozidlo.Nadrz.createFromJsonString(nSek);

        Log.d("makeVehicle Lite", "Nazev: " + vozidlo.Nazev + ", ikonaTyp: " + vozidlo.IkonaTyp + ", ikonaID: " + vozidlo.IkonaID);

        return vozidlo;
    }

    /**
     * Pocet aktualne vybranych vozidel
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @return pocet vybranych vozidel
     */
    public static int getSelectedVehiclesCount(final ContentResolver resolver) {
        // Counts rows whose vicePozic flag is 1, not vybrane; an aggregate count query returns one
        // row even for an empty table, so reading column 0 after moveToFirst yields 0 there.
        int count = 0;
        final Cursor cursor = resolver.query(CONTENT_URI, new String[] { "count(*) AS count" },
                VOZIDLO_VICE_POZIC + "=1", null, null);

        try {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Indikuje jestli je v databazi nastaveno vychozi vozidlo
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @return true kdyz v databazi je nejake vozidlo oznaceno jako vychozi
     */
    public static boolean hasVychozi(final ContentResolver resolver) {
        // True as soon as at least one row has vychozi set; the finally block closes the cursor on
        // both return paths.
        final Cursor cursor = resolver.query(CONTENT_URI, new String[] { "count(*) AS count" },
                VOZIDLO_VYCHOZI + "=1", null, null);

        try {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                return true;
            }
        } finally {
            cursor.close();
        }
        return false;
    }

    /**
     * Nastavi vozidlo identifikovane pomoci id jako vybrane
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @param id id vozidla
     * @param selected stav vozidla (true/false)
     * @return <b>true</b> v pripade uspesneho updatu
     */
    public static boolean setSelected(final ContentResolver resolver, final int id, final boolean selected) {
        // Writes vybrane and vicePozic together for the rows whose vehicle id matches, without
        // clearing other vehicles, so several can end up selected; an unknown id updates nothing
        // and returns false.
        Log.d("VozidloMeta", "########## setSelected() - id: " + id + ", selected: " + selected);
        Utils.logCallerInfo();
        final ContentValues v = new ContentValues();
        v.put(VOZIDLO_VYBRANE, Boolean.valueOf(selected));
        v.put(VOZIDLO_VICE_POZIC, Boolean.valueOf(selected));
        String selection = VOZIDLO_ID + "=?";
        return resolver.update(CONTENT_URI, v, selection, new String[] { String.valueOf(id)}) > 0;
    }

    /**
     * Same update as setSelected but matched on the unit column, so every row sharing that unit
     * number changes; true when at least one row was updated.
     */
    public static boolean setSelectedByCisloJednotky(final ContentResolver resolver, final int cisloJednotky, final boolean selected) {
        final ContentValues v = new ContentValues();
        v.put(VOZIDLO_VYBRANE, Boolean.valueOf(selected));
        v.put(VOZIDLO_VICE_POZIC, Boolean.valueOf(selected));
        String selection = VOZIDLO_JEDNOTKA + "=?";
        return resolver.update(CONTENT_URI, v, selection, new String[] { String.valueOf(cisloJednotky)}) > 0;
    }

    /**
     * Vrati id vozidla s danym cislem jednotky
     *
     * @param resolver content resolver pro pristup k databazi
     * @param cisloJednotky cislo jednotky
     * @return id vozidla nebo -1, pokud neni nalezeno prave jedno
     */
    public static int getId(final ContentResolver resolver, final int cisloJednotky) {
        // A null projection returns every column; the id is used only when exactly one row
        // matches, e.g. two vehicles on unit 7 give -1, as does no match or a read error.
        final String[] projection = null;
        String selection = VOZIDLO_JEDNOTKA + "=?";
        String[] selectionArgs = new String[] { String.valueOf(cisloJednotky)};
        int id = -1;
        Cursor cursor = resolver.query(CONTENT_URI, projection, selection, selectionArgs, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getCount() == 1) {
                try {
                    id = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));
                }
                catch (Exception e){
                    // chyba se ignoruje, vraci se -1
                }

            }
            cursor.close();
        }
        return id;
    }

    /**
     * Nastavi vozidlu s danym id idVozidla data ikony
     * @param resolver content resolver pro pristup k databazi
     * @param idVozidla id vozidla
     * @param ikonaData data ikony
     */
    public static void setIkonaData(ContentResolver resolver, int idVozidla, byte[] ikonaData) {
        // The return count of update is discarded, so an unknown vehicle id changes nothing
        // without any signal.
        final ContentValues v = new ContentValues();
        v.put(VOZIDLO_IKONA_DATA, ikonaData);
        String selection = VOZIDLO_ID + "=?";
        resolver.update(CONTENT_URI, v, selection, new String[] { String.valueOf(idVozidla)});
    }

    /**
     * Nastavi vozidlo s daynym id IdVozidla jako oblibene
     * @param resolver content resolver pro pristup k databazi
     * @param idVozidla id vozidla ktere je oblibene
     * @param oblibene zda ma byt id idVozidla nastaveno jako oblibene
     * */
    public static void setFavourite(ContentResolver resolver, int idVozidla, boolean oblibene) {
        // Only the database column changes; the settings list read by insertVozidla is left alone,
        // so the next insertVozidla sets this flag again from that list.
        final ContentValues v = new ContentValues();
        v.put(VOZIDLO_OBLIBENE, Boolean.valueOf(oblibene));
        String selection = VOZIDLO_ID + "=?";
        resolver.update(CONTENT_URI, v, selection, new String[] { String.valueOf(idVozidla)});
    }

    /**
     * The device array is serialized by getBlob; null data yields a null blob, which clears the
     * column for the matching vehicle.
     */
    public static void updateExternalState(final ContentResolver resolver, final int id,
            final ExterniZarizeni[] data) {

        final ContentValues v = new ContentValues();
        v.put(VOZIDLO_EXTERNI_JEDNOTKY, getBlob(data));

        resolver.update(CONTENT_URI, v, VOZIDLO_ID + "=?", new String[] { String.valueOf(id) });
    }

    /**
     * Java serialization of the object graph; every reachable object has to be Serializable. On an
     * IOException the trace is printed and the bytes written to the buffer so far are still
     * returned.
     */
    private static byte[] getBlob(final Object data) {
        ObjectOutputStream objectOutputStream;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] byteArrayData = null;
        if (data == null){
            return null;
        }
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(data);
            objectOutputStream.flush();
            objectOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byteArrayData = byteArrayOutputStream.toByteArray();
        return byteArrayData;
    }

    /**
     * Reverse of getBlob: returns null for a null blob or when reading fails with an I/O or
     * missing-class error, otherwise the deserialized object for the caller to cast.
     */
    private static Object getDataFromBlob(final byte[] blob) {
        if (blob == null) {
            return null;
        }

        ObjectInputStream objectInputStream = null;
        Object externiJednotky = null;
        try {
            objectInputStream = new ObjectInputStream(new ByteArrayInputStream(blob));
            externiJednotky = objectInputStream.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return externiJednotky;
    }

    /**
     * Snapshot of vicePozic for every row, keyed by the database _ID read from column 0, which is
     * the first column of the projection; the result can later be passed to performRollback.
     */
    public static SparseBooleanArray getIdsSelection (final ContentResolver resolver){
        Cursor cursor = resolver
                .query(CONTENT_URI, new String[] { _ID, VOZIDLO_VICE_POZIC }, null, null, null);

        SparseBooleanArray selectedArray = new SparseBooleanArray();

        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(0);

                boolean select = cursor.getInt(cursor.getColumnIndex(VOZIDLO_VICE_POZIC)) > 0;
                selectedArray.append(id, select);

            } while (cursor.moveToNext());
        }
        cursor.close();

        return selectedArray;
    }

    /**
     * Nastavení vicePozic na daném vozidle
     * @param resolver
     * @param id
     * @param isVicePozic
     */
    public static void setSelectedVicePozic (final ContentResolver resolver, int id, boolean isVicePozic) {
        // Touches only vicePozic, matched by vehicle id; vybrane is left as it is.
        final ContentValues values = new ContentValues();

        values.put(VOZIDLO_VICE_POZIC, isVicePozic);

        String selection = VOZIDLO_ID + "=?";
        resolver.update(CONTENT_URI, values, selection, new String[] { String.valueOf(id) });
    }

    /**
     * Nastaví vicePoziceVozidla na daném _ID databáze
     * @param resolver
     * @param databaseID
     * @param isVicePozic
     * */
    public static void setSelectedByDatabaseIDVicePozic (final ContentResolver resolver, long databaseID, boolean isVicePozic) {
        // Same as setSelectedVicePozic but matched on the database _ID instead of the vehicle id.
        final ContentValues values = new ContentValues();

        values.put(VOZIDLO_VICE_POZIC, Boolean.valueOf(isVicePozic));

        String selection = _ID + "=?";
        resolver.update(CONTENT_URI, values, selection, new String[] { String.valueOf(databaseID) });
    }

    /**
     * Nastaví vybraneVozidlo a vicePoziceVozidla v databázi
     * @param resolver
     * @param databaseID
     * @param isVicePozic
     * */
    public static void setSelectedByDatabaseID (final ContentResolver resolver, long databaseID, boolean isVicePozic) {
        // Despite the parameter name, the value goes into both vybrane and vicePozic for the row
        // with this _ID.
        final ContentValues values = new ContentValues();

        values.put(VOZIDLO_VYBRANE, Boolean.valueOf(isVicePozic));
        values.put(VOZIDLO_VICE_POZIC, Boolean.valueOf(isVicePozic));

        String selection = _ID + "=?";
        resolver.update(CONTENT_URI, values, selection, new String[] { String.valueOf(databaseID) });
    }

    /**
	 * Nastavi vozidlo identifikovane pomoci ID jako vychozi
	 *
	 * @param resolver
	 *            content resolver pro pristup k databazi
	 * @param ID
	 *            vozidla ktere ma byt nastaveno jako vychozi
	 * @return true v pripade uspesneho updatu
	 */
	public static boolean setVychozi(final ContentResolver resolver, final int id) {
        // Sets vychozi, vybrane and vicePozic to true for the matching vehicle; flags already set
        // on other vehicles stay set, so hasVychozi only reports that at least one default exists.
        Log.d("VozidloMeta", "########## setVychozi() - id: " + id);
		final ContentValues v = new ContentValues();
		v.put(VOZIDLO_VYCHOZI, true);
		v.put(VOZIDLO_VYBRANE, true);
		v.put(VOZIDLO_VICE_POZIC, true);
		String selection = VOZIDLO_ID + "=?";
		return resolver.update(CONTENT_URI, v, selection, new String[] { String.valueOf(id) }) > 0;
	}

    /**
     * Vrati id prvniho vozidla v databazi nebo -1 pokud databaze je prazdna
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @return id prvniho vozidla nebo -1 pokud databaze je prazdna
     */
    public static int getFirstId(final ContentResolver resolver) {
        // No sort order is given, so the first row is whichever the provider returns first; an
        // empty table leaves -1.
        int id = -1;
        Cursor cursor = resolver
                .query(CONTENT_URI, new String[] { VOZIDLO_ID }, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        return id;
    }

    /**
     * Vrati instanci vozidla, ktere je v databazi oznaceno jako vybrane, nebo NULL,
     * pokud zadne vybrane v databazi neexistuje. Je-li vybranych vozidel vice,
     * vrati naposledy nactene vybrane vozidlo.
     * @return instanci vybraného vozidla nebo NULL
     */
    public static Vozidlo getVybraneVozidlo() {
        // Uses the application-wide resolver, so this method can be called without a Context.
        ContentResolver resolver = KJPda.getApplication().getContentResolver();
        Vozidlo vozidlo = null;
        Cursor mCursor = resolver.query(CONTENT_URI, allCar, VOZIDLO_VYBRANE + "=1", null, null);

        Log.e("TEST","TEST - count - "+mCursor.getCount());

        // With several vybrane rows the cached vehicle from the last single-row lookup is
        // returned, or null if none has been cached yet.
        if (mCursor.getCount() > 1) {
            mCursor.close();
            return vybraneVozidlo;
        }

        // Exactly one row: the returned vehicle and the cached copy are built by separate
        // makeVehicle calls, so they are distinct objects; with no rows the result is null and the
        // cache keeps its old value.
        if (mCursor.moveToFirst()) {
            vozidlo = makeVehicle(mCursor);
            vybraneVozidlo = makeVehicle(mCursor);
        }

        mCursor.close();
        return vozidlo;
    }

    /**
     * Vrati id vybranych vozidel
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @return pole vybranych vozidel
     */
    public static int[] getVybranaVozidlaIds(final ContentResolver resolver) {
        // Filters on vicePozic, not vybrane; the array is sized to the row count and filled by
        // cursor position, so index 0 holds the first row's id.
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { VOZIDLO_ID }, VOZIDLO_VICE_POZIC
                + "=1", null, null);
        int[] items = new int[cursor.getCount()];

        if (cursor.moveToFirst()) {
            do {
                items[cursor.getPosition()] = cursor.getInt(0);

            } while (cursor.moveToNext());

        }
        cursor.close();

        return items;
    }

    /**
     * Vrati instanci Vozidla na základě id vozidla
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @param jednotka id vozidla
     * @return vozidlo na základě id
     */
    public static Vozidlo getIdsNearestVehicle(final ContentResolver resolver,
            final int jednotka) {
        // The parameter is matched against the vehicle id column; the loop keeps overwriting
        // fields, so the last matching row wins, and with no match a fresh empty Vozidlo is
        // returned rather than null.
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { VOZIDLO_NAZEV, VOZIDLO_SPZ,
                VOZIDLO_RIDIC, VOZIDLO_IKONA_ID, VOZIDLO_IKONA_DATA,VOZIDLO_IKONA_TYP }, VOZIDLO_ID + "=?",
                new String[] { String.valueOf(jednotka) }, null);
        Vozidlo vozidlo = new Vozidlo();

        if (cursor.moveToFirst()) {
            do {
                vozidlo.Nazev = cursor.getString(cursor.getColumnIndex(VOZIDLO_NAZEV));
                vozidlo.Spz = cursor.getString(cursor.getColumnIndex(VOZIDLO_SPZ));
                vozidlo.Ridic = cursor.getString(cursor.getColumnIndex(VOZIDLO_RIDIC));
                vozidlo.IkonaID = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_ID));
                vozidlo.IkonaTyp = cursor.getInt(cursor.getColumnIndex(VOZIDLO_IKONA_TYP));
                vozidlo.IkonaData = cursor.getBlob(cursor.getColumnIndex(VOZIDLO_IKONA_DATA));

            } while (cursor.moveToNext());

        }

        cursor.close();
        return vozidlo;
    }

    /**
     * Vrati id vozidel
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     * @return pole vozidel
     */
    public static int[] getIdsNearestUnit(final ContentResolver resolver) {
        // Every vehicle id, in the provider's row order.
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { VOZIDLO_ID }, null, null, null);
        int[] items = new int[cursor.getCount()];

        if (cursor.moveToFirst()) {
            do {
                items[cursor.getPosition()] = cursor.getInt(cursor.getColumnIndex(VOZIDLO_ID));

            } while (cursor.moveToNext());

        }
        cursor.close();
        return items;
    }

    /**
     * Vrati pole s id vozidel jako key
     *
     * @param resolver
     *            content resolver pro pristup k databazi
     */
    public static SparseArray<Pozice> getIdsMap(final ContentResolver resolver) {
        // Keys are vehicle ids and values are null placeholders for positions set later;
        // SparseArray.append is fastest when ids arrive in ascending order and falls back to an
        // ordinary put otherwise.
        Cursor cursor = resolver.query(CONTENT_URI, new String[] { VOZIDLO_ID }, null, null, null);
        SparseArray<Pozice> array = new SparseArray<Pozice>();

        if (cursor.moveToFirst()) {
            do {
                array.append(cursor.getInt(0), null);

            } while (cursor.moveToNext());

        }
        cursor.close();
        return array;
    }

    public static CursorLoader fullTextSearch(Context context, String prompt) {
        // The prompt is bound as an argument, so quotes cannot change the SQL, but % and _ typed
        // by the user still act as LIKE wildcards; e.g. "AB" becomes "%AB%" and matches a name or
        // plate containing AB.
        String whereClause = VOZIDLO_NAZEV + " LIKE ? OR " + VOZIDLO_SPZ + " LIKE ?";
        String[] whereArgs = new String[] { "%" + prompt + "%", "%" + prompt + "%" };

        return new CursorLoader(context, CONTENT_URI, liteCar, whereClause, whereArgs, null);
    }

    /**
     * Writes the inverse of each stored value to vicePozic for the row with that _ID, e.g. an
     * entry {5: true} sets vicePozic of row 5 to false.
     */
    public static void performRollback(SparseBooleanArray array, ContentResolver resolver) {
        int size = array.size();
        for (int i = 0; i < size; i++) {
            final ContentValues values = new ContentValues();
            values.put(VOZIDLO_VICE_POZIC, !array.valueAt(i));

            resolver.update(CONTENT_URI, values, _ID + "=?",
                    new String[] { String.valueOf(array.keyAt(i)) });
        }
    }

    /***
     * Vozidlo se vsemi sloupci podle id
     * @param resolver
     * @param id
     * @return null při chybě, v opačném případě naplněny informace o vozidlu
     */
    public static Vozidlo getMapVehicle(ContentResolver resolver, int id) {

        // Reads all columns through makeVehicle; returns null when no row has this vehicle id.
        Vozidlo vozidlo = null;

        Cursor cursor = resolver.query(CONTENT_URI, allCar, VOZIDLO_ID + "=?", new String[] { String.valueOf(id) }, null);

        if (cursor.moveToFirst()) {
            vozidlo = makeVehicle(cursor);
        } else {
            Log.e("getMapVehicle", "cursor getCount == 0");
        }

        cursor.close();
        return vozidlo;
    }

    /**
     * Each loop pass overwrites id, so the result is the "id" of the last array element; an empty
     * array gives 0, and bad JSON or a missing key gives -1.
     */
    public static int getiDExterníZarizení(String data) {
        JSONArray jsonArray;
        int id = 0;
        try {
            jsonArray = new JSONArray(data);
            for (int i=0; i < jsonArray.length(); i++) {
                id = jsonArray.getJSONObject(i).getInt("id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        return id;
    }

    /**
     * Like the id lookup, only the last element counts: true when its "enabled" equals 1, false
     * for an empty array or any parse error.
     */
    public static boolean getStavExterníZarizení(String data) {
        JSONArray jsonArray;
        boolean stav = false;
        try {
            jsonArray = new JSONArray(data);
            for (int i=0; i < jsonArray.length(); i++) {
                stav = jsonArray.getJSONObject(i).getInt("enabled") == 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return stav;
    }

    /**
     * For each JSON element, finds the first device whose Typ equals the element's "id" and
     * updates it in place, then returns the same array it was given; elements with no matching
     * device are skipped.
     */
    public static ExterniZarizeni[] parseExterniZarizeni(String data, ExterniZarizeni[] externi, boolean tachometr) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(data);
            for (int i=0; i < jsonArray.length(); i++) {
                int typExterníJednotky = jsonArray.getJSONObject(i).getInt("id");

                for (ExterniZarizeni zarizeni : externi){
                    if (zarizeni.Typ == typExterníJednotky) {
                        // The current time formatted with the server pattern marks when the device
                        // state was last received.
                        zarizeni.lastInfoDate = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", new Date());
                        // "enabled" equal to 1 maps to on and any other value to off, and every
                        // matched device gets the same vybrane value from the tachometr argument.
                        zarizeni.stav = (jsonArray.getJSONObject(i).getInt("enabled") == 1) ? ExterniZarizeni.StavExternihoZarizeni.on : ExterniZarizeni.StavExternihoZarizeni.off;
                        zarizeni.vybrane = tachometr;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return externi;
    }
}
