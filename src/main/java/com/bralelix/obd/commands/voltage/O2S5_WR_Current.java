/*
 * Sends the request "01 38" under the O2S5_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 5, current.
 */
public class O2S5_WR_Current extends WideRangeCurrentObdCommand {

	public O2S5_WR_Current() {
		super("01 38");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S5_WR_CURRENT.getValue();
	}
}
