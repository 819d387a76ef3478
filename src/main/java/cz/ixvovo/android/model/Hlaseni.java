package cz.ixvovo.android.model;

/**
 * Hlášení z panelu hlášení.
 */
public class Hlaseni {

	/**
	 * Typ hlášení (1..11)
	 */
	public byte typ;

	public String nadpis;

	/**
	 * Datum (yyyy-MM-dd HH:mm:ss.SSS)
	 */
	public String datum;

	/**
	 * Text hlášení v HTML
	 */
	public String popis;
}
