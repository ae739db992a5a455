/*
 * Asks mode 01 PID 42 and turns its two data bytes into volts with three decimals.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Control module voltage, (A*256+B)/1000 V.
 */
public class ControlModuleVoltage extends ObdCommand {

	private float value = 0;

	public ControlModuleVoltage() {
		super("01 42");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x31, B = 0x10 gives 12560/1000f = 12.560 V.
		value = (buffer.get(2) * 256 + buffer.get(3)) / 1000f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.3f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.CONTROL_MODULE_VOLTAGE.getValue();
	}
}
