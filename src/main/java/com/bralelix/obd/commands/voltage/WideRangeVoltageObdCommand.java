/*
 * Shared decoder for wide-range voltage commands, keeping one float in volts, printed with three
 * decimals.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.ObdCommand;

/**
 * Wide-range oxygen sensor voltage, (C*256+D)*8/65536 V (A and B hold the equivalence ratio).
 *
 */
public abstract class WideRangeVoltageObdCommand extends ObdCommand {

	private float voltage = 0;

	public WideRangeVoltageObdCommand(String command) {
		super(command);
	}

	@Override
	protected void performCalculations() {
		// The int part peaks at 65535 * 8, far below overflow; C = 128, D = 0 gives 262144/65536 =
		// 4.000 V.
		voltage = (buffer.get(4) * 256 + buffer.get(5)) * 8 / 65536f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.3f", voltage);
	}
}
