package com.bralelix.obd.commands.exceptions;

/**
 * This is our generic ELM327 error
 *
 */
public class UnknownObdErrorException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public UnknownObdErrorException() {
		super("ERROR"); // generic issue
	}
}
