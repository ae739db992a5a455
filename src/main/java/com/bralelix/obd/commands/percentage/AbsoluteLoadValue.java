/*
 * Combines the entries at indexes 2 and 3 of the inherited buffer as A*256+B, scaled by 100/255,
 * into a float load figure. The figure stays 0 until performCalculations runs, and
 * getFormattedResult prints it with one decimal place.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Defines Absolute Load Value
 * 
 * 
 */
public class AbsoluteLoadValue extends ObdCommand {

	private float value = 0;

	/**
	 * Default ctor.
	 */
	public AbsoluteLoadValue() {
		super("01 43");
	}

	public AbsoluteLoadValue(AbsoluteLoadValue other) {
		super(other);
	}

	@Override
	protected void performCalculations() {
		// (A*256+B)*100/255
		float aux = ( buffer.get(2) * 256);
		// aux is a float, so the sum and division are done in floating point. With entries 1 and 0
		// the result is 25600/255, about 100.4.
		value = ((aux + buffer.get(3)) * 100) / 255;
	}



	@Override
	public String getFormattedResult() {
		return String.format("%.1f", getValue());
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ABSOLUTE_LOAD_VALUE.getValue();
	}

	/**
	 * @return float value
	 */
	public float getValue() {
		return value;
	}
	
}
