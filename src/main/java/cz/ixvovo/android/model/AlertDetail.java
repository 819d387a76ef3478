package cz.ixvovo.android.model;

/**
 * SpeedLimit is boxed and may stay null for alerts that are not speed alerts.
 */
public class AlertDetail {

	/**
	 * ID in database
	 */
	public int AlertID;

	/**
	 * Alert name
	 */
	public String Name;

	/**
	 * Alert type
	 */
	public byte Type;

	/**
	 * Speed limit (only for speed alerts)
	 */
	public Float SpeedLimit;

	/**
	 * Is active
	 */
	public boolean Active;

}
