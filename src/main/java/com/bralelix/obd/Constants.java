package com.bralelix.obd;

/**
 * Values shared across the app.
 */
public class Constants {
	/** E-mail of the user who logged in or registered last. */
	public static String email;
}
