/*
 * Holds one stored trouble code. Because date is fixed-width yyyyMMddHHmm text, sorting these
 * strings also sorts them by time. solved is an int flag rather than a boolean.
 */
package com.bralelix.obd.models;

/**
 * A trouble code as kept in dtc_data: the code, when it was read (yyyyMMddHHmm) and whether it
 * is solved (1) or not (0).
 */
public class DTC {
    private String code;
    private String date;
    private int solved;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getSolved() {
        return solved;
    }

    public void setSolved(int solved) {
        this.solved = solved;
    }
}
