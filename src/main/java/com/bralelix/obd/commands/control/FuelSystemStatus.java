/*
 * OBD command for mode 01 PID 03 that keeps the first data byte of the reply as an integer status.
 */
package com.bralelix.obd.commands.control;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class FuelSystemStatus extends ObdCommand {

    private int value;

    public FuelSystemStatus() {
        super("01 03");
    }

    public FuelSystemStatus(FuelSystemStatus other) {
        super(other);
    }

    @Override
    protected void performCalculations() {
        // Only index 2 of buffer is read, so any bytes after it are ignored.
        value = buffer.get(2);
    }

    @Override
    public String getFormattedResult() {
        // Printed as a plain decimal integer; for example, 0x02 prints as 2.
        return String.format("%d", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_SYSTEM_STATUS.getValue();
    }

    /**
     * <p>
     * getValue.
     * </p>
     *
     * @return a int.
     */
    public int getValue() {
        return value;
    }
}
