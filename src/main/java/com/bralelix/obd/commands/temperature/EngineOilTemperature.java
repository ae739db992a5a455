/*
 * Asks mode 01 PID 5C with the base A-40 decoding, so A = 0x82 gives 90.0 ºC.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Engine oil temperature.
 */
public class EngineOilTemperature extends TemperatureObdCommand {

	public EngineOilTemperature() {
		super("01 5C");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ENGINE_OIL_TEMPERATURE.getValue();
	}
}
