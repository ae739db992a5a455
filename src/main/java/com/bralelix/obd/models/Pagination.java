/*
 * Both fields stay strings as received. A null next marks the last page, so check it before asking
 * for another page.
 */
package com.bralelix.obd.models;

/**
 * Paging of the route list: the total and the next page number (null on the last page).
 */
public class Pagination {
    private String total;
    private String next;

    public String getTotal() {
        return total;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
