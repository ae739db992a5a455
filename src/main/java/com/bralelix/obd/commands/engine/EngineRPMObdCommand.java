/*
 * Asks mode 01 PID 0C and turns its two data bytes into whole revolutions per minute.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

/**
 * Engine speed, (A*256+B)/4 rpm.
 */
public class EngineRPMObdCommand extends ObdCommand {

	private int rpm = 0;

	public EngineRPMObdCommand() {
		super("01 0C");
	}

	/**
	 * @param valuePid true stores the answer as a PID row; the polling passes false
	 */
	public EngineRPMObdCommand(boolean valuePid) {
		this();
		setValuePid(valuePid);
	}

	@Override
	protected void performCalculations() {
		// Integer division drops the quarter rpm: A = 0x1A, B = 0xF8 gives (26*256+248)/4 = 6904/4
		// = 1726.
		rpm = (buffer.get(2) * 256 + buffer.get(3)) / 4;
	}

	@Override
	public String getFormattedResult() {
		return String.format("%d", rpm);
	}

	@Override
	public String getName() {
		return AvailableCommandNames.ENGINE_RPM.getValue();
	}

	public int getRPM() {
		return rpm;
	}
}
