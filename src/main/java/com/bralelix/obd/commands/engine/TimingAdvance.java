/*
 * Requests mode 01 PID 0E and turns one reply byte into a signed value in half steps.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class TimingAdvance extends ObdCommand {

    private float value;

    public TimingAdvance() {
        super("01 0E");
    }

    public TimingAdvance(TimingAdvance other) {
        super(other);
    }

    @Override
    protected void performCalculations() {

        // Removes the 128 offset and then halves in float: 128 gives 0.0, 0 gives -64.0 and 255
        // gives 63.5.
        value = ((buffer.get(2) - 128) / 2f);
    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TIMING_ADVANCE.getValue();
    }

    public float getValue() {
        return value;
    }

}
