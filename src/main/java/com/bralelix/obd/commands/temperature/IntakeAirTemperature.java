/*
 * Asks mode 01 PID 0F with the base A-40 decoding, so A = 0x28 gives 0.0 ºC.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Intake air temperature.
 */
public class IntakeAirTemperature extends TemperatureObdCommand {

	public IntakeAirTemperature() {
		super("01 0F");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.INTAKE_AIR_TEMPERATURE.getValue();
	}
}
