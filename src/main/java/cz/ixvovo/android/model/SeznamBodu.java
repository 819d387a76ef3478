package cz.ixvovo.android.model;

import java.util.List;

/**
 * Řady grafů jedné trasy (odpověď seznambodu, čtená přes Gson).
 */
public class SeznamBodu {

	/**
	 * Polohové body (rychlost a výška)
	 */
	public List<GPSPoloha> Polohy;

	/**
	 * Otáčky motoru
	 */
	public List<Bod> Otacky;

	/**
	 * Stavy nádrže
	 */
	public List<Bod> StavyNadrze;
}
