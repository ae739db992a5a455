/*
 * Asks mode 01 PID 34. Decoding and formatting come from WideRangeCurrentObdCommand, and only the
 * name is set here.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 1, current.
 */
public class O2S1_WR_Current extends WideRangeCurrentObdCommand {

	public O2S1_WR_Current() {
		super("01 34");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S1_WR_CURRENT.getValue();
	}
}
