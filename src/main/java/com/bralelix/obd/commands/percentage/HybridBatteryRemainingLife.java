/*
 * Sends "01 5B" and stores the entry at index 2 of the inherited buffer, scaled by 100/255, as a
 * float. getFormattedResult prints it with one decimal place.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Hybrid battery's percentage...
 * 
 */
public class HybridBatteryRemainingLife extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public HybridBatteryRemainingLife() {
		super("01 5B");
	}

	public HybridBatteryRemainingLife(HybridBatteryRemainingLife other) {
		super(other);
	}

	@Override
	protected void performCalculations() {
		// An entry of 0 gives 0.0 and 255 gives 100.0. The result is held in value, which is
		// assigned only here.
		value = (buffer.get(2) * 100 / 255f);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.HYBRID_BATTERY_REMAINING_LIFE.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
	
}
