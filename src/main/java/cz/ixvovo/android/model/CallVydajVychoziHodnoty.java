/*
 * Server defaults for a new expense: currency, VAT rate, name and fuel type.
 */
package cz.ixvovo.android.model;

/**
 * Výchozí hodnoty nového výdaje.
 */
public class CallVydajVychoziHodnoty extends CallRoot {

	public String MenaID;

	public double SazbaDPH;

	public String Nazev;

	public int TypPalivaID;

	public String TypPalivaNazev;
}
