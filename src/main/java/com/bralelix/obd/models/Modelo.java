/*
 * Holds a model's id and name, both as strings. toString returns the name as it is, which is null
 * when no name was set.
 */
package com.bralelix.obd.models;

/**
 * A car model of the car_models list. The field names match the JSON keys it is filled from; toString() is
 * the text the spinners show.
 */
public class Modelo {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
