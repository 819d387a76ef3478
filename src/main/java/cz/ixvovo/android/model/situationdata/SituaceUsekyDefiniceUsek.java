/*
 * One road segment: its id and the points of its shape.
 */
package cz.ixvovo.android.model.situationdata;

/**
 * Geometrie úseku.
 */
public class SituaceUsekyDefiniceUsek {

	public int UsekID;

	public SituaceUsekyDefiniceUsekBod[] Body;
}
