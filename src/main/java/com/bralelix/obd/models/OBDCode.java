/*
 * Pairs a code string with a title string, each held in its own field with a getter and setter.
 */
package com.bralelix.obd.models;

public class OBDCode {
    private String code;
    private String title;

    private void setCode(String code){
        this.code = code;
    }

    private String getCode(){
        return this.code;
    }

    private void setTitle(String title){
        this.title = title;
    }

    private String getTitle(){
        return this.title;
    }
}
