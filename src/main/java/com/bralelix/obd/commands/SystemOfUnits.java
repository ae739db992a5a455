package com.bralelix.obd.commands;

/**
 * Implemented by readings that can report their value in imperial units.
 */
public interface SystemOfUnits{
    float getImperialUnit();
}
