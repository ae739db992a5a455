/*
 * Asks mode 01 PID 05 with the base A-40 decoding, so A = 0x7B gives 83.0 ºC.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Engine coolant temperature.
 */
public class EngineCoolantTemperature extends TemperatureObdCommand {

	public EngineCoolantTemperature() {
		super("01 05");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue();
	}
}
