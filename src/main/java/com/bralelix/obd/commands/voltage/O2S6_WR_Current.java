/*
 * Sends the request "01 39" under the O2S6_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 6, current.
 */
public class O2S6_WR_Current extends WideRangeCurrentObdCommand {

	public O2S6_WR_Current() {
		super("01 39");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S6_WR_CURRENT.getValue();
	}
}
