package cz.ixvovo.android.model;

/**
 * Komunikace (silnice) v seznamu dopravní situace.
 */
public class Komunikace {

	/**
	 * ID komunikace na serveru
	 */
	public int serverId;

	public String name;

	/**
	 * Propustnost 0..1, -1 neznámá, -2 žádná
	 */
	public double propustnost;

	public int pocetUseku;
}
