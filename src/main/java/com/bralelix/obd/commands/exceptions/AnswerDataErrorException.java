package com.bralelix.obd.commands.exceptions;

/**
 * Throw this if the OBD Adapter answers with a 7F error code
 * 
 * 
 */
public class AnswerDataErrorException extends RuntimeException {

	/**
	 * Extends RuntimeException directly, so a handler for ObdResponseException does not catch it.
	 */
	public AnswerDataErrorException() {
		super("Received a 7F");
	}
}
