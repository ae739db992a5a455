/*
 * Plain holder for one achievement row: a message and its date, both strings and null until set.
 */
package com.bralelix.obd.models;

/**
 * An achievement message kept in the achievement table, with its date.
 */
public class Achievement {
    private String msg;
    private String date;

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
