/*
 * Supplies the command "01 5A" and the RELATIVE_ACCELERATOR_POSITION label. PercentageObdCommand
 * computes A*100/255 and appends a percent sign when formatting.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Relative Accelerator Position
 * 
 * 
 */
public class RelativeAcceleratorPositionObdCommand extends PercentageObdCommand {

	/**
	 * Default ctor.
	 */
	public RelativeAcceleratorPositionObdCommand() {
		super("01 5A");
	}

	public RelativeAcceleratorPositionObdCommand(RelativeAcceleratorPositionObdCommand other) {
		super(other);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.RELATIVE_ACCELERATOR_POSITION.getValue();
	}
}
