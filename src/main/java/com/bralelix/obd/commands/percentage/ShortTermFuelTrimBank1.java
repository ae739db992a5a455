/*
 * Sends "01 06" and converts the entry at index 2 of the inherited buffer into a signed float
 * centred on 128. The value is reported under the SHORT_TERM_FUEL_TRIM_BANK1 label.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel Trim Percentage
 * 
 */
public class ShortTermFuelTrimBank1 extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public ShortTermFuelTrimBank1() {
		super("01 06");
	}

	public ShortTermFuelTrimBank1(ShortTermFuelTrimBank1 other) {
		super(other);
	}

	/**
	 * (A-128)*100 is formed first, then divided by the float 128f, so fractions are kept. 192
	 * gives 50.0 and 64 gives -50.0.
	 */
	@Override
	protected void performCalculations() {
		//A*100/128-100
		value = ((buffer.get(2) - 128) * 100 / 128f);
	}


	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.SHORT_TERM_FUEL_TRIM_BANK1.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
}
