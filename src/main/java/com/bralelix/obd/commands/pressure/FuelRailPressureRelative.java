/*
 * Asks mode 01 PID 22 and turns its two data bytes into kPa with a factor of 0.079.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel rail pressure relative to the manifold vacuum, (A*256+B)*0.079 kPa.
 */
public class FuelRailPressureRelative extends ObdCommand {

	private float value = 0;

	public FuelRailPressureRelative() {
		super("01 22");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x03, B = 0xE8 gives 1000*0.079 = 79 kPa, shown as 79.0.
		value = (buffer.get(2) * 256 + buffer.get(3)) * 0.079f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_RAIL_PRESSURE_RELATIVE.getValue();
	}
}
