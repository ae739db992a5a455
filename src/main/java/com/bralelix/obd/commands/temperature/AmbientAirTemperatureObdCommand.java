/*
 * Asks mode 01 PID 46 and uses the A-40 decoding of TemperatureObdCommand, so A = 0x3C gives 20.0
 * ºC.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Ambient air temperature.
 */
public class AmbientAirTemperatureObdCommand extends TemperatureObdCommand {

	public AmbientAirTemperatureObdCommand() {
		super("01 46");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.AMBIENT_AIR_TEMP.getValue();
	}
}
