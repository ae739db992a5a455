/*
 * OBD command for mode 01 PID 44 that turns the two data bytes of the reply into a commanded
 * equivalence ratio.
 */
package com.bralelix.obd.commands.control;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class FuelAirCommandedEquivalence extends ObdCommand {

    private float value;

    public FuelAirCommandedEquivalence() {
        super("01 44");
    }

    public FuelAirCommandedEquivalence(FuelAirCommandedEquivalence other) {
        super(other);
    }

    @Override
    protected void performCalculations() {
        // Bytes 0 and 1 of buffer are skipped, and bytes 2 and 3 form a 16-bit value; for example,
        // 0x80 0x00 gives 32768 / 32768 = 1.0.
        int tempValue = buffer.get(2) * 256;
        tempValue += buffer.get(3);
        value = tempValue / 32768f;
    }

    @Override
    public String getFormattedResult() {
        // One decimal place, so 0.987 shows as 1.0.
        return String.format("%.1f", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_AIR_COMMANDED_EQUIVALENCE
                .getValue();
    }

    public float getValue() {
        return value;
    }

}
