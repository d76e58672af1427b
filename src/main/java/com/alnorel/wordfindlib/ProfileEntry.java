/*
 * Serializable row whose name and type are public fields and whose value and detail are read
 * through getters; getId and getValue return the same field, which the stats list reads as an id.
 */
package com.alnorel.wordfindlib;

import java.io.Serializable;

/**
 * A name/value row of the profile, or a stat of the stats list: there the value is the stat's id
 * and type its kind.
 */
public class ProfileEntry implements Serializable {

    public String name;
    public int type;
    private String value;
    private String detail;

    public ProfileEntry(String name, int type, String value, String detail) {
        this.name = name;
        this.type = type;
        this.value = value;
        this.detail = detail;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getId() {
        return value;
    }

    public String getDetail() {
        return detail;
    }
}
