/*
 * Sends the request "01 19" under the OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR2 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 2 sensor 2.
 */
public class OxygenSensorVoltageBank2Sensor2 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank2Sensor2() {
		super("01 19");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK2_SENSOR2.getValue();
	}
}
