package com.bralelix.obd.commands.exceptions;

/**
 * 
 * Throw this if the response of the OBD Adapter cannot be read as numeric data
 */
public class NonNumericResponseException extends RuntimeException {

	/**
	 * Not an ObdResponseException subclass. A null msg yields "Error reading response: null".
	 */
	public NonNumericResponseException(String msg) {
		super("Error reading response: " + msg);
	}
}
