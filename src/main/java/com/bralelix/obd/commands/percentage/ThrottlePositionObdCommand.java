/*
 * Asks mode 01 PID 11. The decoding is left to PercentageObdCommand, and only the name is set
 * here.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Throttle position
 * 
 */
public class ThrottlePositionObdCommand extends PercentageObdCommand {

	/**
	 * Default ctor.
	 */
	public ThrottlePositionObdCommand() {
		super("01 11");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.THROTTLE_POS.getValue();
	}
}
