/*
 * Asks mode 01 PID 21 and reads its two data bytes as a whole distance in km, printed with no
 * decimals.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Distance traveled with the MIL on, A*256+B km.
 */
public class DistanceTraveledWithMalfunction extends ObdCommand {

	private float value = 0;

	public DistanceTraveledWithMalfunction() {
		super("01 21");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x01, B = 0x2C gives 256+44 = 300 km.
		value = buffer.get(2) * 256 + buffer.get(3);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.0f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.DISTANCE_TRAVELED_WITH_MALFUNCTION.getValue();
	}
}
