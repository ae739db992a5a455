/*
 * Sends "AT Z" to the adapter. As with the other setup commands, its text answer is kept as is and
 * no bytes are decoded.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Resets the adapter; its answer is the adapter id, e.g. "ELM327 v1.5".
 */
public class ObdResetCommand extends ObdProtocolObdCommand {

	public ObdResetCommand() {
		super("AT Z");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.RESET.getValue();
	}
}
