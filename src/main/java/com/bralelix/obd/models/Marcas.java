/*
 * Wrapper around a list of Marca car makes, with a plain getter and setter.
 */
package com.bralelix.obd.models;

import java.util.List;

public class Marcas {

    private List<Marca> car_makes;

    public List<Marca> getCar_makes() {
        return car_makes;
    }

    public void setCar_makes(List<Marca> car_makes) {
        this.car_makes = car_makes;
    }
}
