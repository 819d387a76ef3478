package cz.ixvovo.android.model;

public class CallPoziceResult extends CallRoot {

	/**
	 * Pozice, null pokud není
	 */
	public Pozice Pozice;
}
