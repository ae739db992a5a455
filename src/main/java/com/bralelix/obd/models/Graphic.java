/*
 * Collects one chart's series. addValue appends values in call order, and getListValues returns
 * the list field itself, so changes made through it show in this Graphic.
 */
package com.bralelix.obd.models;

import java.util.ArrayList;

/**
 * One chart: a PID name and its values in route order.
 */
public class Graphic {
    private String name;
    private ArrayList<Double> listValues = new ArrayList<Double>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addValue(double value) {
        listValues.add(value);
    }

    public ArrayList<Double> getListValues() {
        return listValues;
    }
}
