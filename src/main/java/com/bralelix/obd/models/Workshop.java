/*
 * Holds one garage's name, address and distance, all as strings. distance is already display text,
 * so it cannot be sorted numerically without parsing it first.
 */
package com.bralelix.obd.models;

/**
 * A nearby garage from the garages list, with its distance from the user as text.
 */
public class Workshop {
    private String name;
    private String address;
    private String distance;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
