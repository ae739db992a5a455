/*
 * Asks mode 01 PID 2C and scales byte A to a percentage with one decimal.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Commanded EGR, A*100/255 %.
 */
public class CommandedEGR extends ObdCommand {

	private float value = 0;

	public CommandedEGR() {
		super("01 2C");
	}

	@Override
	protected void performCalculations() {
		// A*100 is computed as an int before the float division: A = 0x80 gives 12800/255f ≈ 50.2.
		value = buffer.get(2) * 100 / 255f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.COMMANDED_EGR.getValue();
	}
}
