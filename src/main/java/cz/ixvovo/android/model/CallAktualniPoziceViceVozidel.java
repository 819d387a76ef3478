package cz.ixvovo.android.model;

public class CallAktualniPoziceViceVozidel extends CallRoot {

	/**
	 * Poslední pozice vyžádaných vozidel
	 */
	public Pozice[] Pozice;
}
