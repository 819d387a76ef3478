package cz.ixvovo.android.model.situationdata;

/**
 * Odpověď s komunikacemi a jejich úseky (AktualniSituaceOkoliUseky, SituaceKomunikaceUseky).
 */
public class SituaceOkoliUsekyData {

	public KomunikaceUseky[] Komunikace;

	/**
	 * Komunikace s úseky
	 */
	public static class KomunikaceUseky extends SituaceData.Polozka {
		public SituaceOkoliUsekyUsek[] Useky;
	}
}
