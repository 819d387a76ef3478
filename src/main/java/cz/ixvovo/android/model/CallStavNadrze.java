/*
 * Response holding a primary and a secondary tank state on top of the base status and session
 * fields, with a toString that prints all four.
 */
package cz.ixvovo.android.model;

public class CallStavNadrze extends CallRoot {
	public Vozidlo.Nadrz NadrzPrimarni;
	public Vozidlo.Nadrz NadrzSekundarni;

	@Override
	public String toString() {
		// A null tank is printed as a labelled placeholder, so toString never calls a method on a
		// missing tank.
		String nadrzPrimarni = NadrzPrimarni != null ? NadrzPrimarni.toString() : "NadrzPrimarni=null";
		String nadrzSekundarni = NadrzSekundarni != null ? NadrzSekundarni.toString() : "NadrzSekundarni=null";

		final StringBuilder sb = new StringBuilder("CallStavNadrze{");
		sb.append("Status=").append(Status);
		sb.append(", SessionID='").append(SessionID).append('\'');
		sb.append(", ").append(nadrzPrimarni);
		sb.append(", ").append(nadrzSekundarni);
		sb.append('}');
		return sb.toString();
	}
}
