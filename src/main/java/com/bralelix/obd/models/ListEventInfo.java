/*
 * Groups one day's event lines under its date. listEvents is null until setListEvents is called,
 * and the getter hands back that same list object.
 */
package com.bralelix.obd.models;

import java.util.ArrayList;

/**
 * One day of the event log (date yyyy/MM/dd) with its events.
 */
public class ListEventInfo {
    private String date;
    private ArrayList<EventInfo> listEvents;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public ArrayList<EventInfo> getListEvents() {
        return listEvents;
    }

    public void setListEvents(ArrayList<EventInfo> listEvents) {
        this.listEvents = listEvents;
    }
}
