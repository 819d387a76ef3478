/*
 * Holds one vehicle position (coordinates, speed, place, vehicle ID and trip flags) and offers a
 * static request for the nearest unit around a given point. The request reads vehicle IDs from the
 * local provider and packs them with the point and fixed limits into JSON. It then passes the JSON
 * to NetworkUtils, which delivers the result to the listener.
 */
package cz.ixvovo.android.model;

import android.util.Log;

import androidx.fragment.app.FragmentManager;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.VozidloMeta;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pozice implements Serializable {

	private static final long serialVersionUID = -8496727234155442997L;

	/**
	 * Zeměpisná délka (WGS)
	 */
	public double WGS_Delka;

	/**
	 * Zeměpisná šířka (WGS)
	 */
	public double WGS_Sirka;

	/**
	 * Rychlost
	 */
	public double Rychlost;

	/**
	 * Datum vzniku souřadnic pod vozidlem
	 */
	public String Datum;

	/**
	 * Místo
	 */
	public String Misto;

	/**
	 * ID vozidla
	 */
	public int VozidloID;

	/**
	 * Privátní jízda
	 */
	public boolean Soukroma;

	/**
	 * Ukončena
	 */
	public boolean Ukoncena;

	public String DatumGPSPlatna;


	/**
	 * Default construction marks the position as not loaded and uses an empty place name instead
	 * of null.
	 */
	public Pozice() {
		PoziceNactena = false;
		Misto = "";
	}

	/**
	 * Argument order is latitude then longitude, the reverse of the field order.
	 */
	public Pozice(double sirka, double delka) {
		WGS_Delka = delka;
		WGS_Sirka = sirka;
	}

	public static void getNejblizsiJednotkaOkoliBodu(FragmentManager fm,
	                                                 double bodSirka,
	                                                 double bodDelka,
	                                                 KJPDARequest.KJPDAListener listener) {
		DialogHelper.INSTANCE.changeMessage(R.string.downloadingNeaerestUnit, fm);
		try {
			Log.e("Nejblizsi jednotka", "getNejblizsiJednotkaOkoliBodu");
			JSONObject data = new JSONObject();
			JSONArray idVozidel = new JSONArray();
			int[] list = VozidloMeta.getIdsNearestUnit(KJPda.getResolver());
			for (int aList : list) {
				idVozidel.put(aList);
			}

			data.put("vozidla_id", idVozidel);
			data.put("delka_wgs", bodDelka);
			data.put("sirka_wgs", bodSirka);
			// The limits sent are a distance of 500000 and a time window of 60 * 24 = 1440
			// minutes.
			data.put("max_vzdalenost", 500000);
			data.put("max_doba_minut", 60 * 24);

			NetworkUtils.INSTANCE.makeRequest(data, listener,
					KJPDARequest.KJPDARequestType.nejblizsiJednotkaOkoliBodu);
		} catch (JSONException e) {
			Log.e("Nejblizsi jednotka", "error", e);
			e.printStackTrace();
		}
	}

	/**
	 * Being transient, this flag is not serialized, so a deserialized position holds false.
	 */
	public transient boolean PoziceNactena = false;
}
