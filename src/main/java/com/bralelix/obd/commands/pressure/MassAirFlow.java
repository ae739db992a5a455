/*
 * Asks mode 01 PID 10 and turns its two data bytes into grams per second with two decimals. The
 * number is also readable through getValue.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Mass air flow rate, (A*256+B)/100 g/s.
 */
public class MassAirFlow extends ObdCommand {

	private float value = 0;

	public MassAirFlow() {
		super("01 10");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x01, B = 0xF4 gives 500/100f = 5.00 g/s.
		value = (buffer.get(2) * 256 + buffer.get(3)) / 100f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.2f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.MASS_AIR_FLOW.getValue();
	}

	public float getValue() {
		return value;
	}
}
