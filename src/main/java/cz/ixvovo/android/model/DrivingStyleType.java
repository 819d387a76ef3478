package cz.ixvovo.android.model;

/**
 * Produced by StylJizdy.getDrivingStyleType. Neznamy covers a null direction and any direction
 * without a style.
 */
public enum DrivingStyleType {
	/**
	 * Agresivní zatáčení vlevo
	 */
	AgresivniZatoceniVlevo,
	/**
	 * Agresivní zatáčení vpravo
	 */
	AgresivniZatoceniVpravo,
	/**
	 * Agresivní rozjezd
	 */
	AgresivniRozjezd,
	/**
	 * Agresivní brzdění
	 */
	AgresivniBrzdeni,
	/**
	 * Neznámý druh
	 */
	Neznamy
}
