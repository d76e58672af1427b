/*
 * Ranking row whose fields are all set by the constructor and only read through getters, with no
 * setters.
 */
package com.alnorel.wordfindlib;

import java.io.Serializable;

/** One player's row of a ranking. Serializable because StatsDetail travels in a Bundle. */
public class RankedEntry implements Serializable {

    /**
     * Every field is a String or an int, so default Java serialization covers the row; a new field
     * must also be serializable or serializing the row fails.
     */
    private String name;
    private String value;
    private String badge;
    private int rank;
    private String maxWord;
    private String country;

    public RankedEntry(String name, String value, String badge, int rank, String maxWord, String country) {
        this.name = name;
        this.value = value;
        this.badge = badge;
        this.rank = rank;
        this.maxWord = maxWord;
        this.country = country;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getBadge() {
        return badge;
    }

    public int getRank() {
        return rank;
    }

    public String getMaxWord() {
        return maxWord;
    }

    public String getCountry() {
        return country;
    }
}
