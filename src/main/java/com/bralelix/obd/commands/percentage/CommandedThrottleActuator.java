/*
 * Scales the entry at index 2 of the inherited buffer by 100/255 into a float. It reports the
 * result under the COMMANDED_THROTTLE_ACTUATOR label.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Defines Commanded Throttle Actuator
 * 
 * 
 */
public class CommandedThrottleActuator extends ObdCommand {

	private float value;

	/**
	 * Default ctor.
	 */
	public CommandedThrottleActuator() {
		super("01 4C");
	}

	public CommandedThrottleActuator(CommandedThrottleActuator other) {
		super(other);
	}


	/**
	 * Dividing by the float literal 255f keeps the fraction. An entry of 128 gives about 50.2, and
	 * 255 gives 100.0.
	 */
	@Override
	protected void performCalculations() {
		// A*100/255
		value = (buffer.get(2) * 100 / 255f);
	}

	@Override
	public String getFormattedResult() {
		// Prints one decimal place with no percent sign, unlike PercentageObdCommand.
		// String.format uses the default locale, so the separator may be a comma.
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.COMMANDED_THROTTLE_ACTUATOR.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
	
}
