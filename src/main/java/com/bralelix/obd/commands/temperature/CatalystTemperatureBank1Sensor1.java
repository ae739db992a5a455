/*
 * Asks mode 01 PID 3C. Its two data bytes replace the single-byte decoding of the base class.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Catalyst temperature, bank 1 sensor 1.
 */
public class CatalystTemperatureBank1Sensor1 extends TemperatureObdCommand {

	public CatalystTemperatureBank1Sensor1() {
		super("01 3C");
	}

	/**
	 * (A*256+B)/10-40 ºC.
	 */
	@Override
	protected void performCalculations() {
		// Example: A = 0x10, B = 0x68 gives 4200/10f - 40 = 380.0 ºC.
		temperature = (buffer.get(2) * 256 + buffer.get(3)) / 10f - 40;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.CATALYST_TEMPERATURE_BANK1_SENSOR1.getValue();
	}
}
