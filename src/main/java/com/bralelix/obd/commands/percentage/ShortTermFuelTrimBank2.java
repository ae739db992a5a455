/*
 * Sends "01 08" and uses the same signed, 128-centred scaling as ShortTermFuelTrimBank1.
 * getFormattedResult prints one decimal place with no percent sign.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel Trim Percentage
 *
 */
public class ShortTermFuelTrimBank2 extends ObdCommand {

    private float value;

	/**
	 * Default ctor.
	 */
	public ShortTermFuelTrimBank2() {
		super("01 08");
	}

	public ShortTermFuelTrimBank2(ShortTermFuelTrimBank2 other) {
		super(other);
	}

	/**
	 * Values above 128 come out positive and values below come out negative. 160 gives 32*100/128
	 * = 25.0, and 96 gives -25.0.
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
		return AvailableCommandNames.SHORT_TERM_FUEL_TRIM_BANK2.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
}
