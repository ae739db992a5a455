/*
 * Supplies the command "01 2F" and the FUEL_LEVEL_INPUT label. PercentageObdCommand does the
 * A*100/255 scaling and the formatting.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Fuel Level Input
 * 
 * 
 */
public class FuelLevelInput extends PercentageObdCommand {

	/**
	 * Default ctor.
	 */
	public FuelLevelInput() {
		super("01 2F");
	}

	public FuelLevelInput(FuelLevelInput other) {
		super(other);
	}


	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_LEVEL_INPUT.getValue();
	}
}
