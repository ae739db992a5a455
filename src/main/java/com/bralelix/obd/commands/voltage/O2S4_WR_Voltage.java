/*
 * Sends the request "01 27" under the O2S4_WR_VOLTAGE name; WideRangeVoltageObdCommand turns reply
 * bytes C and D into volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 4, voltage.
 */
public class O2S4_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S4_WR_Voltage() {
		super("01 27");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S4_WR_VOLTAGE.getValue();
	}
}
