/*
 * Plain data holder for a single diagnostic code reading: a numeric id, the code text, a
 * server-side route identifier and a creation timestamp kept as text. Fields start as 0 or null
 * until set.
 */
package com.bralelix.obd.models;

public class DTCRealTime {
    /**
     * Defaults to 0 until setId is called.
     */
    private long id;
    private String dtcCode;
    private String routeIdServer;
    private String created_at;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDtcCode() {
        return dtcCode;
    }

    public void setDtcCode(String dtcCode) {
        this.dtcCode = dtcCode;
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
