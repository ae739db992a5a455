/*
 * Sends the request "01 1A" under the OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR3 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 2 sensor 3.
 */
public class OxygenSensorVoltageBank2Sensor3 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank2Sensor3() {
		super("01 1A");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR3.getValue();
	}
}
