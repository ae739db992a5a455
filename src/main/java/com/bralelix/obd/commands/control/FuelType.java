package com.bralelix.obd.commands.control;

import com.bralelix.obd.commands.ObdCommand;
import com.bralelix.obd.commands.enums.AvailableCommandNames;

public class FuelType extends ObdCommand{
    private float value;
    /**
     * <p>Constructor for FuelType.</p>
     */
    public FuelType() {
        super("01 51");
    }

    /**
     * <p>Constructor for FuelType.</p>
     *
     * @param other a {FuelType} object.
     */
    public FuelType(FuelType other) {
        super(other);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void performCalculations() {
        // ignore first two bytes [01 51] of the response
        value = buffer.get(2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFormattedResult() {
        // The code is stored as a float, so it prints with one decimal: code 1 gives "1.0", or
        // "1,0" when the default locale uses a decimal comma.
        return String.format("%.1f", getValue());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_TYPE.getValue();
    }

    /**
     * <p>Getter for the field <code>value</code>.</p>
     *
     * @return a float.
     */
    public float getValue() {
        return value;
    }
}
