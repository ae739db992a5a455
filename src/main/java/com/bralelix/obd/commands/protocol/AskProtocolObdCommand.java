/*
 * Sends "AT DP" and keeps the adapter's text answer, the protocol description, as its result, with
 * no bytes decoded.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Describes the protocol in use, e.g. "AUTO, ISO 15765-4 (CAN 11/500)".
 */
public class AskProtocolObdCommand extends ObdProtocolObdCommand {

	public AskProtocolObdCommand() {
		super("AT DP");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ASK_PROTOCOL_OBD.getValue();
	}
}
