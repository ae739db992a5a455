/*
 * Asks mode 01 PID 53 and reads its two data bytes as one kPa value, shown with three decimals.
 */
package com.bralelix.obd.commands.pressure;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Absolute evap. system vapor pressure, (A*256+B)/200 kPa.
 */
public class AbsoluteEvapSystemVaporPressure extends ObdCommand {

	private float value = 0;

	public AbsoluteEvapSystemVaporPressure() {
		super("01 53");
	}

	@Override
	protected void performCalculations() {
		// Example: A = 0x01, B = 0x90 gives 400/200f = 2.000 kPa. The f suffix keeps the fraction
		// that integer division would drop.
		value = (buffer.get(2) * 256 + buffer.get(3)) / 200f;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.3f", value);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ABSOLUTE_EVAP_SYSTEM_VAPOR_PRESSURE.getValue();
	}
}
