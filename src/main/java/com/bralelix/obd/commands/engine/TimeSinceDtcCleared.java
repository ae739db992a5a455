package com.bralelix.obd.commands.engine;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class TimeSinceDtcCleared extends ObdCommand {

    private float value;

    public TimeSinceDtcCleared() {
        super("01 4E");
    }

    public TimeSinceDtcCleared(TimeSinceDtcCleared other) {
        super(other);
    }


    @Override
    protected void performCalculations() {

        float aux = buffer.get(2) * 256;

        // Minutes, A*256+B from the bytes at indices 2 and 3. For example, A=0 and B=255 give
        // 255, and A=2 and B=0 give 512, shown as "512.0".
        value = ((aux) + buffer.get(3));

    }

    @Override
    public String getFormattedResult() {
        return String.format("%.1f", getValue());
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TIME_SINCE_DTC_CLEARED.getValue();
    }

    public float getValue() {
        return value;
    }

}
