package cz.ixvovo.android.model;

/**
 * selected is a boxed Boolean and stays null until it is set.
 */
public class ChatUser {

	/**
	 * API id - not user id from database
	 */
	public String apiId;
	/**
	 * User name
	 */
	public String name;
	/**
	 * Is user selected
	 */
	public Boolean selected;
}
