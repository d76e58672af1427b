/*
 * Serializable value object, so a profile can travel inside a Bundle. ProfileFragment reads its
 * level, progress and info list, and NumbersFragment reads its infoStats list.
 */
package com.alnorel.wordfindlib;

import java.io.Serializable;
import java.util.ArrayList;

public class ProfileData implements Serializable {
    public int getProgress(){
        return this.progress;
    }
    public int getLevel(){
        return this.level;
    }
    private int progress;
    private int level;
    private int nextLevel;
    public ArrayList<ProfileEntry> getInfo(){
        return info;
    }
    public ArrayList<ProfileEntry> getInfoStats() {
        return infoStats;
    }
    private ArrayList<ProfileEntry> info;
    private ArrayList<ProfileEntry> infoStats;
    /**
     * The lists are stored as the given references, so later changes to them by the caller show
     * through the getters.
     */
    public ProfileData(int progress, int level,int nextLevel, ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats) {
        this.progress = progress;
        this.level = level;
        this.nextLevel = nextLevel;
        this.info = info;
        this.infoStats = infoStats;

    }

}
