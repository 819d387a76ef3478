package cz.ixvovo.android.model;

public class CallZapisVydajResult extends CallRoot {

	/**
	 * Chyby validace, null pokud nejsou
	 */
	public String[] Chyby;
}
