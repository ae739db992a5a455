/*
 * Sends "AT ST" with a one-byte timeout. The mask keeps only the low 8 bits, so 256 becomes "AT ST
 * 00" and -1 becomes "AT ST FF".
 */
package com.bralelix.obd.commands.protocol;

/**
 * Time the adapter waits for the car's answer, in steps of 4 ms.
 */
public class TimeoutObdCommand extends ObdProtocolObdCommand {

	/**
	 * @param timeout 0 to 255 steps of 4 ms, sent as two hex digits: 62 gives "AT ST 3E"
	 */
	public TimeoutObdCommand(int timeout) {
		super(String.format("AT ST %02X", 0xFF & timeout));
	}

	@Override
	public String getName() {
		return "Timeout";
	}
}
