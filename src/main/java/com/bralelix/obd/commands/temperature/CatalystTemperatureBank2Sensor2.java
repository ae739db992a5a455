/*
 * Asks mode 01 PID 3F. Its two data bytes replace the single-byte decoding of the base class.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Catalyst temperature, bank 2 sensor 2.
 */
public class CatalystTemperatureBank2Sensor2 extends TemperatureObdCommand {

	public CatalystTemperatureBank2Sensor2() {
		super("01 3F");
	}

	/**
	 * (A*256+B)/10-40 ºC.
	 */
	@Override
	protected void performCalculations() {
		// Example: A = 0x07, B = 0xD0 gives 2000/10f - 40 = 160.0 ºC.
		temperature = (buffer.get(2) * 256 + buffer.get(3)) / 10f - 40;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.CATALYST_TEMPERATURE_BANK2_SENSOR2.getValue();
	}
}
