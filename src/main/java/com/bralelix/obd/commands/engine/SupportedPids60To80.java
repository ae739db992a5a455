/*
 * Requests mode 01 PID 60 and keeps no decoded result. The formatted result is an empty string and
 * the imperial unit reads 0.
 */
package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.SystemOfUnits;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class SupportedPids60To80 extends ObdCommand implements SystemOfUnits {


    public SupportedPids60To80() {
        super("01 60");
    }

    public SupportedPids60To80(SupportedPids60To80 other) {
        super(other);
    }


    @Override
    protected void performCalculations() {


    }


    @Override
    public String getFormattedResult() {
        return "";
    }

    public float getImperialSpeed() {
        // Delegates to getImperialUnit, so it returns 0 too.
        return this.getImperialUnit();
    }

    @Override
    public float getImperialUnit() {
        return 0;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.SUPPORTED_PIDS60TO80.getValue();
    }
}
