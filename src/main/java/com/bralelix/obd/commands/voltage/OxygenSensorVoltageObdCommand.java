/*
 * Shared decoder for narrow-band sensor commands: subclasses give only the request and name, and
 * this class keeps one float in volts.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.ObdCommand;

/**
 * Narrow-band oxygen sensor voltage, A/200 V (B, the sensor's fuel trim, is not read).
 *
 */
public abstract class OxygenSensorVoltageObdCommand extends ObdCommand {

	private float voltage = 0;

	public OxygenSensorVoltageObdCommand(String command) {
		super(command);
	}

	@Override
	protected void performCalculations() {
		// Buffer entry 2 is byte A; the float divisor keeps the fraction, e.g. A = 90 gives 0.45
		// V.
		voltage = buffer.get(2) / 200f;
	}

	@Override
	public String getFormattedResult() {
		// Uses the default locale's decimal separator; before any reply it prints 0.000.
		return String.format("%.3f", voltage);
	}
}
