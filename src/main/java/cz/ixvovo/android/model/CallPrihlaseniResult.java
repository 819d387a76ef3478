package cz.ixvovo.android.model;

import java.io.Serializable;
import java.util.UUID;

/**
 * PrihlaseniVysledek keeps the raw code. PrihlaseniVysledek.get turns it into a constant and falls
 * back to KomunikacniChyba for unknown codes.
 */
public class CallPrihlaseniResult extends CallRoot implements Serializable {

	/**
	 * ID generované verze pole
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Jméno přihlášeného uživatele
	 */
	public String Jmeno;

	/**
	 * ID uživatele v databázi
	 */
	public UUID UzivatelId;

	/**
	 * Index PrihlaseniVysledek
	 */
	public int PrihlaseniVysledek;
}
