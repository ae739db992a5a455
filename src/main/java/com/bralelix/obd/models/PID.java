/*
 * Holds one reading. value stays text, so a numeric reading has to be parsed by whoever uses it.
 * lat and lng give where it was read, routeIdServer is the server's route id as a string, and
 * created_at is kept as given.
 */
package com.bralelix.obd.models;

/**
 * One PID reading: its key (e.g. "210c"), the value as text and where it was read. Stored in the
 * pid table and read from the obd_notifications of a route detail.
 */
public class PID {
    private long id;
    /**
     * BluetoothService builds this key as "0x21" followed by the adapter's PID byte, for example
     * "0x210C".
     */
    private String type;
    private String value;
    private double lat;
    private double lng;
    private String routeIdServer;
    private String created_at;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public String getRouteIdServer() {
        return routeIdServer;
    }

    public void setRouteIdServer(String routeIdServer) {
        this.routeIdServer = routeIdServer;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
