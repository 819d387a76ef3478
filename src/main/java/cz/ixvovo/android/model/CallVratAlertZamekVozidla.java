package cz.ixvovo.android.model;

public class CallVratAlertZamekVozidla extends CallRoot {

	/**
	 * true zamčeno, false odemčeno, null zámek není k dispozici
	 */
	public Boolean Stav;
}
