/*
 * Sends the request "01 16" under the OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR3 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 1 sensor 3.
 */
public class OxygenSensorVoltageBank1Sensor3 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank1Sensor3() {
		super("01 16");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR3.getValue();
	}
}
