package cz.ixvovo.android.model;

import java.io.Serializable;

/**
 * Serializable model of a watched area. The default constructor leaves the boxed coordinates and
 * radius null and AlertID at -1.
 */
public class AlertArea implements Serializable {

	/**
	 * ID in database
	 */
	public int AlertID = -1;

	/**
	 * Name of Alert Area
	 */
	public String Nazev;

	/**
	 * Name of place of Alert Area
	 */
	public String NazevOblasti;

	/**
	 * Alert on entry
	 */
	public boolean VjezdSledovat;

	/**
	 * Alert on exit
	 */
	public boolean VyjezdSledovat;

	/**
	 * Longitude
	 */
	public Double DelkaWGS;

	/**
	 * Latitude
	 */
	public Double SirkaWGS;

	/**
	 * Radius area
	 */
	public Integer PolomerOblasti;

	/**
	 * Is active
	 */
	public boolean Aktivni;

	public AlertArea() {
	}

	/**
	 * Leaves AlertID at -1. The primitive arguments are boxed, so coordinates and radius are never
	 * null after this constructor.
	 */
	public AlertArea(String nazev, String nazevOblasti, boolean vjezdSledovat,
	                 boolean vyjezdSledovat, double delkaWGS, double sirkaWGS,
	                 int polomerOblasti, boolean aktivni) {
		this.Nazev = nazev;
		this.NazevOblasti = nazevOblasti;
		this.VjezdSledovat = vjezdSledovat;
		this.VyjezdSledovat = vyjezdSledovat;
		this.DelkaWGS = delkaWGS;
		this.SirkaWGS = sirkaWGS;
		this.PolomerOblasti = polomerOblasti;
		this.Aktivni = aktivni;
	}
}
