/*
 * Base response fields shared by network call results: a status code and a session ID, which
 * toString prints for logging.
 */
package cz.ixvovo.android.model;

public class CallRoot {

	/**
	 * Stav zpracování požadavku
	 */
	public int Status;

	/**
	 * ID session
	 */
	public String SessionID;

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("CallRoot{");
		sb.append("Status=").append(Status);
		sb.append(", SessionID='").append(SessionID).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
