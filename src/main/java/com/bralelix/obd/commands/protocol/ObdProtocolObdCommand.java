/*
 * Setup command that skips byte decoding. The answer still passes through readRawData and
 * checkForErrors, then getFormattedResult returns it unchanged.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.ObdCommand;

/**
 * Base of the AT commands that set up the ELM327 adapter. Their answer is text ("OK", the
 * adapter id, the protocol), kept as it is read.
 *
 */
public abstract class ObdProtocolObdCommand extends ObdCommand {

	public ObdProtocolObdCommand(String command) {
		super(command);
	}

	/**
	 * Left empty because a text answer such as "OK" would fail the hex check in the base class.
	 */
	@Override
	protected void fillBuffer() {
	}

	@Override
	protected void performCalculations() {
	}

	@Override
	public String getFormattedResult() {
		return getResult();
	}
}
