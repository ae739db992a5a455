package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter returns no data
 * 
 * 
 */
public class NoDataException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public NoDataException() {
		super("NO DATA");
	}
}
