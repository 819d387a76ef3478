/*
 * Trip record holding route ends, driver, times, distances, purpose, note and driver
 * identification. It computes duration and average speed lazily and starts server requests for the
 * trip. Trip updates and the purpose list go through NetworkUtils with a listener. Points and
 * driving style are loaded through a SaveTask. parsePolohy streams position points from JSON into
 * the provider in batches. Speed stats depend on getDuration, which must parse both Vyjezd and
 * Prijezd.
 */
package cz.ixvovo.android.model;

import android.database.Cursor;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

import com.google.gson.stream.JsonReader;

import cz.ixvovo.android.KJPda;
import cz.ixvovo.android.R;
import cz.ixvovo.android.common.DialogHelper;
import cz.ixvovo.android.common.SaveTask;
import cz.ixvovo.android.common.Utils;
import cz.ixvovo.android.network.KJPDARequest;
import cz.ixvovo.android.network.NetworkUtils;
import cz.ixvovo.android.provider.PolohyMeta;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Trasa implements Serializable {

	private final static String TAG = "Trasa";

	private static final long serialVersionUID = 1565803428241145847L;

	/**
	 * ID v databázi
	 */
	public int ID;

	/**
	 * Místo výjezdu
	 */
	public String MistoVyjezdu;

	/**
	 * Místo příjezdu
	 */
	public String MistoPrijezdu;

	/**
	 * ID řidiče v databázi
	 */
	public String RidicID;

	/**
	 * Řidič
	 */
	public String Ridic;

	/**
	 * Čas výjezdu
	 */
	public String Vyjezd;

	/**
	 * Čas příjezdu
	 */
	public String Prijezd;

	/**
	 * Materiálové zakázky
	 */
	public String Zakazky;

	/**
	 * Maximální dosažená rychlost
	 */
	public int MaxRychlost;

	/**
	 * Použito v soukromé jízdě
	 */
	public boolean Soukroma;

	/**
	 * Trasa je ukončená
	 */
	public boolean Ukoncena;

	/**
	 * Ujeto firemně
	 */
	public double DelkaFiremni;

	/**
	 * Ujeto soukromě
	 */
	public double DelkaSoukroma;

	/**
	 * identifikační číslo vozidla v databázi
	 */
	public int VozidloId;

	/**
	 * Účel trasy
	 */
	public String Ucel;

	/**
	 * Poznámka k trase
	 */
	public String Poznamka;

	/**
	 * Identifikace řidiče
	 */
	public IdentifikaceRidiceEnum IdentifikaceRidice;

	/**
	 * Kolekce polohových bodů
	 */
	public transient Cursor cPolohy;

	/**
	 * Kolekce stylů jízdy
	 */
	public ArrayList<StylJizdy> stylyJizdy;

	private final double maxSpeed = 0;
	/**
	 * Zero means not yet computed, so getAverageSpeed recomputes it on every call for as long as
	 * the result stays zero.
	 */
	private double averageSpeed = 0;
	/**
	 * Cached trip length, stored as a Date holding elapsed milliseconds and filled on the first
	 * getDuration call.
	 */
	private Date duration;

	/**
	 * Orders and note start as empty strings instead of null.
	 */
	public Trasa() {
		Zakazky = "";
		Poznamka = "";
	}

	/**
	 * Trvání trasy
	 *
	 * @return Čas trvání trasy (milisekundy)
	 */
	public Date getDuration() {
		// The cached value is returned as is, so later changes to Vyjezd or Prijezd are not
		// reflected.
		if (duration != null)
			return duration;
		Date vyjezd = Utils.getDate(Vyjezd);
		Date prijezd = Utils.getDate(Prijezd);
		// Elapsed time is kept as a Date whose epoch offset equals the milliseconds between
		// departure and arrival; for example, 08:00 to 09:30 gives 5,400,000 ms.
		duration = new Date(prijezd.getTime() - vyjezd.getTime());
		return duration;
	}

	public double getAverageSpeed() {
		if (averageSpeed == 0)
			makeStats();
		return averageSpeed;
	}

	public double getMaxSpeed() {
		makeStats();
		return maxSpeed;
	}

	private void makeStats() {
		if (duration == null)
			getDuration();
		// Total distance is divided by hours: 30 + 15 over 5,400,000 ms = 5400 s gives 45 / 5400 *
		// 3600 = 30 per hour. If departure equals arrival, the divisor is zero and the double
		// result is Infinity or NaN.
		averageSpeed = (DelkaFiremni + DelkaSoukroma) / (duration.getTime() / 1000.0) * 3600;
	}

	public void setZmenaTrasy(FragmentManager fm,
	                          KJPDARequest.KJPDAListener listener,
	                          int vozidloId) {
		DialogHelper.INSTANCE.changeMessage(R.string.uploadingTrack, fm);
		try {
			JSONObject data = new JSONObject();
			// The vehicle ID comes from the argument, not the VozidloId field, while the trip and
			// driver IDs come from this object.
			data.put("vozidlo_id", vozidloId);
			data.put("trasa_id", ID);
			data.put("ridic_id", RidicID);

			data.put("osobni", Soukroma);
			data.put("ucel", Ucel);
			data.put("poznamka", Poznamka);
			data.put("zakazky", Zakazky);

			NetworkUtils.INSTANCE.makeRequest(data, listener, KJPDARequest.KJPDARequestType.zmenaTrasy);
		} catch (JSONException e) {
			// On a JSON error nothing is sent and the listener is not invoked.
			e.printStackTrace();
		}
	}

	public void getBodyTrasy(FragmentManager fm,
	                         SaveTask.OnSaveTaskEndListener listener,
	                         int trasaId) {
		DialogHelper.INSTANCE.changeMessage(R.string.loadingTrack, fm);
		try {
			JSONObject data = new JSONObject();
			// The trasaId argument is used rather than this object's ID, and the work runs in a
			// bodyTrasy SaveTask with no context passed.
			data.put("trasa_id", trasaId);
			SaveTask st = new SaveTask(null, listener, SaveTask.SaveTaskType.bodyTrasy);
			st.execute(data);
		} catch (JSONException e) {
			Log.e(TAG, "getBodyTrasy: ", e);
		}
	}

	public static void getSeznamUceluTrasy(FragmentManager fm, KJPDARequest.KJPDAListener listener) {
		DialogHelper.INSTANCE.changeMessage(R.string.downloadingTrackPurposeList, fm);
		try {
			// The purpose list needs no parameters, so an empty JSON object is sent.
			JSONObject data = new JSONObject();
			NetworkUtils.INSTANCE.makeRequest(data, listener, KJPDARequest.KJPDARequestType.seznamUceluTrasy);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Nacte styl jizdy - akcelerace, decelerace, otáčení
	 */
	public void getStylJizdyTrasy(SaveTask.OnSaveTaskEndListener listener) {
		try {
			JSONObject data = new JSONObject();
			// Unlike getBodyTrasy, this takes the trip ID from this object and shows no progress
			// message.
			data.put("trasa_id", this.ID);
			SaveTask st = new SaveTask(null, listener, SaveTask.SaveTaskType.stylJizdyTrasy);
			st.execute(data);
		} catch (JSONException e) {
			Log.e("vozidlo", "error", e);
		}
	}

	/**
	 * Rozpozná a uloží polohové body z json streamu
	 *
	 * @param reader json stream
	 * @throws IOException
	 */
	public void parsePolohy(JsonReader reader) throws IOException {
		ArrayList<GPSPoloha> items = new ArrayList<GPSPoloha>();
		reader.beginArray();
		while (reader.hasNext()) {
			items.add(GPSPoloha.parsePoloha(reader));
			// Points are buffered and written to the provider every 500 to keep memory bounded;
			// for example, 1,234 points are inserted as 500, 500 and a final 234.
			if (items.size() == 500) {
				PolohyMeta.insertPolohy(KJPda.getResolver(), items);
				items.clear();
			}
		}
		reader.endArray();
		// Writes the leftover partial batch; an empty array inserts nothing.
		if (items.size() != 0)
			PolohyMeta.insertPolohy(KJPda.getResolver(), items);
	}

	/**
	 * Driver identification methods, each keyed by a numeric code.
	 */
	public enum IdentifikaceRidiceEnum {
		/** 0	Identifikace RFID (původní konfigurace RFID) - */
		RFID_OLD(0),
		/** 1	Identifikace RFID (32-bitová nekódovaná verze) */
		RFID_32BIT(1),
		/** 2	Identifikace RFID (v tabulkovém manageru 64-bitová verze) */
		RFID_64BIT(2),
		/** 3	Identifikace RFID Sea card */
		RFID_SEA(3),
		/** 4	Identifikace RFID 20-ASCII */
		RFID_20ASCII(4),
		/** 100	Identifikace pomocí externích aplikací  */
		ExterniAplikace(100),
		/** 200	Neidentifikován */
		Neprirazeny(200),
		/** 255	Nepřihlášený řidič */
		Neprihlaseny(255);

		public int value;

		IdentifikaceRidiceEnum(int value) {
			this.value = value;
		}

		/**
		 * Linear search by code; an unknown code such as 5 returns null, so callers must handle a
		 * missing value.
		 */
		public static IdentifikaceRidiceEnum get(int value) {
			for (IdentifikaceRidiceEnum ire : IdentifikaceRidiceEnum.values()) {
				if (ire.value == value)
					return ire;
			}
			return null;
		}
	}
}
