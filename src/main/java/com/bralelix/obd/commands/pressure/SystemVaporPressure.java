/*
 * Asks mode 01 PID 32 and reads its two data bytes as a signed pressure in Pa with two decimals.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Evap. system vapor pressure, signed (A*256+B)/4 Pa.
 */
public class SystemVaporPressure extends ObdCommand {

	private float value = 0;

	public SystemVaporPressure() {
		super("01 32");
	}

	@Override
	protected void performCalculations() {
		// The short cast makes values of 0x8000 and above negative: 0xFFFC is -4, which gives
		// -1.00 Pa.
		value = ((short) (buffer.get(2) * 256 + buffer.get(3))) / 4f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.2f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.SYSTEM_VAPOR_PRESSURE.getValue();
	}
}
