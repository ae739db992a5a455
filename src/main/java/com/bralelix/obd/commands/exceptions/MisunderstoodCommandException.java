package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter returns a misunderstood command message
 *
 */
public class MisunderstoodCommandException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public MisunderstoodCommandException() {
		super("?");
	}
}
