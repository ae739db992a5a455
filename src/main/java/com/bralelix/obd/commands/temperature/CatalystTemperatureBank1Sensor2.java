/*
 * Asks mode 01 PID 3E. Its two data bytes replace the single-byte decoding of the base class.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Catalyst temperature, bank 1 sensor 2.
 */
public class CatalystTemperatureBank1Sensor2 extends TemperatureObdCommand {

	public CatalystTemperatureBank1Sensor2() {
		super("01 3E");
	}

	/**
	 * (A*256+B)/10-40 ºC.
	 */
	@Override
	protected void performCalculations() {
		// Example: A = 0x0B, B = 0xB8 gives 3000/10f - 40 = 260.0 ºC.
		temperature = (buffer.get(2) * 256 + buffer.get(3)) / 10f - 40;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.CATALYST_TEMPERATURE_BANK1_SENSOR2.getValue();
	}
}
