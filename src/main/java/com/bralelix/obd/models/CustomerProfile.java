/*
 * Takes the profile field by field through setters. Only termsVersionId and confirmed_at can be
 * read back, so every other value set here stays inside the object as far as this class goes. The
 * ids for vehicle type, make, model and partner are plain ints and stay 0 until they are set.
 */
package com.bralelix.obd.models;

/**
 * The customer_profile the backend keeps for the user. confirmed_at is the text "null" while the
 * e-mail is not confirmed.
 */
public class CustomerProfile {
    private int id;
    private String email;
    private String name;
    private String lastname;
    private int vehicleTypeId;
    private int carMakeId;
    private int carModelId;
    private String licensePlate;
    private int fuel;
    /**
     * The kilometre counts are stored as given, with no range check, so zero or negative values
     * pass through unchanged.
     */
    private int currentKilometers;
    private int annualKilometers;
    private int partnerId;
    private int termsVersionId;
    /**
     * This is text, not a null reference: an unconfirmed e-mail shows up as equals("null"), not as
     * a null value.
     */
    private String confirmed_at;
    private String created_at;

    public void setId(int id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setVehicleTypeId(int vehicleTypeId) {
        this.vehicleTypeId = vehicleTypeId;
    }

    public void setCarMakeId(int carMakeId) {
        this.carMakeId = carMakeId;
    }

    public void setCarModelId(int carModelId) {
        this.carModelId = carModelId;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public void setFuel(int fuel) {
        this.fuel = fuel;
    }

    public void setCurrentKilometers(int currentKilometers) {
        this.currentKilometers = currentKilometers;
    }

    public void setAnnualKilometers(int annualKilometers) {
        this.annualKilometers = annualKilometers;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    public int getTermsVersionId() {
        return termsVersionId;
    }

    public void setTermsVersionId(int termsVersionId) {
        this.termsVersionId = termsVersionId;
    }

    public String getConfirmed_at() {
        return confirmed_at;
    }

    public void setConfirmed_at(String confirmed_at) {
        this.confirmed_at = confirmed_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
