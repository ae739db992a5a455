/*
 * Sends "01 09" and applies the same signed, 128-centred scaling as LongTermFuelTrimBank1. The
 * value is reported under the LONG_TERM_FUEL_TRIM_BANK2 label.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Long Term Fuel Trim Bank 2
 */
public class LongTermFuelTrimBank2 extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public LongTermFuelTrimBank2() {
		super("01 09");
	}

	public LongTermFuelTrimBank2(LongTermFuelTrimBank2 other) {
		super(other);
	}

	/**
	 * The 100f makes the arithmetic floating point. An entry of 96 gives -32*100/128 = -25.0, and
	 * 128 gives 0.0.
	 */
	@Override
	protected void performCalculations() {
		//A*100/128-100
		value = ((buffer.get(2) - 128) * 100f / 128f);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.LONG_TERM_FUEL_TRIM_BANK2.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
	
}
