/*
 * Requests mode 01 PID 4D and turns two reply bytes into one count, shown with one decimal place.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class TimeRunMilOn extends ObdCommand {

    private float value;

    public TimeRunMilOn() {
        super("01 4D");
    }

    public TimeRunMilOn(TimeRunMilOn other) {
        super(other);
    }


    @Override
    protected void performCalculations() {

        // The product is computed as an int and widened to float. The buffer needs at least four
        // entries or get throws.
        float aux = buffer.get(2) * 256;

        // Minutes, A*256+B from the bytes at indices 2 and 3. For example, A=1 and B=0 give 256,
        // formatted as "256.0".
        value = ((aux) + buffer.get(3));

    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TIME_RUN_MIL_ON.getValue();
    }

    public float getValue() {
        return value;
    }

}
