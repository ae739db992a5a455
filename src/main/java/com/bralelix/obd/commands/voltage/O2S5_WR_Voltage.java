/*
 * Sends the request "01 28" under the O2S5_WR_VOLTAGE name; WideRangeVoltageObdCommand turns reply
 * bytes C and D into volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 5, voltage.
 */
public class O2S5_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S5_WR_Voltage() {
		super("01 28");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S5_WR_VOLTAGE.getValue();
	}
}
