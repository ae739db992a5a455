/*
 * Sends "01 45" and scales the entry at index 2 of the inherited buffer by 100/255 into a float.
 * The result is printed with one decimal place and no percent sign.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Defines Relative Throttle Position
 * 
 * 
 */
public class RelativeThrottlePosition extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public RelativeThrottlePosition() {
		super("01 45");
	}

	public RelativeThrottlePosition(RelativeThrottlePosition other) {
		super(other);
	}

	/**
	 * The float divisor keeps fractions. An entry of 64 gives 6400/255, about 25.1, and 255 gives
	 * 100.0.
	 */
	@Override
	protected void performCalculations() {
		// A*100/255
		value = (buffer.get(2) * 100 / 255f);
	}


	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.RELATIVE_THROTTLE_POSITION.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
	
}
