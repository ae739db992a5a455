/*
 * Asks mode 01 PID 23 and turns its two data bytes into kPa, shown with one decimal.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel rail gauge pressure (diesel or direct injection), (A*256+B)*10 kPa.
 */
public class FuelRailPressureDirectInject extends ObdCommand {

	private float value = 0;

	public FuelRailPressureDirectInject() {
		super("01 23");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x00, B = 0x64 gives 100*10 = 1000 kPa, formatted as 1000.0.
		value = (buffer.get(2) * 256 + buffer.get(3)) * 10;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_RAIL_PRESSURE_DIRECT_INJECT.getValue();
	}
}
