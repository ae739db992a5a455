package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter is unable to connect
 *
 */
public class UnableToConnectException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public UnableToConnectException() {
		super("UNABLE TO CONNECT");
	}
}
