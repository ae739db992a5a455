/*
 * Asks mode 01 PID 5E and turns its two data bytes into litres per hour with two decimals.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Engine fuel rate, (A*256+B)/20 L/h.
 */
public class EngineFuelRate extends ObdCommand {

	private float value = 0;

	public EngineFuelRate() {
		super("01 5E");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x00, B = 0xC8 gives 200/20f = 10.00 L/h.
		value = (buffer.get(2) * 256 + buffer.get(3)) / 20f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.2f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ENGINE_FUEL_RATE.getValue();
	}
}
