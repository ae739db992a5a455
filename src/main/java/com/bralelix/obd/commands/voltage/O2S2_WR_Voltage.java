/*
 * Sends the request "01 25" under the O2S2_WR_VOLTAGE name; WideRangeVoltageObdCommand turns reply
 * bytes C and D into volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 2, voltage.
 */
public class O2S2_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S2_WR_Voltage() {
		super("01 25");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S2_WR_VOLTAGE.getValue();
	}
}
