package cz.ixvovo.android.model;

public class CallVychoziVozidloIDResult extends CallRoot {

	/**
	 * ID výchozího vozidla, 0 pokud není
	 */
	public int VozidloID;
}
