/*
 * Sends the request "01 37" under the O2S4_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 4, current.
 */
public class O2S4_WR_Current extends WideRangeCurrentObdCommand {

	public O2S4_WR_Current() {
		super("01 37");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S4_WR_CURRENT.getValue();
	}
}
