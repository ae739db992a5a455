/*
 * Holds one row of the upload table. routeId carries a tracked route's int id and stringRouteId an
 * autodetected route's string id. type is an int code that this class does not check. Start and
 * end times stay as text.
 */
package com.bralelix.obd.models;

/**
 * A route waiting in the upload table: its id (or string id for autodetected routes), type and
 * start and end times.
 */
public class TrackUpload {
    private int routeId;
    private int type;
    private String startTime;
    private String endTime;
    private String stringRouteId;

    public int getRouteId() {
        return routeId;
    }

    public void setRouteId(int routeId) {
        this.routeId = routeId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStringRouteId() {
        return stringRouteId;
    }

    public void setStringRouteId(String stringRouteId) {
        this.stringRouteId = stringRouteId;
    }
}
