/*
 * Wraps Volley's JsonObjectRequest so that server replies are unwrapped and routed to a
 * KJPDAListener together with the KJPDARequestType that produced them. The caller supplies a URL,
 * an optional JSON body, a listener and a type, and the type's getMethodName decides how
 * deliverResponse treats the reply. For "log" and "heslozmena" the whole envelope goes to the
 * listener. For every other method the "d" object is read, its Status checked and the session id
 * saved before the listener sees it. A Neprihlasen status hands the request to NetworkUtils for
 * reauthentication instead, and transport errors arrive through deliverError.
 */
package cz.ixvovo.android.network;

import android.util.Log;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.GoogleMapsFragment;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.model.VysledekOperace;

import org.json.JSONException;
import org.json.JSONObject;

public class KJPDARequest extends JsonObjectRequest {
    private final String TAG = "KJPDARequest";
    /**
     * Optional callback; every delivery path checks it for null, so a request built with a null
     * listener is still sent but its results are dropped.
     */
    private KJPDAListener listener;
    private KJPDARequestType type;


    public KJPDARequest(String url, JSONObject jobj, final
                        KJPDAListener listener, KJPDARequestType type ) {
        // Volley's own response and error listeners are null because deliverResponse and
        // deliverError are overridden below and report to the KJPDAListener instead. As with
        // JsonObjectRequest, a non-null jobj makes this a POST carrying that body, and a null one
        // makes it a GET.
        super(url, jobj, null, null);
        this.type = type;
        this.listener = listener;
    }
    public  KJPDARequestType getKJPDARequestType(){
        return type;
    }
    public  KJPDAListener getKJPDAListener(){
        return listener;
    }

    /**
     * Volley calls this with the parsed reply, an envelope whose payload sits under "d"; what
     * happens next depends only on the type's server method name.
     */
    @Override
    protected void deliverResponse(JSONObject response) {
        Log.d(TAG, "deliverResponse: "+response);
        // Extra info-level trace for the position request, since posledniPozice maps to
        // "aktualnipozice".
        if(type.getMethodName().equals("aktualnipozice"))
            Log.i("PosledniPozice", "response: "+ response.toString()+"");
        // These two methods skip the Status check and session saving: the listener gets the whole
        // envelope rather than "d", and only when "d" is present and not JSON null. This branch
        // has no try, so an exception thrown by the listener is not caught here.
        if(type.getMethodName().equals("log")||type.getMethodName().equals("heslozmena")){
            if(!response.isNull("d")){
                if (listener != null) {
                    listener.onResponse(response, type);
                }
            }
        }else {
            // A JSONException while parsing "d" is logged and passed to the listener through
            // onVolleyError. Anything else, such as an exception from the listener's own
            // onResponse, is only logged.
            try {
                JSONObject jsonrs = null;
                // A missing or JSON-null "d" leaves jsonrs null, so neither onResponse nor
                // onVolleyError is called.
                if (!response.isNull("d"))
                    jsonrs = response.getJSONObject("d");

                if (jsonrs != null) {
                    // A missing or non-integer "Status" throws JSONException, so the listener
                    // gets onVolleyError.
                    VysledekOperace vysledekoperace = VysledekOperace.get(jsonrs.getInt("Status"));
                    // On Neprihlasen the shared authRefresh flag is raised, this same request is
                    // passed to NetworkUtils.INSTANCE.reauthenticate, and the listener is not
                    // called from here.
                    if (vysledekoperace == VysledekOperace.Neprihlasen) {
                        Log.d(TAG, "Neprihlasen");
                        GoogleMapsFragment.authRefresh = true;
                        NetworkUtils.INSTANCE.reauthenticate(this);
                        return;
                    } else {
                        // Every status other than Neprihlasen must carry "SessionID". If it is
                        // missing, getString throws and the listener gets onVolleyError.
                        String sessionId = jsonrs.getString("SessionID");
                        // The id is stored before the listener runs, so it is already saved when
                        // any code in onResponse executes.
                        Utils.saveSessionId(sessionId, KJPda.getApplication());
                    }
                    if (listener != null) {
                        // Unlike the log/heslozmena branch, the listener receives the unwrapped
                        // object: a reply {"d":{"Status":…,"SessionID":"x",…}} with a Status other
                        // than Neprihlasen saves "x" and passes the inner object.
                        listener.onResponse(jsonrs, type);
                    }
                }
            } catch (JSONException jsone) {
                Log.e(TAG, "deliverResponse: ", jsone);
                if (listener != null) {
                    // The parse failure becomes the cause of a VolleyError, so listeners handle it
                    // through the same callback as network errors.
                    listener.onVolleyError(new VolleyError(jsone), type);
                }
            } catch (Throwable throwable) {
                Log.e(TAG, "deliverResponse: ", throwable);
            }
        }
    }

    /**
     * Network and HTTP failures reported by Volley go straight to the listener with this request's
     * type; no reauthentication is attempted on this path.
     */
    @Override
    public void deliverError(VolleyError error) {
        if (listener != null) {
            listener.onVolleyError(error, type);
        }
    }


    /**
     * onResponse receives the "d" object, or the whole envelope for "log" and "heslozmena".
     * onVolleyError receives both Volley errors and JSON parse failures wrapped in a VolleyError.
     * Each call carries the request type, so one listener can serve several requests.
     */
    public interface KJPDAListener {
        void onResponse(JSONObject response, KJPDARequestType typ);

        void onVolleyError(VolleyError throwable, KJPDARequestType typ);

        void onReauthenticateError(KJPDARequestType typ);
    }

    /**
     * Several constants share one server method name (odhlasit and odhlasitUkoncit,
     * alertZamekVozidla and alertZamekVozidlaRefresh, the three setStavNadrze variants), so a
     * listener tells them apart by the constant it receives, not by the name.
     */
    public enum KJPDARequestType {
        login,
        demo,
        seznamVozidel,
        vychoziVozidlo,
        odhlasit,
        odhlasitUkoncit,
        stavExternichZarizeni,
        posledniPozice,
        stavTachometru,
        stavNadrze,
        posledniTrasa,
        setAlertZamekVozidla,
        alertZamekVozidla,
        setStavNadrze,
        setStavTachometru,
        seznamRidicu,
        seznamUceluTrasy,
        zmenaTrasy,
        posledniPoziceViceVozidel,
        trasy,
        vydaje,
        bodyTrasy,
        seznamMen,
        seznamPaliv,
        seznamServisnichUkonu,
        nastavExterniZarizeni,
        vydajVychoziHodnoty,
        nejblizsiJednotkaOkoliBodu,
        zapisVydaj,
        vratExterniZarizeni,
        alertZamekVozidlaRefresh,
        seznamBodu,
        nastaveniUzivatele,
        ikona,
        hlaseniInicializace,
        hlaseniNacist,
        overPristupHlaseni,
        hlaseniPocetNeprectenychZprav,
        hlaseniAktualizovatPrectene,
        stavNadrzePosledniTrasa,
        log,
        heslozapomenute,
        heslozmena,
        nahrajfoto,
        pridatUcel,
        zmenaUzivatele,
        chatSeznamUzivatelu,
        chatZpravy,
        chatOdeslat,
        priraditRidice,
        setStavNadrzePrimarni,
        setStavNadrzeSekundarni,
        AlertAktivitaEditovat,
        AlertOstatniSeznam,
        AlertPrekroceniRychlostiLimitEditovat,
        AlertSOSTlacitkoDetail,
        AlertSOSTlacitkoEditovat,
        AlertSledovaniOblastiEditovat,
        AlertSledovaniOblastiSeznam,
        AlertSledovaniOblastiSmazat,
        AlertSledovaniOblastiVytvorit,
        alertPrekroceniRychlostiVytvorit,
        alertySeznam,
        alertSosTlacitkoVytvorit,
        alertOstatniVytvorit,
        AlertSledovaniOblastiDostupny;


        /**
         * The server names are not derived from the constant names: login maps to
         * "prihlasituzivatele", zapisVydaj to "zapisvydaj2", and some keep mixed case. A new
         * constant therefore needs its own case here.
         */
        public String getMethodName() {
            switch (this) {
                case heslozapomenute:
                    return "heslozapomenute";
                case heslozmena:
                    return "heslozmena";
                case log:
                    return "log";
                case login:
                    return "prihlasituzivatele";
                case demo:
                    return "demo";
                case odhlasit:
                case odhlasitUkoncit:
                    return "odhlasit";
                case seznamVozidel:
                    return "seznamdostupnychjednotek";
                case vychoziVozidlo:
                    return "vychozivozidloid";
                case stavExternichZarizeni:
                    return "zjististavexternichzarizeni";
                case posledniPozice:
                    return "aktualnipozice";
                case stavTachometru:
                    return "stavtachometru";
                case stavNadrze:
                    return "stavnadrzev2";
                case posledniTrasa:
                    return "poslednitrasa";
                case nastaveniUzivatele:
                    return "nastaveniuzivatele";
                case setAlertZamekVozidla:
                    return "nastavalertzamekvozidla";
                case alertZamekVozidla:
                case alertZamekVozidlaRefresh:
                    return "vratalertzamekvozidla";
                case setStavNadrze:
                case setStavNadrzePrimarni:
                case setStavNadrzeSekundarni:
                    return "zarovnatnadrzv2";
                case setStavTachometru:
                    return "zarovnattachometr";
                case seznamRidicu:
                    return "seznamridicu";
                case seznamUceluTrasy:
                    return "seznamucelutrasy";
                case zmenaTrasy:
                    return "zmenatrasy";
                case posledniPoziceViceVozidel:
                    return "aktualnipozicevicevozidel";
                case trasy:
                    return "trasy";
                case bodyTrasy:
                    return "bodytrasy";
                case vydaje:
                    return "seznamvydaju";
                case seznamMen:
                    return "seznammen";
                case seznamPaliv:
                    return "seznampaliv";
                case seznamServisnichUkonu:
                    return "seznamservisnichukonu";
                case nastavExterniZarizeni:
                    return "nastavexternizarizeni";
                case vydajVychoziHodnoty:
                    return "vydajvychozihodnoty";
                case nejblizsiJednotkaOkoliBodu:
                    return "nejblizsijednotkaokolibodu";
                case zapisVydaj:
                    return "zapisvydaj2";
                case vratExterniZarizeni:
                    return "vratexternizarizeni";
                case seznamBodu:
                    return "seznambodu";
                case ikona:
                    return "ikona";
                case hlaseniInicializace:
                    return "hlaseniinicializace";
                case hlaseniNacist:
                    return "hlaseninacist";
                case overPristupHlaseni:
                    return "overpristuphlaseni";
                case hlaseniPocetNeprectenychZprav:
                    return "hlasenipocetneprectenychzprav";
                case hlaseniAktualizovatPrectene:
                    return "hlaseniaktualizovatprectene";
                case stavNadrzePosledniTrasa:
                    return "stavnadrzeposlednitrasav2";
                case nahrajfoto:
                    return "nahrajfoto";
                case pridatUcel:
                    return "PridatUcel";
                case zmenaUzivatele:
                    return "ZmenaUzivatele";
                case chatSeznamUzivatelu:
                    return "chatseznamuzivatelu";
                case chatZpravy:
                    return "chatzpravy";
                case chatOdeslat:
                    return "chatodeslat";
                case priraditRidice:
                    return "PriraditRidice";
                case AlertAktivitaEditovat:
                    return "AlertAktivitaEditovat";
                case AlertOstatniSeznam:
                    return "AlertOstatniSeznam";
                case AlertPrekroceniRychlostiLimitEditovat:
                    return "AlertPrekroceniRychlostiLimitEditovat";
                case AlertSOSTlacitkoDetail:
                    return "AlertSOSTlacitkoDetail";
                case AlertSOSTlacitkoEditovat:
                    return "AlertSOSTlacitkoEditovat";
                case AlertSledovaniOblastiEditovat:
                    return "AlertSledovaniOblastiEditovat";
                case AlertSledovaniOblastiSeznam:
                    return "AlertSledovaniOblastiSeznam";
                case AlertSledovaniOblastiSmazat:
                    return "AlertSledovaniOblastiSmazat";
                case AlertSledovaniOblastiVytvorit:
                    return "AlertSledovaniOblastiVytvorit";
                case alertySeznam:
                    return "alertyseznam";
                case alertPrekroceniRychlostiVytvorit:
                    return "alertprekrocenirychlostivytvorit";
                case alertSosTlacitkoVytvorit:
                    return "alertsostlacitkovytvorit";
                case alertOstatniVytvorit:
                    return "alertostatnivytvorit";
                case AlertSledovaniOblastiDostupny:
                    return "AlertSledovaniOblastiDostupny";
            }
            // Reached only by a constant without a case; deliverResponse would then throw
            // NullPointerException when comparing the name, before its try block.
            return null;

        }

    }

}
