/*
 * Groups a local numeric id with a server route id and an API key string, each read and written
 * through plain accessors; nothing here carries out a deletion.
 */
package com.bralelix.obd.models;

public class RouteToDelete {
    private long id;
    private String routeIdServer;
    private String apiKey;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRouteIdServer() {
        return routeIdServer;
    }

    public void setRouteIdServer(String routeIdServer) {
        this.routeIdServer = routeIdServer;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
