/*
 * Gathers the readings taken at one spot, given by lat and lng. The map holds at most one PID per
 * key. getHashPids returns the map itself, so callers see and change the same entries.
 */
package com.bralelix.obd.models;

import java.util.HashMap;

/**
 * The PIDs read at one position of a route, keyed by PID (e.g. "210c").
 */
public class ListPids {
    private double lat;
    private double lng;
    private HashMap<String, PID> hashPids = new HashMap<String, PID>();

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

    /**
     * A later reading of the same PID at this position replaces the earlier one.
     */
    public void addToHash(String key, PID pid) {
        hashPids.put(key, pid);
    }

    public HashMap<String, PID> getHashPids() {
        return hashPids;
    }
}
