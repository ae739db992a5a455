/*
 * Records, for one radar id, the times of its last far warning and last near warning as Date
 * values. Each can be set independently, and both stay null until their setters run.
 */
package com.bralelix.obd.models;

import java.util.Date;

public class RadarTimer {
    private int radarId;
    private Date lastFarWarning;
    private Date lastNearWarning;

    public int getRadarId() {
        return radarId;
    }

    public void setRadarId(int radarId) {
        this.radarId = radarId;
    }

    public Date getLastFarWarning() {
        return lastFarWarning;
    }

    public void setLastFarWarning(Date lastAlertDate) {
        this.lastFarWarning = lastAlertDate;
    }

    public Date getLastNearWarning() {
        return lastNearWarning;
    }

    public void setLastNearWarning(Date lastNearWarning) {
        this.lastNearWarning = lastNearWarning;
    }
}
