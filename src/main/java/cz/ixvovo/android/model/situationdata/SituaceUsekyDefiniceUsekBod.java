package cz.ixvovo.android.model.situationdata;

/**
 * Bod úseku (klíče malými písmeny).
 */
public class SituaceUsekyDefiniceUsekBod {

	public double sirka;

	public double delka;
}
