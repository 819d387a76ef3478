/*
 * Exposes one SQLite file, data.db, to the app through a ContentProvider with fifteen tables, each
 * addressed by a URI whose path is the table name, plus a read-only path, usekygps, that joins
 * usekybody to useky. The static UriMatcher turns a URI into an int code. delete, getType, insert,
 * bulkInsert, query and update each switch on that code to pick the table, and throw
 * IllegalArgumentException for any other URI. Writes go through the DatabaseHelper created in
 * onCreate and then notify the content resolver, so cursors returned by query can refresh. The
 * helper creates every table on first open, and when the stored version is older than
 * DATABASE_VERSION it drops them all and recreates them empty.
 */
package cz.ixvovo.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import cz.ixvovo.android.KJPda;

/**
 * SQLite based ContentProvider
 *
 */
public class DatabaseProvider extends ContentProvider {
	
	/**
	 * SQLiteOpenHelper keeps this file in the app's own databases directory. Every table below
	 * lives in this one file.
	 */
	private static final String DATABASE_NAME = "data.db";
	/**
	 * Java runs static initializers in textual order, so this is set before the static block
	 * registers it with sUriMatcher. A URI with any other authority matches nothing, and every
	 * method then throws.
	 */
	public static final String AUTHORITY = KJPda.getProvideAuthority();
    /**
     * Raising this number makes DatabaseHelper.onUpgrade run on the next open, which deletes all
     * stored rows in every table, not only in the tables whose schema changed.
     */
    private static final int DATABASE_VERSION = 57;
    
	/// databazove tabulky
	private static final String TABLE_SEZNAM = "seznam";
	private static final String TABLE_VOZIDLO = "vozidlo";
	private static final String TABLE_ALERT = "alert";
	private static final String TABLE_TRASY = "trasy";
	private static final String TABLE_VYDAJE = "vydaje";
	private static final String TABLE_POLOHY = "polohy";
	private static final String TABLE_OBLIBENE_USEKY = "oblibeneuseky";
	private static final String TABLE_USEKY = "useky";
	private static final String TABLE_KOMUNIKACE = "komunikace";
	private static final String TABLE_USEKY_BODY = "usekybody";
	private static final String TABLE_SEZNAM_BODU = "seznamBodu";
	private static final String TABLE_HLASENI = "hlaseni";
	private static final String TABLE_CHAT_ZPRAVY = "chatzpravy";
	private static final String TABLE_CHAT_UZIVATELE = "chatuzivatele";
	private static final String TABLE_CHAT_NEPRECTENE_ZPRAVY = "chatneprectenezpravy";	
	
	
	// URI pro tabulky
	private static final int SEZNAM = 1;
	private static final int VOZIDLO = 2;
	private static final int ALERT = 3;
	private static final int TRASY = 4;
	private static final int VYDAJE = 5;
	private static final int POLOHY = 6;
	private static final int OBLIBENE_USEKY = 7;
	private static final int KOMUNIKACE = 8;
	private static final int USEKY = 9;
	private static final int USEKY_BODY = 10;
	private static final int USEKY_GPS = 11;
	private static final int SEZNAM_BODU = 12;
	private static final int HLASENI = 13;
	private static final int CHAT_ZPRAVY = 14;
	private static final int CHAT_UZIVATELE = 15;
	private static final int CHAT_NEPRECTENE_ZPRAVY = 16;
	
	
	//create tables
	private static final String CREATE_SEZNAM = "create table if not exists " +
			TABLE_SEZNAM + " (" +
			"_id integer primary key autoincrement," +
			"nazev text, " +
			"id text, " +
			"typPolozky int);";
	
	/**
	 * Because id is unique, insert for this table, which uses plain db.insert, fails on a repeated
	 * server id, and db.insert then returns -1. bulkInsert uses replace instead, so there the old
	 * row is deleted and the new one gets a fresh _id.
	 */
	private static final String CREATE_VOZIDLA = "create table if not exists " +
	TABLE_VOZIDLO + " (" +
	"_id integer primary key autoincrement," + //automaticka sql polozka
	"id integer unique," + //serverove id vozidla - je unikatni a nesmi se opakovat
	"nazev text," +
	"spz text," +
	"ridic text," +
	"oddeleni text," +
	"znacka text," +
	"jednotka integer," +
	"stav integer," +
	"druh integer," +
	"tarif integer," +
	"tachometer decimal," +
	"motohodiny decimal," +
	"NadrzPrimarni text, " +
	"NadrzSekundarni text," +
	"zamceno integer, " +
	"vychozi boolean, " +
	"vybrane boolean, " +
	"vicePozic boolean, " +
	"oblibene boolean, " +
	"externiJednotky blob, " +
	"ikonaId integer, " +
	"ikonaTyp integer, " +
	"rychlostLimit integer, " +
	"ikonaData blob, " +
	"mamotohodiny boolean, " +
	"matachometr boolean" +
	");";
	
	/**
	 * As in trasy, vydaje, polohy and hlaseni, only _id is unique here. The replace used by insert
	 * and bulkInsert therefore adds a new row, unless the values carry an existing _id, in which
	 * case that row is swapped out.
	 */
	private static final String CREATE_ALERTY = "create table if not exists " +
	TABLE_ALERT + " (" +
	"_id integer primary key autoincrement," +
	"id integer," +
	"historie integer," +
	"typ integer," +
	"typNazev text," +
	"nazev text," +
	"datum text," +
	"odeslanyText text," +
	"vozidloSpz text," +
	"vozidloNazev text" +
	");";
	
	private static final String CREATE_TRASY = "create table if not exists " +
	TABLE_TRASY + " (" +
	"_id integer primary key autoincrement, " +
	"id int, " +
	"ukoncena boolean," +
	"poznamka text, " +
	"ucel text, " +
	"zakazky text, " +
	"soukroma boolean, " +
	"delkaFiremni decimal, " +
	"delkaSoukroma decimal, " +
	"mistoVyjezdu text, " +
	"mistoPrijezdu text, " +
	"vyjezd text, " +
	"prijezd text, " +
	"ridic text, " +
	"ridicId text, " +
	"maxRychlost int, " +
	"identifikaceRidice int" +
	");";
	
	private static final String CREATE_VYDAJE = "create table if not exists " +
	TABLE_VYDAJE + " (" +
	"_id integer primary key autoincrement," +
	"id int, " +
	"datum text, " +
	"soukromy boolean, " +
	"nazev text, " +
	"popis text, " +
	"misto text, " +
	"menaId text, " +
	"sazbaDph decimal, " +
	"castkaZaklad decimal, " +
	"castkaDph decimal, " +
	"castkaCelkem decimal, " +
	"phm boolean, " +
	"pocetLitru decimal, " +
	"cenaLitr decimal, " +
	"typPalivaId int, " +
	" typPalivaNazev text, " +
	"zamek boolean, " +
	"ridic text, " +
	"ridicId text, " +
	"servisniUkonId text" +
	");";
	
	private static final String CREATE_POLOHY = "create table if not exists " +
	TABLE_POLOHY + " (" +
	"_id integer primary key autoincrement," +
	"datum text, " +
	"sirka real, " +
	"delka real, " +
	"rychlost integer" +
	");";
	
	/**
	 * The unique komunikaceId makes replace overwrite the earlier row for that komunikaceId
	 * instead of adding a second one.
	 */
	private static final String CREATE_OBLIBENE_USEKY = "create table if not exists " +
	TABLE_OBLIBENE_USEKY + " (" +
	"_id integer primary key autoincrement, " +
	"komunikaceId integer unique, " +
	"username text" +
	");";
	
	/**
	 * serverId is declared exactly "integer primary key", so SQLite uses it as the rowid. insert
	 * then returns the server id itself, and replace overwrites by server id. For example,
	 * serverId 42 yields a row URI ending in /42, but serverId 0 yields rowId 0, and insert
	 * returns null.
	 */
	private static final String CREATE_USEKY = "create table if not exists " +
	TABLE_USEKY + " (" +
	"propustnostProti real, " +
	"propustnostPri real, " +
	"serverId integer primary key, " +
	"komunikaceId integer, " +
	"poradiUseku integer" +
	");";
	
	/**
	 * serverId is not unique here, unlike in useky, so replacing with a serverId already present
	 * adds a duplicate row.
	 */
	private static final String CREATE_KOMUNIKACE = "create table if not exists " +
	TABLE_KOMUNIKACE + " (" +
	"_id integer primary key autoincrement, " +
	"serverId integer, " +
	"nazev text, " +
	"propustnost real, " +
	"pocetUseku integer" +
	");";
	
	/**
	 * usekId holds the useky.serverId of the segment the point belongs to. makeUsekyGPSQuery joins
	 * on exactly that pair.
	 */
	private static final String CREATE_USEKY_BODY = "create table if not exists " +
	TABLE_USEKY_BODY + " (" +
	"_id integer primary key autoincrement," +
	"latitude real, " +
	"longitude real, " +
	"usekId integer, " +
	"poradiBodu integer" +
	");";

	private static final String CREATE_SEZNAM_BODU = "create table if not exists " +
	TABLE_SEZNAM_BODU + " (" +
	"_id integer primary key autoincrement, " +
	"id int, " +
	"seznam text, " +
	"track_id int" +
	");";
	
	private static final String CREATE_HLASENI = "create table if not exists " +
	TABLE_HLASENI + " (" +
	"_id integer primary key autoincrement, " +
	"nadpis text,  " +
	"nadpisUrl text, " +
	"datum text, " +
	"uzivatel text, " +
	"popis text, " +
	"poloha boolean, " +
	"polohaX text, " +
	"polohaY text, " +
	"typ int, " +
	"vozidloId int, " +
	"nazevVozidlo text, " +
	"zvuk int" +
	");";
	
	/**
	 * With time as the text primary key, a second message carrying the same time string replaces
	 * the first through replace. The rowId returned by insert is SQLite's hidden rowid, not time.
	 */
	private static final String CREATE_CHAT_ZPRAVY = "create table if not exists " +
	TABLE_CHAT_ZPRAVY + " (" +
	"type integer, " +
	"to_all_users boolean, " +
	"`text` text, " + // `text` je v zpetnych uvozovkach, jinak to syntakticky narazi s typem text
	"sender text, " +
	"sender_name text, " +
	"recipients text, " + 
	"recipient_names text, " + 
	"time text primary key, " +	//nemame id, musime pridat primary key alespon na cas
	"unread boolean" + 
	");";
	
	/**
	 * api_id as primary key makes replace update a known user in place rather than duplicating it.
	 */
	private static final String CREATE_CHAT_UZIVATELE = "create table if not exists " +
	TABLE_CHAT_UZIVATELE + " (" +
	"api_id text primary key, " + 
	"name text, " +
	"selected boolean" +
	");";
	
	
	/**
	 * The type is "int", not exactly "integer", so SQLite does not make _id the rowid. _id still
	 * stays unique, so replace keeps one counter row per _id, while insert's returned URI carries
	 * the hidden rowid.
	 */
	private static final String CREATE_CHAT_NEPRECTENE_ZPRAVY = "create table if not exists " +
	TABLE_CHAT_NEPRECTENE_ZPRAVY + " (" +
	"_id int primary key, " + 
	"pocet_neprectenych int" +
	");";
	
	
	/**
	 * Inner class, so it can use the table and CREATE constants directly. The database file is
	 * opened only when getWritableDatabase or getReadableDatabase is first called.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {
				
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Every statement is "create table if not exists", so running this against a file that
			// already holds some tables only adds the missing ones.
			db.execSQL(CREATE_SEZNAM);
			db.execSQL(CREATE_VOZIDLA);
			db.execSQL(CREATE_ALERTY);
			db.execSQL(CREATE_TRASY);
			db.execSQL(CREATE_VYDAJE);
			db.execSQL(CREATE_POLOHY);
			db.execSQL(CREATE_OBLIBENE_USEKY);
			db.execSQL(CREATE_USEKY);
			db.execSQL(CREATE_KOMUNIKACE);
			db.execSQL(CREATE_USEKY_BODY);
			db.execSQL(CREATE_SEZNAM_BODU);
			db.execSQL(CREATE_HLASENI);
			db.execSQL(CREATE_CHAT_ZPRAVY);
			db.execSQL(CREATE_CHAT_UZIVATELE);
			db.execSQL(CREATE_CHAT_NEPRECTENE_ZPRAVY);
		}
		
		/**
		 * oldVersion is ignored, and every upgrade wipes all data. The drop list must name every
		 * table in onCreate, because a table left undropped would keep its old columns: its create
		 * statement skips existing tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEZNAM);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VOZIDLO);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALERT);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_TRASY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_VYDAJE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_POLOHY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_OBLIBENE_USEKY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USEKY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_KOMUNIKACE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_USEKY_BODY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEZNAM_BODU);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_HLASENI);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_ZPRAVY);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_UZIVATELE);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_NEPRECTENE_ZPRAVY);
			// Recreates the now-empty tables with the current schema, so the open that triggered
			// the upgrade sees every table.
			onCreate(db);
		}
	}
	
	/**
	 * Set in onCreate and shared by all CRUD methods. Each call asks it for the database rather
	 * than keeping its own handle.
	 */
	private DatabaseHelper dbHelper;
	
	/**
	 * Built once per process in the static block and shared by every instance of the provider.
	 */
	private static final UriMatcher sUriMatcher;
	
	static {
		// Paths not registered below return NO_MATCH, which lands in each switch's default branch.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, TABLE_SEZNAM, SEZNAM);
		sUriMatcher.addURI(AUTHORITY, TABLE_VOZIDLO, VOZIDLO);
		sUriMatcher.addURI(AUTHORITY, TABLE_ALERT, ALERT);
		sUriMatcher.addURI(AUTHORITY, TABLE_TRASY, TRASY);
		sUriMatcher.addURI(AUTHORITY, TABLE_VYDAJE, VYDAJE);
		sUriMatcher.addURI(AUTHORITY, TABLE_POLOHY, POLOHY);
		sUriMatcher.addURI(AUTHORITY, TABLE_OBLIBENE_USEKY, OBLIBENE_USEKY);
		sUriMatcher.addURI(AUTHORITY, TABLE_KOMUNIKACE, KOMUNIKACE);
		sUriMatcher.addURI(AUTHORITY, TABLE_USEKY, USEKY);
		sUriMatcher.addURI(AUTHORITY, TABLE_USEKY_BODY, USEKY_BODY);
		sUriMatcher.addURI(AUTHORITY, TABLE_SEZNAM_BODU, SEZNAM_BODU);
		// usekygps neni tabulka, cte se spojenim usekybody a useky
		sUriMatcher.addURI(AUTHORITY, "usekygps", USEKY_GPS);
		sUriMatcher.addURI(AUTHORITY, TABLE_HLASENI, HLASENI);		
		sUriMatcher.addURI(AUTHORITY, TABLE_CHAT_ZPRAVY, CHAT_ZPRAVY);
		sUriMatcher.addURI(AUTHORITY, TABLE_CHAT_UZIVATELE, CHAT_UZIVATELE);
		sUriMatcher.addURI(AUTHORITY, TABLE_CHAT_NEPRECTENE_ZPRAVY, CHAT_NEPRECTENE_ZPRAVY);
	}
	
	/**
	 * Deletes from the table chosen by the URI path. Per SQLiteDatabase.delete, a null selection
	 * removes every row of that table. Returns the affected row count, and usekygps is rejected
	 * because it has no table.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		final int match = sUriMatcher.match(uri);
		switch (match){
		case SEZNAM:
			count = db.delete(TABLE_SEZNAM, selection, selectionArgs);
			break;
		case VOZIDLO:
			count = db.delete(TABLE_VOZIDLO, selection, selectionArgs);
			break;
		case ALERT:
			count = db.delete(TABLE_ALERT, selection, selectionArgs);
			break;
		case TRASY:
			count = db.delete(TABLE_TRASY, selection, selectionArgs);
			break;
		case VYDAJE:
			count = db.delete(TABLE_VYDAJE, selection, selectionArgs);
			break;
		case POLOHY:
			count = db.delete(TABLE_POLOHY, selection, selectionArgs);
			break;	
		case OBLIBENE_USEKY:
			count = db.delete(TABLE_OBLIBENE_USEKY, selection, selectionArgs);
			break;
		case KOMUNIKACE:
			count = db.delete(TABLE_KOMUNIKACE, selection, selectionArgs);
			break;	
		case USEKY:
			count = db.delete(TABLE_USEKY, selection, selectionArgs);
			break;
		case USEKY_BODY:
			count = db.delete(TABLE_USEKY_BODY, selection, selectionArgs);
			break;		
		case SEZNAM_BODU:
			count = db.delete(TABLE_SEZNAM_BODU, selection, selectionArgs);
			break;		
		case HLASENI:
			count = db.delete(TABLE_HLASENI, selection, selectionArgs);
			break;				
		case CHAT_ZPRAVY:
			count = db.delete(TABLE_CHAT_ZPRAVY, selection, selectionArgs);
			break;
		case CHAT_UZIVATELE:
			count = db.delete(TABLE_CHAT_UZIVATELE, selection, selectionArgs);
			break;		
		case CHAT_NEPRECTENE_ZPRAVY:
			count = db.delete(TABLE_CHAT_NEPRECTENE_ZPRAVY, selection, selectionArgs);
			break;			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers of the table URI are told even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
		
	/**
	 * Every URI names a whole table and never a single row, so each type returned is a dir type.
	 * usekygps gets one too, although only query accepts it.
	 */
	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
		case SEZNAM:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_SEZNAM;
		case VOZIDLO:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_VOZIDLO;
		case ALERT:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_ALERT;
		case TRASY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_TRASY;
		case VYDAJE:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_VYDAJE;
		case POLOHY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_POLOHY;
		case OBLIBENE_USEKY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_OBLIBENE_USEKY;
		case KOMUNIKACE:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_KOMUNIKACE;
		case USEKY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_USEKY;
		case USEKY_BODY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_USEKY_BODY;
		case USEKY_GPS:
			return"vnd.android.cursor.dir/vnd.kaktus.usekygps";
		case SEZNAM_BODU:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_SEZNAM_BODU;
		case HLASENI:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_HLASENI;	
		case CHAT_ZPRAVY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_CHAT_ZPRAVY;
		case CHAT_UZIVATELE:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_CHAT_UZIVATELE;
		case CHAT_NEPRECTENE_ZPRAVY:
			return"vnd.android.cursor.dir/vnd.kaktus." + TABLE_CHAT_NEPRECTENE_ZPRAVY;
			
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}
	
	/**
	 * seznam and vozidlo use plain insert, which fails on a unique-key conflict, while all other
	 * tables use replace, which deletes the conflicting row first. The returned URI is built from
	 * each table's Meta CONTENT_URI, not from the incoming uri.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long rowId;
		Uri contentUri;
		final int match = sUriMatcher.match(uri);
		switch (match){
		case SEZNAM:
			rowId= db.insert(TABLE_SEZNAM, null, initialValues);
			contentUri = SeznamMeta.CONTENT_URI;
			break;
		case VOZIDLO:
			rowId= db.insert(TABLE_VOZIDLO, null, initialValues);
			contentUri = VozidloMeta.CONTENT_URI;
			break;
		case ALERT:
			rowId= db.replace(TABLE_ALERT, null, initialValues);
			contentUri = AlertMeta.CONTENT_URI;
			break;
		case TRASY:
			rowId= db.replace(TABLE_TRASY, null, initialValues);
			contentUri = TrasyMeta.CONTENT_URI;
			break;
		case VYDAJE:
			rowId= db.replace(TABLE_VYDAJE, null, initialValues);
			contentUri = VydajeMeta.CONTENT_URI;
			break;
		case POLOHY:
			rowId= db.replace(TABLE_POLOHY, null, initialValues);
			contentUri = PolohyMeta.CONTENT_URI;
			break;			
		case OBLIBENE_USEKY:
			rowId= db.replace(TABLE_OBLIBENE_USEKY, null, initialValues);
			contentUri = OblibeneUsekyMeta.CONTENT_URI;
			break;
		case KOMUNIKACE:
			rowId= db.replace(TABLE_KOMUNIKACE, null, initialValues);
			contentUri = KomunikaceMeta.CONTENT_URI;
			break;
		case USEKY:
			rowId= db.replace(TABLE_USEKY, null, initialValues);
			contentUri = UsekyMeta.CONTENT_URI;
			break;
		case USEKY_BODY:
			rowId= db.replace(TABLE_USEKY_BODY, null, initialValues);
			contentUri = UsekyBodyMeta.CONTENT_URI;
			break;
		case SEZNAM_BODU:
			rowId= db.replace(TABLE_SEZNAM_BODU, null, initialValues);
			contentUri = SeznamBoduMeta.CONTENT_URI;
			break;	
		case HLASENI:
			rowId= db.replace(TABLE_HLASENI, null, initialValues);
			contentUri = HlaseniMeta.CONTENT_URI;
			break;			
		case CHAT_ZPRAVY:
			rowId= db.replace(TABLE_CHAT_ZPRAVY, null, initialValues);
			contentUri = ChatMeta.CONTENT_URI_ZPRAVY;
			break;
		case CHAT_UZIVATELE:
			rowId= db.replace(TABLE_CHAT_UZIVATELE, null, initialValues);
			contentUri = ChatMeta.CONTENT_URI_UZIVATELE;
			break;
		case CHAT_NEPRECTENE_ZPRAVY:
			rowId= db.replace(TABLE_CHAT_NEPRECTENE_ZPRAVY, null, initialValues);
			contentUri = ChatMeta.CONTENT_URI_NEPRECTENE_ZPRAVY;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// db.insert and db.replace return -1 on failure. A failed write therefore returns null and
		// sends no notification, as does a zero rowid, such as serverId 0 in useky.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(contentUri,
					rowId);
			// Only the new row's URI is notified, unlike delete, update and bulkInsert, which
			// notify the table URI.
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}
		return null;
	}
	
	/**
	 * Creating the helper does not open the file, so onCreate stays cheap. A failing open surfaces
	 * later, inside the first CRUD call.
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
		}
	
	/**
	 * values must not be null, because values.length is read first. The returned count is that
	 * length whatever the per-row results, so 3 values give 3 even if a row failed. An empty array
	 * writes nothing, still notifies, and returns 0.
	 */
	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		
		//value musi mit stejnou velikost jako count
		int count = values.length;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String tableName;
		final int match = sUriMatcher.match(uri);
		switch (match) {
		case SEZNAM:
			tableName = TABLE_SEZNAM;
			break;
		case VOZIDLO:
			tableName = TABLE_VOZIDLO;
			break;
		case ALERT:
			tableName = TABLE_ALERT;
			break;
		case TRASY:
			tableName = TABLE_TRASY;
			break;
		case VYDAJE:
			tableName = TABLE_VYDAJE;
			break;
		case POLOHY:
			tableName = TABLE_POLOHY;
			break;
		case OBLIBENE_USEKY:
			tableName = TABLE_OBLIBENE_USEKY;
			break;
		case KOMUNIKACE:
			tableName = TABLE_KOMUNIKACE;
			break;
		case USEKY:
			tableName = TABLE_USEKY;
			break;	
		case USEKY_BODY:
			tableName = TABLE_USEKY_BODY;
			break;
		case SEZNAM_BODU:
			tableName = TABLE_SEZNAM_BODU;
			break;			
		case HLASENI:
			tableName = TABLE_HLASENI;
			break;
		case CHAT_ZPRAVY:
			tableName = TABLE_CHAT_ZPRAVY;
			break;
		case CHAT_UZIVATELE:
			tableName = TABLE_CHAT_UZIVATELE;
			break;
		case CHAT_NEPRECTENE_ZPRAVY:
			tableName = TABLE_CHAT_NEPRECTENE_ZPRAVY;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
			}
		// InsertHelper prepares one statement for tableName and reuses it for every row. Unlike
		// insert, every table here, seznam and vozidlo included, goes through replace.
		DatabaseUtils.InsertHelper helper = new DatabaseUtils.InsertHelper(db, tableName);
		// All rows commit together. If a replace throws, setTransactionSuccessful is skipped, so
		// endTransaction rolls every row back.
		db.beginTransaction();
		try {
			// do the inserts
			for (ContentValues value : values) {
				helper.replace(value);
			}
			db.setTransactionSuccessful();
		} finally {
			// Runs on success and on exception alike, so the transaction is always ended and the
			// compiled statement released.
			db.endTransaction();
			helper.close();
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
		}
	
	/**
	 * The URI only selects the table. Projection, selection, args and sortOrder go to SQLite
	 * unchanged. usekygps leaves qb without a table, because its rows come from makeUsekyGPSQuery.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		switch (sUriMatcher.match(uri)) {
		case SEZNAM:
			qb.setTables(TABLE_SEZNAM);
			break;
		case VOZIDLO:
			qb.setTables(TABLE_VOZIDLO);
			break;
		case ALERT:
			qb.setTables(TABLE_ALERT);
			break;
		case TRASY:
			qb.setTables(TABLE_TRASY);
			break;
		case VYDAJE:
			qb.setTables(TABLE_VYDAJE);
			break;
		case POLOHY:
			qb.setTables(TABLE_POLOHY);
			break;
		case OBLIBENE_USEKY:
			qb.setTables(TABLE_OBLIBENE_USEKY);
			break;
		case KOMUNIKACE:
			qb.setTables(TABLE_KOMUNIKACE);
			break;		
		case USEKY:
			qb.setTables(TABLE_USEKY);
			break;
		case USEKY_BODY:
			qb.setTables(TABLE_USEKY_BODY);
			break;
		case SEZNAM_BODU:
			qb.setTables(TABLE_SEZNAM_BODU);
			break;
		case HLASENI:
			qb.setTables(TABLE_HLASENI);
			break;
		case CHAT_ZPRAVY:
			qb.setTables(TABLE_CHAT_ZPRAVY);
			break;
		case CHAT_UZIVATELE:
			qb.setTables(TABLE_CHAT_UZIVATELE);
			break;
		case CHAT_NEPRECTENE_ZPRAVY:
			qb.setTables(TABLE_CHAT_NEPRECTENE_ZPRAVY);
			break;
		case USEKY_GPS:
			//pouzivam makeUsekyGPSQuery
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// A readable database is asked for, so a query alone can open the file and run onCreate or
		// onUpgrade.
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		//pro usek GPS pouzivam Custom query, jinak jen SQLIteQuery
		Cursor c;
		// Matches the URI a second time to choose between the builder and the raw join. The switch
		// above has already rejected unknown URIs.
		if (sUriMatcher.match(uri) != USEKY_GPS) {
			c = qb.query(db, projection, 
					selection, 
					selectionArgs, 
					null,
					null, 
					sortOrder);
		}
		else {
			c = makeUsekyGPSQuery(db, selection, selectionArgs, sortOrder);
		}
		// The cursor is watched for notifications on this URI. No write method here accepts the
		// usekygps path, so none of them notifies a usekygps cursor.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;	
	}
	
	// vlastni query pro usekyGPS z tabulek usekyBody a useky
	private Cursor makeUsekyGPSQuery(SQLiteDatabase db, String selection, String[] selectionArgs, String sortOrder) {
		// The projection argument never reaches this method: the five columns are fixed. Names are
		// unqualified, which works because each appears in only one of the two tables.
		StringBuilder query = new StringBuilder();		
		// An inner join, so points whose usekId has no matching useky row are left out.
		query.append("SELECT latitude,longitude,propustnostPri,propustnostProti,serverId FROM usekybody JOIN useky ON usekId=serverId");
		// selection is pasted in verbatim, and its ? placeholders are bound by rawQuery from
		// selectionArgs. For example, "serverId=?" with {"42"} and sortOrder "poradiBodu" gives
		// "... ON usekId=serverId WHERE serverId=? ORDER BY poradiBodu" and returns the points of
		// segment 42 in order.
		query.append((selection == null)?"":" WHERE " + selection);
		query.append((sortOrder != null)?(" ORDER BY " + sortOrder):(""));
		return (db.rawQuery(query.toString(), selectionArgs));		
	}
	
	/**
	 * Updates the table chosen by the URI path, and per SQLiteDatabase.update a null selection
	 * changes every row. Returns the affected count and, like delete, notifies the table URI even
	 * when nothing changed.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = 0;
		final int match = sUriMatcher.match(uri);
		switch (match){
		case SEZNAM:
			count = db.update(TABLE_SEZNAM, values, selection, selectionArgs);
		break;
		case VOZIDLO:
			count = db.update(TABLE_VOZIDLO,values, selection, selectionArgs);
			break;
		case ALERT:
			count = db.update(TABLE_ALERT,values, selection, selectionArgs);
			break;
		case TRASY:
			count = db.update(TABLE_TRASY,values, selection, selectionArgs);
			break;
		case VYDAJE:
			count = db.update(TABLE_VYDAJE,values, selection, selectionArgs);
			break;
		case POLOHY:
			count = db.update(TABLE_POLOHY,values, selection, selectionArgs);
			break;		
		case OBLIBENE_USEKY:
			count = db.update(TABLE_OBLIBENE_USEKY,values, selection, selectionArgs);
			break;
		case KOMUNIKACE:
			count = db.update(TABLE_KOMUNIKACE,values, selection, selectionArgs);
			break;
		case USEKY:
			count = db.update(TABLE_USEKY,values, selection, selectionArgs);
			break;
		case USEKY_BODY:
			count = db.update(TABLE_USEKY_BODY,values, selection, selectionArgs);
			break;
		case SEZNAM_BODU:
			count = db.update(TABLE_SEZNAM_BODU,values, selection, selectionArgs);
			break;
		case HLASENI:
			count = db.update(TABLE_HLASENI,values, selection, selectionArgs);
			break;
		case CHAT_ZPRAVY:
			count = db.update(TABLE_CHAT_ZPRAVY,values, selection, selectionArgs);
			break;
		case CHAT_UZIVATELE:
			count = db.update(TABLE_CHAT_UZIVATELE,values, selection, selectionArgs);
			break;
		case CHAT_NEPRECTENE_ZPRAVY:
			count = db.update(TABLE_CHAT_NEPRECTENE_ZPRAVY,values, selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
