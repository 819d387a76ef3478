package cz.ixvovo.android.model;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * Polohový bod trasy. Klíče JSON jsou shodné s názvy polí.
 */
public class GPSPoloha {

	/**
	 * Zeměpisná šířka (WGS)
	 */
	public double WGSSirka;

	/**
	 * Zeměpisná délka (WGS)
	 */
	public double WGSDelka;

	/**
	 * Rychlost (km/h)
	 */
	public int Rychlost;

	/**
	 * Nadmořská výška (m)
	 */
	public int Vyska;

	/**
	 * Čas bodu
	 */
	public String Cas;

	/**
	 * Přečte jeden bod z json streamu; reader musí stát na začátku objektu. Neznámé klíče a
	 * hodnoty null se přeskočí.
	 *
	 * @param reader json stream
	 * @return bod
	 * @throws IOException
	 */
	public static GPSPoloha parsePoloha(JsonReader reader) throws IOException {
		GPSPoloha poloha = new GPSPoloha();
		reader.beginObject();
		while (reader.hasNext()) {
			String name = reader.nextName();
			if (reader.peek() == JsonToken.NULL) {
				reader.skipValue();
			} else if (name.equals("WGSSirka")) {
				poloha.WGSSirka = reader.nextDouble();
			} else if (name.equals("WGSDelka")) {
				poloha.WGSDelka = reader.nextDouble();
			} else if (name.equals("Rychlost")) {
				poloha.Rychlost = reader.nextInt();
			} else if (name.equals("Vyska")) {
				poloha.Vyska = reader.nextInt();
			} else if (name.equals("Cas")) {
				poloha.Cas = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return poloha;
	}
}
