/*
 * Holds the last terms version. id and description can be read back, while termsType and locale
 * can only be set. description is HTML, so it needs an HTML-aware view to show as intended.
 */
package com.bralelix.obd.models;

/**
 * The last terms_version: its id, its text (HTML), type and locale.
 */
public class TermsAndConditions {
    private int id;
    private String description;
    private String termsType;
    private String locale;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTermsType(String termsType) {
        this.termsType = termsType;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }
}
