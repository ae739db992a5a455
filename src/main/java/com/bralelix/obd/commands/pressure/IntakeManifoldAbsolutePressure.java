/*
 * Asks mode 01 PID 0B and keeps byte A as kPa, stored as a float and shown with one decimal.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Intake manifold absolute pressure, A kPa.
 */
public class IntakeManifoldAbsolutePressure extends ObdCommand {

	private float value = 0;

	public IntakeManifoldAbsolutePressure() {
		super("01 0B");
	}

	@Override
	protected void performCalculations() {
		// Byte A is 0 to 255, so the text runs from 0.0 to 255.0.
		value = buffer.get(2);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.INTAKE_MANIFOLD_ABSOLUTE_PRESSURE.getValue();
	}
}
