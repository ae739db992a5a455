/*
 * Sends the request "01 3B" under the O2S8_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 8, current.
 */
public class O2S8_WR_Current extends WideRangeCurrentObdCommand {

	public O2S8_WR_Current() {
		super("01 3B");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S8_WR_CURRENT.getValue();
	}
}
