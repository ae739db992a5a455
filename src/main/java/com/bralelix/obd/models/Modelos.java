/*
 * Wraps a single list of Modelo entries, held in car_models, with a plain getter and setter.
 */
package com.bralelix.obd.models;

import java.util.List;

public class Modelos {
    private List<Modelo> car_models;

    public List<Modelo> getCar_models() {
        return car_models;
    }

    public void setCar_models(List<Modelo> car_models) {
        this.car_models = car_models;
    }
}
