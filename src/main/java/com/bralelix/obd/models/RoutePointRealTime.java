/*
 * Holds one route point: a local numeric id, a Google Maps LatLng position, and the route's server
 * id and creation timestamp as strings.
 */
package com.bralelix.obd.models;

import com.google.android.gms.maps.model.LatLng;

public class RoutePointRealTime {
    private long id;
    private LatLng pointRoute;
    /**
     * Both string fields start out null and stay null until their setters run, so readers must
     * handle a missing server id or timestamp.
     */
    private String routeIdServer = null;
    private String created_at = null;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public LatLng getPointRoute() {
        return pointRoute;
    }

    public void setPointRoute(LatLng pointRoute) {
        this.pointRoute = pointRoute;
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
