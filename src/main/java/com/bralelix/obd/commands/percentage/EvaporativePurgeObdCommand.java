/*
 * Supplies the command "01 2E" and the EVAPORATIVE_PURGE label. The calculation, storage and
 * percent formatting are all inherited from PercentageObdCommand.
 */
package com.bralelix.obd.commands.percentage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Commanded Evaporative Purge
 * 
 * 
 */
public class EvaporativePurgeObdCommand extends PercentageObdCommand {

	/**
	 * Default ctor.
	 */
	public EvaporativePurgeObdCommand() {
		super("01 2E");
	}

	public EvaporativePurgeObdCommand(EvaporativePurgeObdCommand other) {
		super(other);
	}


	@Override
	public String getName() {
		return AvailableCommandNames.EVAPORATIVE_PURGE.getValue();
	}
}
