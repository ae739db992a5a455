/*
 * Pairs a PID's display name with its unit. Both are set once in the constructor and never
 * changed, and unit may be null.
 */
package com.bralelix.obd.models;

/**
 * Display name and unit of a PID, as AllPids lists them. The unit may be null.
 */
public class PidInfo {
    private String name;
    private String unit;

    public PidInfo(String name, String unit) {
        this.name = name;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getUnit() {
        return unit;
    }
}
