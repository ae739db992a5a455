/*
 * Asks mode 01 PID 33 and keeps byte A as whole kPa, readable through getPressure or as formatted
 * text.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Absolute barometric pressure, A kPa.
 */
public class BarometricPressureObdCommand extends ObdCommand {

	private int pressure = 0;

	public BarometricPressureObdCommand() {
		super("01 33");
	}

	@Override
	protected void performCalculations() {
		// An answer of "41 33 65" gives 0x65 = 101 kPa; the range is 0 to 255.
		pressure = buffer.get(2);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%d", pressure);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.BAROMETRIC_PRESSURE.getValue();
	}

	public int getPressure() {
		return pressure;
	}
}
