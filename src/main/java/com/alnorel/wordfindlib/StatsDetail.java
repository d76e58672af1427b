/*
 * Serializable value holding a titled list of RankedEntry rows, the player's rank and score, and a
 * type code, so StatDetailFragment can carry it in a Bundle. Every field is set once in the
 * constructor and has no setter.
 */
package com.alnorel.wordfindlib;

import java.io.Serializable;
import java.util.ArrayList;

public class StatsDetail implements Serializable {
    /**
     * Serializing this object also writes each RankedEntry, so they must be Serializable too.
     */
    private ArrayList<RankedEntry> entries;
    private String title;
    private int type, rank, score;

    public ArrayList<RankedEntry> getEntries() {
        return entries;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public int getRank() {
        return rank;
    }

    public int getScore() {
        return score;
    }

    public StatsDetail(ArrayList<RankedEntry> entries, String title, int rank, int score, int type){
        this.entries = entries;
        this.title = title;
        this.rank = rank;
        this.score = score;
        this.type = type;
    }

}
