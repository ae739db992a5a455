/*
 * Asks mode 01 PID 0D and keeps its single data byte as the speed in km/h.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Vehicle speed, A km/h.
 */
public class SpeedObdCommand extends ObdCommand {

	private int metricSpeed = 0;

	public SpeedObdCommand() {
		super("01 0D");
	}

	/**
	 * @param valuePid true stores the answer as a PID row; the polling passes false
	 */
	public SpeedObdCommand(boolean valuePid) {
		this();
		setValuePid(valuePid);
	}

	@Override
	protected void performCalculations() {
		// A is 0 to 255, so the speed never passes 255; an answer of "41 0D 32" gives 0x32 = 50.
		metricSpeed = buffer.get(2);
	}

	@Override
	public String getFormattedResult() {
		return String.format("%d", metricSpeed);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.SPEED.getValue();
	}

	public int getMetricSpeed() {
		return metricSpeed;
	}
}
