/*
 * Sends the request "01 3A" under the O2S7_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 7, current.
 */
public class O2S7_WR_Current extends WideRangeCurrentObdCommand {

	public O2S7_WR_Current() {
		super("01 3A");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S7_WR_CURRENT.getValue();
	}
}
