/*
 * Sends "AT CRA 7E8" and keeps the adapter's text answer unchanged; no bytes are decoded.
 */
package com.bralelix.obd.commands.protocol;

/**
 * On CAN, keeps only the answers of the engine ECU (id 7E8), so one line answers each request.
 */
public class ObdEcuEngineOnly extends ObdProtocolObdCommand {

	public ObdEcuEngineOnly() {
		super("AT CRA 7E8");
	}

	@Override
	public String getName() {
		return "ECU Engine Only";
	}
}
