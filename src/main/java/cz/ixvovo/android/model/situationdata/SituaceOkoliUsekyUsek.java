package cz.ixvovo.android.model.situationdata;

/**
 * Úsek komunikace s propustností v obou směrech.
 */
public class SituaceOkoliUsekyUsek {

	public int UsekID;

	public double PropustnostPri;

	public double PropustnostProti;
}
