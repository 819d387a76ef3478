/*
 * Holds shared constants; currently only a minimum password length of 8.
 */
package cz.ixvovo.android.common;

public class Constants {
	
	public static final int PASSWORD_MIN_LENGTH = 8;
}
