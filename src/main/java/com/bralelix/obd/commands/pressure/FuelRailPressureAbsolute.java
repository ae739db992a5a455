/*
 * Asks mode 01 PID 59 and reads its two data bytes as a kPa value ten times their 16-bit number.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel rail absolute pressure, (A*256+B)*10 kPa.
 */
public class FuelRailPressureAbsolute extends ObdCommand {

	private float value = 0;

	public FuelRailPressureAbsolute() {
		super("01 59");
	}

	@Override
	protected void performCalculations() {
		// The result stays within int range: the largest answer, 0xFFFF, gives 655350 kPa,
		// formatted as 655350.0.
		value = (buffer.get(2) * 256 + buffer.get(3)) * 10;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_RAIL_PRESSURE_ABSOLUTE.getValue();
	}
}
