/*
 * Asks mode 01 PID 0A and scales byte A by 3 to get kPa, shown with one decimal.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel pressure, 3*A kPa.
 */
public class FuelPressure extends ObdCommand {

	private float value = 0;

	public FuelPressure() {
		super("01 0A");
	}

	@Override
	protected void performCalculations() {
		// The product is an int, so the decimal is always 0: A = 0xFF gives 765.0.
		value = buffer.get(2) * 3;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_PRESSURE.getValue();
	}
}
