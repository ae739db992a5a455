/*
 * Holds a push message with an int id and its text. date is the dd/MM/yyyy string, so sorting
 * these strings does not put them in time order.
 */
package com.bralelix.obd.models;

/**
 * A push message kept in the notification table. date is dd/MM/yyyy.
 */
public class Notification {
    private int id;
    private String msg;
    private String date;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
