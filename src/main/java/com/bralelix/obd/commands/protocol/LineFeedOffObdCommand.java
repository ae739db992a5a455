/*
 * Sends an AT command that sets line feeds, "AT L0" by default. The second constructor sends any
 * given text instead, and the answer is kept as text.
 */
package com.bralelix.obd.commands.protocol;

/**
 * Line feeds off: lines end with CR only.
 */
public class LineFeedOffObdCommand extends ObdProtocolObdCommand {

	public LineFeedOffObdCommand() {
		super("AT L0");
	}

	/**
	 * @param command the line-feed command as the adapter expects it, e.g. "AT L0"
	 */
	public LineFeedOffObdCommand(String command) {
		super(command);
	}

	@Override
	public String getName() {
		return "Line Feed Off";
	}
}
