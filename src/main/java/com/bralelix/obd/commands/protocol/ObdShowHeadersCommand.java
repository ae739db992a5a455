/*
 * Sends "AT H0" and keeps the adapter's text answer unchanged as its result.
 */
package com.bralelix.obd.commands.protocol;

/**
 * Header display off: the answers hold the data bytes only, with no CAN id or header bytes,
 * as the decoding of every command expects.
 */
public class ObdShowHeadersCommand extends ObdProtocolObdCommand {

	public ObdShowHeadersCommand() {
		super("AT H0");
	}

	@Override
	public String getName() {
		return "Show Headers";
	}
}
