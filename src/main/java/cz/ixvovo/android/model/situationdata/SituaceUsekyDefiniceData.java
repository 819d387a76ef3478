/*
 * Response that holds the geometry of each requested road segment.
 */
package cz.ixvovo.android.model.situationdata;

/**
 * Odpověď SituaceUsekyDefinice.
 */
public class SituaceUsekyDefiniceData {

	public SituaceUsekyDefiniceUsek[] Useky;
}
