package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter is unable to connect to the vehicle bus
 *
 */
public class BusInitException extends ObdResponseException {

	/**
	 * Takes no arguments, so every instance carries the same fixed message text.
	 */
	public BusInitException() {
		super("BUS INIT... ERROR");
	}
}
