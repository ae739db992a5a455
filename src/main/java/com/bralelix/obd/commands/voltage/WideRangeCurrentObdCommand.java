/*
 * Shared decoder for wide-range current commands, keeping one float in milliamps, printed with two
 * decimals.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.ObdCommand;

/**
 * Wide-range oxygen sensor current, (C*256+D)/256-128 mA (A and B hold the equivalence ratio).
 *
 */
public abstract class WideRangeCurrentObdCommand extends ObdCommand {

	private float current = 0;

	public WideRangeCurrentObdCommand(String command) {
		super(command);
	}

	@Override
	protected void performCalculations() {
		// Buffer entries 4 and 5 are C and D; C = 128, D = 0 gives 32768/256 - 128 = 0 mA, and C =
		// D = 0 gives -128.
		current = (buffer.get(4) * 256 + buffer.get(5)) / 256f - 128;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.2f", current);
	}
}
