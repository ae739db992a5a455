/*
 * Holds an emergency contact's name and number as free text; this class neither checks nor formats
 * either value.
 */
package com.bralelix.obd.models;

/**
 * An emergency contact: name and phone number.
 */
public class Contact {
    private String name;
    private String number;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
