/*
 * Sends the request "01 15" under the OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR2 name;
 * OxygenSensorVoltageObdCommand reads only byte A, giving 0 to 1.275 V.
 */
package com.bralelix.obd.commands.voltage;

import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Oxygen sensor voltage, bank 1 sensor 2.
 */
public class OxygenSensorVoltageBank1Sensor2 extends OxygenSensorVoltageObdCommand {

	public OxygenSensorVoltageBank1Sensor2() {
		super("01 15");
	}

	@Override
	public String getName() {
		return AvailableCommandNames.OXYGEN_SENSOR_VOLTAGE_BANK1_SENSOR2.getValue();
	}
}
