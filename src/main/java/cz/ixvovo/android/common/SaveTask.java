/*
 * Runs one save or parse step off the main thread and hands its result back on the main thread.
 * The constructor fixes a SaveTaskType, and doInBackground switches on it. Most types clear the
 * matching provider data and then write the JSON in params[0] through a provider helper. Some
 * types only parse that JSON with NetworkUtils, and updateVozidel writes changed selection flags.
 * The branch's return value is what onPostExecute passes to the listener together with the same
 * type.
 */
package cz.ixvovo.android.common;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.SparseBooleanArray;

import androidx.fragment.app.Fragment;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.model.CallAktualniPoziceViceVozidel;
import cz.ixvovo.android.model.CallPoziceResult;
import cz.ixvovo.android.model.situationdata.SituaceData;
import cz.ixvovo.android.model.situationdata.SituaceOkoliUsekyData;
import cz.ixvovo.android.model.situationdata.SituaceUsekyDefiniceData;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.HlaseniMeta;
import cz.ixvovo.android.provider.KomunikaceMeta;
import cz.ixvovo.android.provider.PolohyMeta;
import cz.ixvovo.android.provider.SeznamBoduMeta;
import cz.ixvovo.android.provider.SeznamMeta;
import cz.ixvovo.android.provider.TrasyMeta;
import cz.ixvovo.android.provider.UsekyBodyMeta;
import cz.ixvovo.android.provider.UsekyMeta;
import cz.ixvovo.android.provider.VozidloMeta;
import cz.ixvovo.android.provider.VydajeMeta;

import org.json.JSONObject;

/**
 * Asynchronni uloha pro parsovani a ulozeni dat do databaze.
 */
public class SaveTask extends AsyncTask<Object, Void, Object> {
    
    /**
     * Resolver used by most branches. The trasa and bodyTrasy branches take theirs from KJPda
     * instead.
     */
    private final ContentResolver cr;
    /**
     * May be null, in which case the result is dropped.
     */
    private final OnSaveTaskEndListener listener;
    /**
     * Chooses both the branch in doInBackground and the type reported back to the listener.
     */
    private final SaveTaskType type;
    
    private static final String FIRST_LOADER = "firstLoader";
    
    /**
     * Each value has its own case except zmenaUzivatele, which falls to the default branch and
     * yields false.
     */
    public enum SaveTaskType {
        vozidla, trasy, vydaje, posledniPozice, trasa, bodyTrasy, seznamMen, seznamPaliv, seznamServisnichUkonu, posledniPoziveViceVozidel, updateVozidel, seznamRidicu, seznamUceluTrasy, komunikace,
        bodyUseku, komunikaceOkoli, komunikaceOkoliHledat, komunikaceUseky, komunikaceOblibene, seznamBodu, seznamHlaseni, stylJizdyTrasy,
        priraditRidice, priraditRidiceUcelTypTrasy, nahrajfoto, pridatUcel, zmenaUzivatele
    }

    public SaveTask(ContentResolver cr, OnSaveTaskEndListener listener, SaveTaskType type) {
        this.cr =  cr;
        this.listener = listener;
        this.type = type;
    }

    /**
     * The params must match the type. params[0] is a JSONObject for every type except
     * updateVozidel, which takes two SparseBooleanArrays. trasa also needs a Boolean in params[1],
     * and seznamBodu needs an Integer there. Any other class gives a ClassCastException, and too
     * few params gives an index error.
     */
    @Override
    protected Object doInBackground(Object... params) {
        
        //INSERT
        switch (type) {
            // For vozidla, trasy and vydaje the delete runs before the insert, so the stored rows
            // are replaced by the response rather than added to it.
            case vozidla:
                //vymazat vsechny zaznamy vazane k vozidlum, zaroven aby se zajistila konzistence
                VozidloMeta.deleteAll(cr);
                
                //zapis vozidel
                return VozidloMeta.insertVozidla(cr, (JSONObject) params[0]);
            case trasy:
                //vymazat vsechny zaznamy vazane k vozidlum, zaroven aby se zajistila konzistence
                TrasyMeta.deleteAll(cr);
                
                //zapis tras
                return TrasyMeta.insertTrasy(cr, (JSONObject) params[0]);
            case vydaje:
                //vymazat vsechny zaznamy vazane k vozidlum, zaroven aby se zajistila konzistence
                VydajeMeta.deleteAll(cr);
                
                //zapis vydaju
                return VydajeMeta.insertVydaje(cr, (JSONObject) params[0]);
            // Returns the parsed route itself. The delete clears previously stored positions
            // before it.
            case trasa:
                //smazat posledni trasu, aby v DB byla vzdycky akorat posledni trasa
                PolohyMeta.deleteAll(KJPda.getResolver());
                return NetworkUtils.INSTANCE.getPosledniTrasa((JSONObject) params[0], (Boolean)params[1]);
            case bodyTrasy:
                PolohyMeta.deleteAll(KJPda.getResolver());
                return NetworkUtils.INSTANCE.getGPSBody((JSONObject) params[0]);
            // Each list type is cleared and inserted under the same TypSeznamu, so only that list
            // is replaced and the other list types in SeznamMeta stay.
            case seznamRidicu:
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.ridic);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.ridic);
            case seznamUceluTrasy:
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.ucelTrasy);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.ucelTrasy);
            case seznamMen:
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.mena);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.mena);
            case seznamPaliv:
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.palivo);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.palivo);
            case seznamServisnichUkonu:
                SeznamMeta.deleteAllType(cr, SeznamMeta.TypSeznamu.servisniUkon);
                return SeznamMeta.insertSeznamOf(cr, (JSONObject) params[0], SeznamMeta.TypSeznamu.servisniUkon);
            // Parse only: nothing is written to the database for either position type.
            case posledniPozice:
                return NetworkUtils.INSTANCE.parse((JSONObject) params[0], CallPoziceResult.class);
            case posledniPoziveViceVozidel:
                return NetworkUtils.INSTANCE.parse((JSONObject) params[0], CallAktualniPoziceViceVozidel.class);
            // Both Komunikace and Useky data are cleared, but only the Komunikace part of the
            // parsed response is inserted here.
            case komunikace:
                KomunikaceMeta.deleteAll(cr);
                UsekyMeta.deleteAll(cr);
                return KomunikaceMeta.bulkInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceOkoliUsekyData.class).Komunikace);
            // No delete runs first, so these rows are added to what is already stored.
            case bodyUseku:
                return  UsekyBodyMeta.bulkiInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceUsekyDefiniceData.class).Useky);
            // The three types share one path: parse into SituaceData and bulk insert its Polozky,
            // with nothing cleared beforehand.
            case komunikaceOkoli:
            case komunikaceOkoliHledat:
            case komunikaceOblibene:
                return KomunikaceMeta.bulkInsert(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceData.class).Polozky);
            case komunikaceUseky:
                // If the update reports failure, the listener receives null for this type and must
                // allow for it.
                if(UsekyMeta.updateUseky(cr, NetworkUtils.INSTANCE.parse((JSONObject) params[0], SituaceOkoliUsekyData.class))){
                    return  UsekyMeta.getUsekyBezGPS(cr);
                } else {
                    return null;
                }
            case seznamHlaseni:
                HlaseniMeta.deleteAll(cr);
                return HlaseniMeta.insertHlaseni(cr, (JSONObject) params[0]);
            case seznamBodu:
                // The same JSON feeds both the point insert and the returned driving style, and
                // params[1] must be an Integer.
                SeznamBoduMeta.insertSeznam(cr, (JSONObject) params[0], (Integer) params[1]);
                return NetworkUtils.INSTANCE.getStylJizdyTrasy((JSONObject) params[0]);
            case stylJizdyTrasy:
                return NetworkUtils.INSTANCE.getStylJizdyTrasy((JSONObject) params[0]);
            case updateVozidel:
                // sbNew holds the wanted state and sbOld the state before editing.
                SparseBooleanArray sbNew = (SparseBooleanArray) params[0];
                SparseBooleanArray sbOld = (SparseBooleanArray) params[1];
                
                int size = sbNew.size();
                // Entries are paired by position, not by key, so sbOld must have at least as many
                // entries and the same keys in the same order. Example: new {5:true, 7:false}
                // against old {5:false, 7:false} writes only vehicle 5 as selected.
                for(int i = 0; i < size; i++) {
                    if(sbNew.valueAt(i) != sbOld.valueAt(i)) {
                        VozidloMeta.setSelectedByDatabaseIDVicePozic(cr, sbNew.keyAt(i), sbNew.valueAt(i));
                    }
                }  
                
                // True is returned even when no entry changed.
                return true;
            case priraditRidice:
                return NetworkUtils.INSTANCE.priraditRidice((JSONObject) params[0]);
            case priraditRidiceUcelTypTrasy:
                return NetworkUtils.INSTANCE.priraditRidiceUcelTypTrasy((JSONObject) params[0]);
            case nahrajfoto:
                return NetworkUtils.INSTANCE.nahrajfoto((JSONObject) params[0]);
            case pridatUcel:
                return SeznamMeta.insertUcel(cr, (JSONObject) params[0]);
            // Reached only by zmenaUzivatele.
            default:
                return false;
        }
      
    }

    /**
     * Runs on the main thread. A listener that is a Fragment no longer attached to an activity is
     * skipped, so no callback touches a UI without a host. Any other non-null listener is always
     * called.
     */
    @Override
    public void onPostExecute(Object result) {
        if(listener != null) {
                    
            if (listener instanceof Fragment) {
                Fragment f = ((Fragment) listener);
                
                if (f.isDetached() || f.getActivity() == null)
                    return;
            }            
            
            listener.onSaveTaskEnd(result, type);    
        }
    }

    /**
     * The type is passed back so that one listener can start several tasks and branch on which one
     * finished.
     */
    public interface OnSaveTaskEndListener {
        void onSaveTaskEnd(Object result, SaveTaskType type);
    }
}
