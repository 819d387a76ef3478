/*
 * Notification categories, each bound to an integer code that get maps back to its constant.
 */
package cz.ixvovo.android.model;

public enum NotificationType {
	/**
	 * Without notifications
	 */
	None(0),
	/**
	 * External devices
	 */
	ExternalDevices(1),
	/**
	 * Reporting panel
	 */
	ReportingPanel(2),
	/**
	 * VIN change
	 */
	VINChange(3),
	/**
	 * Chat
	 */
	Chat(4);

	private final int mValue;

	NotificationType(int val) {
		mValue = val;
	}

	public int getValue() {
		return mValue;
	}

	public static NotificationType get(int code) {
		// Unknown codes fall back to None; for example get(7) returns None and get(4) returns
		// Chat.
		NotificationType temp = NotificationType.None;
		for (NotificationType code_temp : NotificationType.values()) {
			if (code_temp.getValue() == code)
				temp = code_temp;
		}
		return temp;
	}
}
