/*
 * Builds and sends the server requests used by screens that support hlášení: an access check,
 * initialization with the device's time-zone offset, loading for the current moment, the unread
 * message count, and the timestamp of the last read message. Every method puts the session id from
 * SharedSettingsHelper into a JSONObject, adds its own fields and passes it to NetworkUtils with a
 * distinct KJPDARequestType. The reply arrives asynchronously in the given listener, and the
 * caller tells responses apart by that type. If building the JSON throws a JSONException, the
 * trace is printed and no request is sent.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import cz.ixvovo.android.R;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sdružuje metody, které jsou společné pro obrazovky s podporou hlášení
 */
public class HlaseniMetody {

    public static final String TAG = "HlaseniMetody";

    public static final byte TYP_APLIKACE = 0;

    /**
     * Ověří, zda má uživatel vůbec přístup k zadávání hlášení.
     * @param fragmentManager
     * @param kjpdaListener
     */
    public static void overPristupHlaseni(final FragmentManager fragmentManager, final KJPDARequest.KJPDAListener kjpdaListener){
        JSONObject request;
        try {
            request = new JSONObject();

            // The session id is read when the method is called, so each request carries whatever
            // session is stored under "sessionId" at that moment.
            request.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));

            NetworkUtils.INSTANCE.makeRequest(request, kjpdaListener, KJPDARequest.KJPDARequestType.overPristupHlaseni);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Inicializuje hlášení a odešle posun časového pásma v hodinách.
     * @param fragmentManager
     * @param kjpdaListener
     */
    public static void inicializaceHlaseni(final FragmentManager fragmentManager, final KJPDARequest.KJPDAListener kjpdaListener){

        JSONObject request;

        int posunCasu;

        try {
            request = new JSONObject();

            TimeZone tz = TimeZone.getDefault();

            Date now = new Date();

            // The offset is taken at the current instant, so it includes daylight saving time, and
            // integer division truncates it to whole hours. For example, 7,200,000 ms gives 2, and
            // a +5:30 zone gives 19,800,000 ms, which becomes 5 because the half hour is dropped.
            posunCasu = tz.getOffset(now.getTime()) / 1000 / 60 / 60;

            request.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
            request.put("posun", posunCasu);

            NetworkUtils.INSTANCE.makeRequest(request, kjpdaListener, KJPDARequest.KJPDARequestType.hlaseniInicializace);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Vyžádá si hlášení k aktuálnímu datu.
     *
     * @param fragmentManager
     * @param kjpdaListener
     */
    public static void nacistHlaseni(final FragmentManager fragmentManager, final KJPDARequest.KJPDAListener kjpdaListener) {
        Log.d(TAG, "nacistHlaseni");

        // Only this request switches the shared dialog to the loading message; the other requests
        // in this class run without changing it.
        DialogHelper.INSTANCE.changeMessage(R.string.loadingData, fragmentManager);

        JSONObject request;
        try {
            String date;
            // The timestamp is the device's local time, with no zone suffix and no milliseconds.
            date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());

            request = new JSONObject();
            request.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
            request.put("datum", date);

            NetworkUtils.INSTANCE.makeRequest(request, kjpdaListener, KJPDARequest.KJPDARequestType.hlaseniNacist);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Vyžádá si aktuální počet nepřečtených zpráv.
     * @param fragmentManager
     * @param kjpdaListener
     */
    public static void hlaseniPocetNeprectenychZprav(
            final FragmentManager fragmentManager, final KJPDARequest.KJPDAListener kjpdaListener){
        JSONObject request;
        try {
            request = new JSONObject();

            request.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
            NetworkUtils.INSTANCE.makeRequest(request, kjpdaListener, KJPDARequest.KJPDARequestType.hlaseniPocetNeprectenychZprav);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Tells the server when the last message was read, using the first date that
     * HlaseniMeta.getFirstDatum returns from the local database. The stored text is parsed with
     * milliseconds and resent in the T-separated form without them, so a time ending in
     * 10:15:30.250 is sent as 10:15:30.
     */
    public static void hlaseniAktualizovatPrectene(ContentResolver cr, KJPDARequest.KJPDAListener kjpdaListener){
        // Získáme datum z lokální DB
        String dateString = HlaseniMeta.getFirstDatum(cr);
        Log.d(TAG, "FCM - získané datum: " + dateString);

        // The date starts as the current time, so if the stored text cannot be parsed the request
        // still goes out, carrying the moment of the call.
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        try {
            date = sdf.parse(dateString);
        } catch (ParseException e){
            Log.e(TAG, "hlaseniAktualizovatPrectene() - String conversion to date error: ", e);
        }
        dateString = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
        Log.d(TAG, "hlaseniAktualizovatPrectene() - " + dateString);
        JSONObject request;

        try{
            request = new JSONObject();

            request.put("session_id", SharedSettingsHelper.INSTANCE.getValueString("sessionId"));
            request.put("datum_posledni_prectene_zpravy", dateString);

            NetworkUtils.INSTANCE.makeRequest(request, kjpdaListener, KJPDARequest.KJPDARequestType.hlaseniAktualizovatPrectene);
        } catch (JSONException e){
            e.printStackTrace();
        }
    }
}
