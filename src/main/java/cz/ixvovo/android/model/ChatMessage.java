package cz.ixvovo.android.model;

/**
 * type is MSG_IN or MSG_OUT. Recipient ids are kept as an array and recipient names as a single
 * String, so the names cannot be indexed alongside the ids.
 */
public class ChatMessage {

	/**
	 * Incoming message
	 */
	public static final int MSG_IN = 0;

	/**
	 * Outgoing message
	 */
	public static final int MSG_OUT = 1;

	/**
	 * Message type
	 */
	public int type;

	/**
	 * Is message for all users
	 */
	public boolean toAllUsers;
	/**
	 * Message text
	 */
	public String text;

	/**
	 * Sender user ID
	 */
	public String senderId;

	/**
	 * Sender user name
	 */
	public String senderName;

	/**
	 * List of recipient ids
	 */
	public String[] recipientIds;

	/**
	 * List of recipient names
	 */
	public String recipientNames;

	/**
	 * Sent date & time
	 */
	public String time;

	/**
	 * True if message is not read
	 */
	public boolean unread;

	/**
	 * Message
	 * @param type Message type (Incoming, Outgoing)
	 * @param toAllUsers Is message for all users
	 * @param text Message text
	 * @param senderId Sender user id
	 * @param senderName Sender user name
	 * @param recipientIds List of recipient user ids
	 * @param recipientNames List of recipient user names
	 * @param time Date & time of message sending
	 * @param unread If true, message was not read yet
	 */
	public ChatMessage(int type,
	                   boolean toAllUsers,
	                   String text,
	                   String senderId,
	                   String senderName,
	                   String[] recipientIds,
	                   String recipientNames,
	                   String time,
	                   boolean unread) {
		// Stores the references as given. recipientIds is the caller's array, not a copy, so later
		// changes to that array show here.
		this.type = type;
		this.toAllUsers = toAllUsers;
		this.text = text;
		this.senderId = senderId;
		this.senderName = senderName;
		this.recipientIds = recipientIds;
		this.recipientNames = recipientNames;
		this.time = time;
		this.unread = unread;
	}
}
