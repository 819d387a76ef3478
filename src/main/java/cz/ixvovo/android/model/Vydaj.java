/*
 * Holds one expense entry whose public fields callers fill in, then sends it to the server as
 * JSON. initSeznams resolves the stored currency and service-task ids into Seznam entries through
 * a ContentResolver, so it needs those ids set first. zapisVydaj shows an upload message and posts
 * the fields, and the static getSeznamMen fetches the currency list the same way. The listener
 * passed in receives the responses from NetworkUtils. writeToParcel and CREATOR must read and
 * write the same fields in the same order.
 */
package cz.ixvovo.android.model;

import android.content.ContentResolver;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.FragmentManager;

import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.SeznamMeta;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expense record sent to the server by zapisVydaj. As a Parcelable it carries only the date,
 * currency id, VAT rate, fuel type id and name, and the name.
 */
public class Vydaj implements Parcelable {

	public int ID;
	public String Nazev = "";
    public String Datum;
    public String tempDate;
    public String Popis = "";
    public String Misto = "";
    public String MenaID = "";
    public Seznam Mena;
    public double SazbaDPH;
    public double CastkaZaklad;
    public double CastkaCelkem;
    public double CastkaDPH;
    public boolean Phm;
    public double PocetLitru;
    public double CenaLitr;
    public int TypPalivaID;
    public String TypPalivaNazev = "";
    public int VozidloId;
    public UUID RidiciID;
    public String Ridic= "";
    public String ServisniUkonID= "";
    public Seznam ServnisniUkon;
    public boolean Soukromy;
    public boolean Zamek;

    public Vydaj()
    {
    }
    
    public Vydaj(Date datum, String menaID, double sazbaDPH, String nazev, int typPaliva, String typPalivaNazev){
    	// Datum is kept as server-formatted text rather than a Date, which is what lets
    	// writeToParcel send it as a plain string.
    	Datum = Utils.getTimeForServer("yyyy-MM-dd HH:mm:ss.SSS", datum);
    	MenaID = menaID;
    	Nazev = nazev;
    	SazbaDPH = sazbaDPH;
    	TypPalivaID = typPaliva;
    	TypPalivaNazev = typPalivaNazev;
    }

    /**
     * Replaces both Seznam fields on every call, so it must run after MenaID and ServisniUkonID
     * hold their final values.
     */
    public void initSeznams(ContentResolver contentResolver) {
        ServnisniUkon = SeznamMeta.getSeznam(contentResolver, SeznamMeta.TypSeznamu.servisniUkon, ServisniUkonID);
        Mena = SeznamMeta.getSeznam(contentResolver, SeznamMeta.TypSeznamu.mena, MenaID);
    }

	/**
	 * Sends an empty JSON body tagged seznamMen. The currency list arrives only through the
	 * listener, and a JSONException is just printed.
	 */
	public static void getSeznamMen(FragmentManager fragmentManager, KJPDARequest.KJPDAListener request) {
		DialogHelper.INSTANCE.changeMessage(R.string.downloadingCurrencyList, fragmentManager);

        try {
            JSONObject jsonObject = new JSONObject();            
            NetworkUtils.INSTANCE.makeRequest(jsonObject, request, KJPDARequest.KJPDARequestType.seznamMen);

        } catch (JSONException e) {
            e.printStackTrace();
        }
	}

    /**
     * Vehicle and expense kind come from the parameters, not from VozidloId, and vydajId is sent
     * under "druh".
     */
    public void zapisVydaj(int vozidloId, int vydajId, FragmentManager fragmentManager, KJPDARequest.KJPDAListener request) {
        // zobraz dialog
        DialogHelper.INSTANCE.changeMessage(R.string.uploadingCost, fragmentManager);
        
        try
        {
            // Amounts go out as text with two decimals and no grouping, e.g. 21 becomes "21.00"
            // and 1234.567 becomes "1234.57".
            NumberFormat numberformat = new DecimalFormat("#0.00");
            DecimalFormatSymbols sym = new DecimalFormatSymbols();
            // Forces a '.' separator whatever the device locale, since the default symbols would
            // give "21,00" in a comma locale.
            sym.setDecimalSeparator('.');
            ((DecimalFormat) numberformat).setDecimalFormatSymbols(sym);

            JSONObject jsonObject = new JSONObject();
            
            // hlavni data
            jsonObject.put("vydaj_id", ID);
            jsonObject.put("vozidlo_id", vozidloId);
            jsonObject.put("druh", vydajId);
            // The server date is taken from tempDate, not Datum. Within this class only
            // createFromParcel copies Datum into it.
            jsonObject.put("datum", tempDate);
            jsonObject.put("nazev", Nazev);
            jsonObject.put("popis", Popis);
            jsonObject.put("misto", Misto);
            jsonObject.put("mena", MenaID);
            jsonObject.put("dph_sazba", numberformat.format(SazbaDPH));
            jsonObject.put("castka_zaklad", numberformat.format(CastkaZaklad));
            jsonObject.put("castka_celkem",  numberformat.format(CastkaCelkem));
            jsonObject.put("castka_dph",  numberformat.format(CastkaDPH));
            // Phm and Soukromy go out as JSON booleans, while all amounts above are formatted
            // strings.
            jsonObject.put("phm", Phm);
            jsonObject.put("pocet_litru",  numberformat.format(PocetLitru));
            jsonObject.put("cena_litr",  numberformat.format(CenaLitr));
            // Fuel is sent by its name; TypPalivaID is not part of the request.
            jsonObject.put("palivo", TypPalivaNazev);
            jsonObject.put("servisni_ukon_id", ServisniUkonID);
            jsonObject.put("soukromy", Soukromy);

            NetworkUtils.INSTANCE.makeRequest(jsonObject, request, KJPDARequest.KJPDARequestType.zapisVydaj);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }         
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written order is Datum, MenaID, SazbaDPH, TypPalivaID, TypPalivaNazev, Nazev, and
        // createFromParcel reads in that same order.
        dest.writeString(Datum);
        dest.writeString(MenaID);
        dest.writeDouble(SazbaDPH);
        dest.writeInt(TypPalivaID);
        dest.writeString(TypPalivaNazev);
        dest.writeString(Nazev);

    }

    public static final Parcelable.Creator<Vydaj> CREATOR
            = new Parcelable.Creator<Vydaj>() {

        @Override
        public Vydaj createFromParcel(Parcel in) {
            // Apart from the six parceled fields, the restored object keeps default values.
            // tempDate mirrors Datum.
            Vydaj vydaj = new Vydaj();
            vydaj.Datum = in.readString();
            vydaj.tempDate = vydaj.Datum;
            vydaj.MenaID = in.readString();
            vydaj.SazbaDPH = in.readDouble();
            vydaj.TypPalivaID = in.readInt();
            vydaj.TypPalivaNazev = in.readString();
            vydaj.Nazev = in.readString();
            return vydaj;
        }

        @Override
        public Vydaj[] newArray(int size) {
            return new Vydaj[size];
        }
    };
}
