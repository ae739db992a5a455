/*
 * Supplies the command "01 04" and the LOAD_VALUE label to PercentageObdCommand. That class
 * performs the A*100/255 calculation and formats the result with a trailing percent sign.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Calculated (Load Value)
 * 
 * 
 */
public class CalculatedLoadValueObdCommand extends PercentageObdCommand {

	/**
	 * Default ctor.
	 */
	public CalculatedLoadValueObdCommand() {
		super("01 04");
	}

	public CalculatedLoadValueObdCommand(CalculatedLoadValueObdCommand other) {
		super(other);
	}


	@Override
	public String getName() {
		return AvailableCommandNames.LOAD_VALUE.getValue();
	}
}
