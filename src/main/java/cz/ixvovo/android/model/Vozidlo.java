/*
 * Models one vehicle as a serializable bag of public fields and sends the server requests about
 * it. Nearly every request method follows the same path: set the shared progress-dialog message,
 * build a JSONObject keyed by this vehicle's ID, and pass it to NetworkUtils with a request type,
 * so results arrive through the supplied listener. The nested Nadrz parses tank JSON and renders
 * its level and icon. Lock handling needs a call order: setStavUzamceno derives StavZamceno from
 * Zamceno, which setAlertZamekVozidla then reads. getAlertZamekVozidla clears the shared "reaut"
 * flag, which makes getStavTachometru pause.
 */
package cz.ixvovo.android.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.SaveTask.SaveTaskType;
import cz.ixvovo.android.common.SharedSettingsHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.KJPDARequest.KJPDARequestType;
import cz.ixvovo.android.network.NetworkUtils;

import java.io.Serializable;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"UnusedDeclaration", "SpellCheckingInspection", "Convert2Lambda"})
public class Vozidlo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = "Vozidlo";

    // Server-side vehicle identifier; it is sent as "vozidlo_id" by the request methods and is the
    // only field equals compares.
    public int ID;
    public String Nazev = "";
    public int _ID;
    public String Znacka;
    public String Spz;
    public String Oddeleni;
    public int IkonaID;
    public int IkonaTyp;
    // Ordinal into StavVozidla, as getDrawableBigState indexes StavVozidla.values() with it.
    public int Stav;
    public int Druh;
    // Nullable three-state lock flag; null means the lock state is unknown and maps to Nedostupne
    // in setStavUzamceno.
    public Boolean Zamceno;
    public int RychlostLimit;
    public int Tarif;
    public double Motohodiny;
    public double Tachometr;
    public boolean MaTachometr;
    public boolean MaMotohodiny;
    public String Ridic;
    public Nadrz nadrzPrimarni;
    public Nadrz nadrzSekundarni;
    public boolean Vybrane;
    // The transient fields here and below are skipped by Java serialization, so a deserialized
    // copy has them null until they are filled again.
    public transient Pozice posledniPozice;
    public transient Trasa posledniTrasa;
    public boolean Vychozi;
    public byte[] IkonaData;
    public int Jednotka;
    public boolean oblibene;
    public transient ExterniZarizeni[] zarizeni;
    public boolean VicePozic;
    public boolean zobrazeniViceJednotek;

    // Derived from Zamceno by setStavUzamceno and read by setAlertZamekVozidla; it stays null
    // until setStavUzamceno runs.
    public StavZamkuVozidla StavZamceno;

    public enum DruhVozidla {
        OsobniAutomobil,
        NakladniVozidlo,
        PracovniStroj,
        Motocykl,
        Traktor,
        Autobus,
        Jerab,
        UzitkoveVozidlo,
        OsobniJednotka,
        Objekt,
        Kontejner,
        Naves,
        Prives,
        Vagon,
        Lod,
        Letadlo,
        Vlak,
        Ostatni
    }

    public enum TarifVozidla {
        Lite,
        Standard,
        Bussiness
    }

    public enum StavVozidla {
        Aktivni,
        Suspendace,
        Deaktivace,
        Montaz,
        Premontaz,
        Demontaz,
        ZmenaVerze,
        Offline
    }

    public enum StavZamkuVozidla {
        Uzamceno,
        Odemceno,
        Nedostupne
    }

    public Vozidlo() {
    }

    public static class Nadrz implements Serializable {
        public Double Stav;
        public Integer Typ;
        public String Jednotka;
        public boolean Primarni;

        /**
         * Falls back to "0", the decimal char, "0" when Stav is null, e.g. "0,0" for ','.
         * Otherwise Double.toString output gets its '.' replaced, so 12.5 with ',' and Jednotka
         * "l" gives "12,5 l". Large values keep the exponent form, e.g. "1,0E7".
         */
        public String getFuelValue(char decimal, boolean unit) {
            String value = "0" + decimal + "0";
            if (Stav != null)
                value = this.Stav.toString().replace('.', decimal);
            return unit && Jednotka != null ? value + " " + Jednotka : value;
        }

        @DrawableRes
        private int getIcon(boolean smallIcon) {
            return smallIcon ? R.drawable.ic_seznam_vozidel_nadrz_small : R.drawable.ic_seznam_vozidel_nadrz;
        }

        /**
         * Typ 2 selects the battery drawable; null, 0, 1 and any other value fall back to the tank
         * drawable in the requested size.
         */
        public Drawable getIcon(Context context, boolean smallIcon) {
            if (Typ == null) {
                return ContextCompat.getDrawable(context, getIcon(smallIcon));
            }
            switch (Typ) {
                case 2:
                    return ContextCompat.getDrawable(
                            context,
                            smallIcon ? R.drawable.ic_vehicle_list_battery_small : R.drawable.ic_vehicle_list_battery
                    );
                case 0:
                case 1:
                default:
                    return ContextCompat.getDrawable(context, getIcon(smallIcon));
            }
        }

        /**
         * Prints "null" explicitly for each nullable wrapper so a missing value is visible in
         * logs.
         */
        public String toString() {
            return "Nadrz" + (Primarni ? "Primarni" : "Sekundarni") + "{" +
                    "Stav=" + (Stav != null ? Stav.toString() : "null") +
                    ", Typ=" + (Typ != null ? Typ.toString() : "null") +
                    ", Jednotka='" + (Jednotka != null ? Jednotka : "null") + '\'' +
                    ", Primarni=" + Primarni +
                    '}';
        }

        /**
         * Round-trips through the string form so the object and string paths share one parser.
         */
        public static Nadrz createFromJson(JSONObject js) {
            return js == null ? null : createFromJsonString(js.toString());
        }

        /**
         * Returns null for null, empty or a literal "null" (any case), and also when the text is
         * not valid JSON, because n is still null when the constructor throws. Primarni is never
         * read from JSON and stays false.
         */
        public static Nadrz createFromJsonString(String js) {
            if (js == null || js.isEmpty() || js.equalsIgnoreCase("null"))
                return null;
            Nadrz n = null;
            try {
                JSONObject o = new JSONObject(js);
                n = new Nadrz();
                // optDouble yields NaN when "Stav" is missing or not numeric. The autoboxed value
                // is never null, so the NaN test is what leaves Stav null.
                Double d = o.optDouble("Stav");
                if (d != null && !d.isNaN())
                    n.Stav = d;
                // -1 marks a missing "Typ", so a real -1 from the server also leaves Typ null.
                int i = o.optInt("Typ", -1);
                if (i != -1)
                    n.Typ = i;
                // optString returns an empty string for a missing key, so Jednotka becomes ""
                // rather than null. getFuelValue then appends a trailing space when a unit is
                // requested.
                String s = o.optString("Jednotka");
                if (s != null)
                    n.Jednotka = s;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return n;
        }
    }

    public void getAlertZamekVozidla(Context context, KJPDARequest.KJPDAListener listener, KJPDARequestType type) {
        Log.e("Zamek", "ZamekVozidla");
        // Clears the shared "reaut" flag before the request. getStavTachometru reads this flag and
        // waits one second while it is false.
        SharedSettingsHelper.INSTANCE.saveValueBoolean("reaut", false);
        Log.e("Start", String.valueOf(SharedSettingsHelper.INSTANCE.getValueBoolean("reaut")));
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, type);
        } catch (JSONException e) {
            Log.e(TAG, "getAlertZamekVozidla: ", e);
        }
    }

    // Requests the opposite of the current lock state. Odemceno sends "zamceno" as the string
    // "true". Uzamceno, Nedostupne and a null StavZamceno all send "false", so setStavUzamceno
    // should run first.
    public void setAlertZamekVozidla(FragmentManager fragmentManager, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingVehicleAlet, fragmentManager);
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            if (StavZamceno == StavZamkuVozidla.Odemceno) {
                message.put("zamceno", "true");
            } else {
                message.put("zamceno", "false");
            }
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.setAlertZamekVozidla);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    // Sends an empty message, because the default vehicle is not tied to an instance; no progress
    // message is set.
    public static void getVychoziVozidlo(KJPDARequest.KJPDAListener listener) {
        try {
            JSONObject message = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.vychoziVozidlo);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    public static void getSeznamVozidel(final FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.maps_loading_car_list, fm);
        try {
            JSONObject message = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.seznamVozidel);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    public static void getSeznamRidicu(final FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingDriverList, fm);
        try {
            JSONObject message = new JSONObject();
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.seznamRidicu);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    public void getSeznamPaliv(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingFuelList, fm);
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.seznamPaliv);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    public void getSeznamServisnichUkonu(final FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingServisList, fm);
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.seznamServisnichUkonu);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    // Sends all ids in one "vozidla_id" array, so an empty array yields a request with an empty
    // list. The progress message is shown only when showProgress is set.
    public static void getVicePozic(FragmentManager fm, KJPDARequest.KJPDAListener listener, int[] ids, boolean showProgress) {
        try {
            if (showProgress)
                DialogHelper.INSTANCE.changeMessage(R.string.loadingLastPositions, fm);
            JSONObject message = new JSONObject();
            JSONArray ja = new JSONArray();
            for (int id : ids) {
                ja.put(id);
            }
            message.put("vozidla_id", ja);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.posledniPoziceViceVozidel);
        } catch (JSONException e) {
            Log.e(TAG, "error", e);
        }
    }

    public void getPosledniPozice(FragmentManager fm, KJPDARequest.KJPDAListener listener, boolean showProgress) {
        if (showProgress)
            DialogHelper.INSTANCE.changeMessage(R.string.loadingLastPosition, fm);
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.posledniPozice);
        } catch (JSONException e) {
            Log.e("ActivityTabHost", "getPosledniPozice: ", e);
        }
    }

    // Unlike its siblings, this goes through a SaveTask of type trasa rather than NetworkUtils. It
    // hands both the message and the simplify flag to execute, and reports through an
    // OnSaveTaskEndListener.
    public void getPosledniTrasa(FragmentManager fm, SaveTask.OnSaveTaskEndListener listener, boolean simplify, boolean showProgress) {
        if (showProgress)
            DialogHelper.INSTANCE.changeMessage(R.string.loadingTrack, fm);
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);

            SaveTask fst = new SaveTask(null, listener, SaveTaskType.trasa);
            fst.execute(message, simplify);
        } catch (JSONException e) {
            Log.e("vozidlo", "error", e);
        }
    }

    public void getStavTachometru(FragmentManager fm, KJPDARequest.KJPDAListener listener) {

        DialogHelper.INSTANCE.changeMessage(R.string.loadingTachometr, fm);
        // While "reaut" is false, for example after getAlertZamekVozidla, the calling thread
        // sleeps 1000 ms before sending. An interrupt is only logged, and the request is still
        // sent.
        final boolean dialog = SharedSettingsHelper.INSTANCE.getValueBoolean("reaut");
        if (!dialog) {
            try {
                Log.e("MESSAGE", "MESSAGE - SharedSettingHelper.INSTANCE");
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.e("MESSAGE", "MESSAGE - InterruptedException");
            }
        }


        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.stavTachometru);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    public void getStavNadrze(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingFuelTank, fm);

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.stavNadrze);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    public void getStavNadrzePosledniTrasa(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingFuelTank, fm);

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.stavNadrzePosledniTrasa);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    // Asks for tracks in a window ending now and starting 30 days earlier, both formatted by
    // Utils.getTimeForServer with millisecond precision.
    public void getTrasy(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.loadingTracks, fm);

        final GregorianCalendar c = new GregorianCalendar();

        c.setTimeInMillis(c.getTimeInMillis());
        String datumDo = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", c.getTime());
        // 30*24*60*60 is 2,592,000 as an int, and multiplying by 1000L makes it a long
        // 2,592,000,000 ms. As int arithmetic this would overflow past 2,147,483,647 and go
        // negative.
        long offset = 30 * 24 * 60 * 60 * 1000L;
        c.setTimeInMillis(c.getTimeInMillis() - offset);
        String datumOd = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", c.getTime());

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("datum_od", datumOd);
            message.put("datum_do", datumDo);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.trasy);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    // Uses the same 30-day window as getTrasy, but for cost records.
    public void getVydaje(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingCosts, fm);
        final GregorianCalendar c = new GregorianCalendar();

        c.setTimeInMillis(c.getTimeInMillis());
        String datumDo = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", c.getTime());
        long offset = 30 * 24 * 60 * 60 * 1000L;
        c.setTimeInMillis(c.getTimeInMillis() - offset);
        String datumOd = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", c.getTime());

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("datum_od", datumOd);
            message.put("datum_do", datumDo);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.vydaje);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    // Sends the vehicle kind (Druh) as well, so the default cost values can depend on the vehicle
    // type.
    public void getVychoziVydaj(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadBasicCost, fm);

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("druh", Druh);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.vydajVychoziHodnoty);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    public void vratExterniZarizeni(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
        DialogHelper.INSTANCE.changeMessage(R.string.downloadingExternalUnits, fm);

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.vratExterniZarizeni);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    // Includes the application's session id and a "gprs" flag taken from toKaktus, together with
    // the vehicle ID.
    public void getStavExternichJednotek(FragmentManager fm, KJPDARequest.KJPDAListener listener, boolean toKaktus) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, fm);

        JSONObject message = new JSONObject();
        try {
            message.put("vozidlo_id", ID);
            message.put("gprs", toKaktus);
            message.put("session_id", Utils.getSessionId(KJPda.getApplication()));
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.stavExternichZarizeni);
        } catch (JSONException e) {
            Log.e("Vozidlo", "error", e);
        }
    }

    // Sets the progress message once, then routes to the primary or secondary variant. The
    // variants differ in the "primarni" flag and the request type.
    public void setStavNadrze(FragmentManager fm, KJPDARequest.KJPDAListener listener, double value, boolean primary) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingAction, fm);
        if (primary) {
            setStavNadrzePrimarni(fm, listener, value);
        } else {
            setStavNadrzeSekundarni(fm, listener, value);
        }
    }

    private void setStavNadrzePrimarni(FragmentManager fm, KJPDARequest.KJPDAListener listener, double value) {
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("stav_nadrze", value);
            message.put("primarni", true);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.setStavNadrzePrimarni);
        } catch (JSONException ex) {
            Log.e(TAG, "setStavNadrzePrimarni: ", ex);
            // Dismisses the progress dialog shown by setStavNadrze when the message cannot be
            // built, so the dialog does not stay open with no request pending.
            DialogHelper.INSTANCE.dismissProgressDialog();
        }
    }

    private void setStavNadrzeSekundarni(FragmentManager fm, KJPDARequest.KJPDAListener listener, double value) {
        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("stav_nadrze", value);
            message.put("primarni", false);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.setStavNadrzeSekundarni);
        } catch (JSONException ex) {
            Log.e(TAG, "setStavNadrzeSekundarni: ", ex);
            DialogHelper.INSTANCE.dismissProgressDialog();
        }
    }

    // Switches external device number zarizeni on or off. The session id, the "gprs" flag from
    // fromKaktus and the desired "zapnuto" state go in one message.
    public void setExterniStav(FragmentManager fm, KJPDARequest.KJPDAListener listener, int zarizeni, boolean zapnout, boolean fromKaktus) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingOperation, fm);

        JSONObject message = new JSONObject();
        try {
            message.put("session_id", Utils.getSessionId(KJPda.getApplication()));
            message.put("vozidlo_id", ID);
            message.put("gprs", fromKaktus);
            message.put("zarizeni", zarizeni);
            message.put("zapnuto", zapnout);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.nastavExterniZarizeni);
        } catch (JSONException e) {
            Log.e("ActivityTabHost", "setExterniStav: ", e);
        }
    }

    public void setTachometr(final FragmentManager fm, KJPDARequest.KJPDAListener listener, double value) {
        DialogHelper.INSTANCE.changeMessage(R.string.performingAction, fm);

        try {
            JSONObject message = new JSONObject();
            message.put("vozidlo_id", ID);
            message.put("stav_tachometru", value);
            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.setStavTachometru);
        } catch (JSONException e) {
            Log.e(TAG, "setTachometr error", e);
        }
    }

    // Linear scan that returns the first vehicle with a matching ID, or null if none matches. A
    // null array or a null element throws NullPointerException.
    public static Vozidlo findVozidloById(int id, Vozidlo[] vozidla) {
        for (Vozidlo vozidlo : vozidla) {
            if (vozidlo.ID == id)
                return vozidlo;
        }
        return null;
    }

    // Requests icon data by IkonaID rather than by vehicle ID, and shows no progress message.
    public void getIkona(KJPDARequest.KJPDAListener listener) {
        try {
            JSONObject message = new JSONObject();
            message.put("ikona_id", IkonaID);

            NetworkUtils.INSTANCE.makeRequest(message, listener, KJPDARequestType.ikona);
        } catch (JSONException e) {
            Log.e(TAG, "getIkona: ", e);
        }
    }

    // Stav is used as an ordinal, so Stav 4 maps to Premontaz and the transfer drawable. A Stav
    // outside 0 to 7 throws ArrayIndexOutOfBoundsException before the switch is reached.
    public int getDrawableBigState() {
        switch (StavVozidla.values()[this.Stav]) {
            case Suspendace:
                return R.drawable.big_state_suspended;
            case Deaktivace:
                return R.drawable.big_state_deactivated;
            case Montaz:
                return R.drawable.big_state_not;
            case Demontaz:
                return R.drawable.big_state_disassembled;
            case Premontaz:
            case ZmenaVerze:
                return R.drawable.big_state_transfer;
            case Aktivni:
                return R.drawable.big_state_active;
            case Offline:
                return R.drawable.big_state_offline;
            default:
                return R.drawable.big_state_active;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Vozidlo) {
            Vozidlo o = (Vozidlo) obj;
            return this.ID == o.ID;
        }
        return super.equals(obj);
    }

    // Maps the nullable Zamceno onto the three lock states: null gives Nedostupne, true gives
    // Uzamceno and false gives Odemceno.
    public void setStavUzamceno() {
        if (this.Zamceno == null) {
            this.StavZamceno = StavZamkuVozidla.Nedostupne;
        } else if (this.Zamceno) {
            this.StavZamceno = StavZamkuVozidla.Uzamceno;
        } else {
            this.StavZamceno = StavZamkuVozidla.Odemceno;
        }
    }
}
