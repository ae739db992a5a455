/*
 * Maps each protocol choice to the digit appended after "AT SP"; only AUTO, with digit 0, is
 * defined.
 */
package com.bralelix.obd.commands.enums;

/**
 * ELM327 protocol numbers, sent with "AT SP".
 *
 */
public enum ObdProtocols {

	/**
	 * The adapter searches the protocol on the first request.
	 */
	AUTO('0');

	private final char value;

	private ObdProtocols(char value) {
		this.value = value;
	}

	public char getValue() {
		return value;
	}
}
