package com.bralelix.obd.models;

import java.util.Date;

/**
 * Tracks, per radar id, when the last near warning and the last far warning were given. Both dates
 * are null until set.
 */
public class RadarTimer {
    private int radarId;
    private Date lastNearWarning;
    private Date lastFarWarning;

    public int getRadarId() {
        return radarId;
    }

    public void setRadarId(int radarId) {
        this.radarId = radarId;
    }

    public Date getLastNearWarning() {
        return lastNearWarning;
    }

    public void setLastNearWarning(Date lastAlertDate) {
        this.lastNearWarning = lastAlertDate;
    }

    public Date getLastFarWarning() {
        return lastFarWarning;
    }

    public void setLastFarWarning(Date lastFarWarning) {
        this.lastFarWarning = lastFarWarning;
    }
}
