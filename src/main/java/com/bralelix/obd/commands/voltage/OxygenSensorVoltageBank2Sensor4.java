/*
 * Sends the request "01 1B" under the OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR4 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 2 sensor 4.
 */
public class OxygenSensorVoltageBank2Sensor4 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank2Sensor4() {
		super("01 1B");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR4.getValue();
	}
}
