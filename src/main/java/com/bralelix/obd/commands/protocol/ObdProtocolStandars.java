/*
 * Asks mode 01 PID 1C and keeps byte A as a whole number printed with no decimals.
 */
package com.bralelix.obd.commands.protocol;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * OBD standard the vehicle conforms to, A (SAE J1979 enumeration).
 */
public class ObdProtocolStandars extends ObdCommand {

	private float value = 0;

	public ObdProtocolStandars() {
		super("01 1C");
	}

	@Override
	protected void performCalculations() {
		// An answer of "41 1C 06" gives 6, shown as "6"; the range is 0 to 255.
		value = buffer.get(2);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.0f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OBD_PROTOCOL_STANDARS.getValue();
	}
}
