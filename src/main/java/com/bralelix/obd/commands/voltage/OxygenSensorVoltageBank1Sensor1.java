/*
 * Sends the request "01 14" under the OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR1 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 1 sensor 1.
 */
public class OxygenSensorVoltageBank1Sensor1 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank1Sensor1() {
		super("01 14");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR1.getValue();
	}
}
