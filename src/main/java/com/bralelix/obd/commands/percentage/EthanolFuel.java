/*
 * Sends "01 52" and scales the entry at index 2 of the inherited buffer by 100/255. The result is
 * a float, printed with one decimal place and no percent sign.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Ethanol fuel percentage
 *
 */

public class EthanolFuel extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public EthanolFuel() {
		super("01 52");
	}

	public EthanolFuel(EthanolFuel other) {
		super(other);
	}

	@Override
	protected void performCalculations() {
		// This uses the same scaling as PercentageObdCommand. An entry of 51 gives 5100/255, which
		// is exactly 20.0.
		value = (buffer.get(2) * 100 / 255f);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ETHANOL_FUEL.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
}
