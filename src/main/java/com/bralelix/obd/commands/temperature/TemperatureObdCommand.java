/*
 * Holds a temperature in ºC as a float that subclasses fill. getFormattedResult prints it with one
 * decimal, and getTemperature returns the number.
 */
package com.bralelix.obd.commands.temperature;

import com.bralelix.obd.commands.ObdCommand;

/**
 * Temperature in ºC, A-40 unless a subclass reads it otherwise.
 *
 */
public abstract class TemperatureObdCommand extends ObdCommand {

	protected float temperature = 0;

	public TemperatureObdCommand(String command) {
		super(command);
	}

	@Override
	protected void performCalculations() {
		// Byte A, from 0 to 255, maps to -40 to 215 ºC.
		temperature = buffer.get(2) - 40;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%.1f", temperature);
	}

	public float getTemperature() {
		return temperature;
	}
}
