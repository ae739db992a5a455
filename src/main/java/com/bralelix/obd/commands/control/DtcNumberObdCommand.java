/*
 * Reads how many trouble codes the car has stored from the answer to mode 01 PID 01.
 */
package com.bralelix.obd.commands.control;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Number of stored trouble codes: the low 7 bits of A (bit 7 is the MIL lamp).
 */
public class DtcNumberObdCommand extends ObdCommand {

	private int codeCount = 0;

	public DtcNumberObdCommand() {
		super("01 01");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x83, with the MIL bit on, gives 0x83 & 0x7F = 3 codes.
		codeCount = buffer.get(2) & 0x7F;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%d", codeCount);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.DTC_NUMBER.getValue();
	}

	public int getCodeCount() {
		return codeCount;
	}
}
