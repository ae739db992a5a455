package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter is stopped
 * 
 * 
 */
public class StoppedException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public StoppedException() {
		super("STOPPED");
	}
}
