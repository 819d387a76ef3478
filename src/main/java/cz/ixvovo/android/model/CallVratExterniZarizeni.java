/*
 * Server response listing the external devices of a vehicle.
 */
package cz.ixvovo.android.model;

public class CallVratExterniZarizeni extends CallRoot {

	/**
	 * Externí zařízení vozidla
	 */
	public ExterniZarizeni[] Zarizeni;
}
