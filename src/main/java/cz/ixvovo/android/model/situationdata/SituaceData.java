package cz.ixvovo.android.model.situationdata;

/**
 * Odpověď se seznamem komunikací (AktualniSituaceOkoli, AktualniSituaceHledat,
 * SituaceOblibeneDleIDs).
 */
public class SituaceData {

	public Polozka[] Polozky;

	/**
	 * Komunikace v seznamu
	 */
	public static class Polozka {
		public int KomunikaceID;
		public String Nazev;
		public double Propustnost;
		public int PocetUseku;
	}
}
