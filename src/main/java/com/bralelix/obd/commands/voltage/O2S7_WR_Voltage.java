/*
 * Sends the request "01 2A" under the O2S7_WR_VOLTAGE name; WideRangeVoltageObdCommand turns reply
 * bytes C and D into volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 7, voltage.
 */
public class O2S7_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S7_WR_Voltage() {
		super("01 2A");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S7_WR_VOLTAGE.getValue();
	}
}
