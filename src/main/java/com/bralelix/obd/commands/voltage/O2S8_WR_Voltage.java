/*
 * Sends the request "01 2B" under the O2S8_WR_VOLTAGE name; WideRangeVoltageObdCommand turns reply
 * bytes C and D into volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 8, voltage.
 */
public class O2S8_WR_Voltage extends WideRangeVoltageObdCommand {

	public O2S8_WR_Voltage() {
		super("01 2B");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S8_WR_VOLTAGE.getValue();
	}
}
