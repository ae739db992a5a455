/*
 * Builds "AT SP" followed by the protocol digit, so AUTO gives "AT SP 0". The string constructor
 * sends its text unchanged.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.enums.ObdProtocols;

/**
 * Selects the protocol the adapter talks to the car with, and keeps it.
 */
public class SelectProtocolObdCommand extends ObdProtocolObdCommand {

	public SelectProtocolObdCommand(ObdProtocols protocol) {
		super("AT SP " + protocol.getValue());
	}

	/**
	 * @param command the whole command, e.g. "AT SP A0"
	 */
	public SelectProtocolObdCommand(String command) {
		super(command);
	}

	@Override
	public String getName() {
		return "Select Protocol";
	}
}
