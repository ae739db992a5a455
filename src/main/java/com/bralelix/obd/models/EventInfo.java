/*
 * Holds one line of the event log. idDay links the line to its day and can only be set here. event
 * and date are read back as given.
 */
package com.bralelix.obd.models;

/**
 * One line of the event log: the event text and its date (yyyy/MM/dd HH:mm), under the day idDay.
 */
public class EventInfo {
    private long idDay;
    private String event;
    private String date;

    public void setIdDay(long idDay) {
        this.idDay = idDay;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
