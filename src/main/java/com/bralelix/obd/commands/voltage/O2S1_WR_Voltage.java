/*
 * Asks mode 01 PID 24. Decoding and formatting come from WideRangeVoltageObdCommand, and only the
 * name is set here.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 1, voltage.
 */
public class O2S1_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S1_WR_Voltage() {
		super("01 24");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S1_WR_VOLTAGE.getValue();
	}
}
