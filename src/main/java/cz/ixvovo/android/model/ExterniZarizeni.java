package cz.ixvovo.android.model;

import java.io.Serializable;

import cz.ixvovo.android.R;

/**
 * Externí zařízení (výstup) vozidla. Typ a Nazev posílá server, ostatní pole plní push zprávy.
 */
public class ExterniZarizeni implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum StavExternihoZarizeni {
		on, off
	}

	/**
	 * Identifikátor výstupu
	 */
	public int Typ;

	/**
	 * Název
	 */
	public String Nazev;

	/**
	 * Poslední známý stav, null dokud nepřišla odpověď
	 */
	public StavExternihoZarizeni stav;

	/**
	 * Čas poslední aktualizace stavu (yyyy-MM-dd HH:mm:ss.SSS)
	 */
	public String lastInfoDate;

	/**
	 * Aktuálně vybrané zařízení
	 */
	public boolean vybrane;

	/**
	 * @return Text stavu (resource)
	 */
	public int getStateText() {
		if (stav == StavExternihoZarizeni.on)
			return R.string.extarnalUnitStateOn;
		if (stav == StavExternihoZarizeni.off)
			return R.string.extarnalUnitStateOff;
		return R.string.extarnalUnitStateUnknown;
	}
}
