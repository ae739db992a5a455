/*
 * Sends the request "01 36" under the O2S3_WR_CURRENT name; WideRangeCurrentObdCommand turns reply
 * bytes C and D into milliamps.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Wide-range oxygen sensor 3, current.
 */
public class O2S3_WR_Current extends WideRangeCurrentObdCommand {

	public O2S3_WR_Current() {
		super("01 36");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.O2S3_WR_CURRENT.getValue();
	}
}
