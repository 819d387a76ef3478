package cz.ixvovo.android.model;

/**
 * Hodnota grafu v čase (otáčky, stav nádrže).
 */
public class Bod {

	/**
	 * Čas hodnoty
	 */
	public String Datum;

	/**
	 * Hodnota
	 */
	public float Hodnota;
}
