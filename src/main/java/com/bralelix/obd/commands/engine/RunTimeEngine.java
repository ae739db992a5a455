/*
 * Requests mode 01 PID 1F and combines two reply bytes into one unsigned 16-bit count, shown with
 * one decimal place.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class RunTimeEngine extends ObdCommand {

    private float value;

    public RunTimeEngine() {
        super("01 1F");
    }

    public RunTimeEngine(RunTimeEngine other) {
        super(other);
    }

    @Override
    protected void performCalculations() {
        // A*256+B from indices 2 and 3; for example 1 and 44 give 300, formatted as "300.0".
        float aux = buffer.get(2) * 256;
        value = buffer.get(3) + aux;
    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.RUN_TIME_ENGINE.getValue();
    }

    public float getValue() {
        return value;
    }

}
