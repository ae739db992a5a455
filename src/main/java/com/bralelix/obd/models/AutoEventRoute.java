/*
 * Holds one event of an autodetected route as plain fields with getters and setters. id has only a
 * setter, so nothing in this class reads it back. lat and lng give where the event happened, and
 * created_at is kept as text exactly as given.
 */
package com.bralelix.obd.models;

/**
 * An event of a route (type "limit_speed", "acc", "break" or "data_obd") and where it happened.
 * route is the string id of the autodetected route ("0_<id>").
 */
public class AutoEventRoute {
    private long id;
    private String type;
    private double lat;
    private double lng;
    private String route;
    /**
     * The server's id for the route is kept apart from route, which is the local string id; this
     * class never derives one from the other.
     */
    private String routeIdServer;
    private String created_at;

    public void setId(long id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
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
