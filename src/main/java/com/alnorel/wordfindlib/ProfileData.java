package com.alnorel.wordfindlib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so it can be passed in fragment argument Bundles. The constructor stores the given
 * lists by reference.
 */
public class ProfileData implements Serializable {
    public int getProgress(){
        return this.progress;
    }
    public int getLevel(){
        return this.level;
    }
    private int progress;
    private int level;
    private int points;
    public ArrayList<ProfileEntry> getFoundWords(){
        return foundWords;
    }
    public ArrayList<ProfileEntry> getRemainingWords() {
        return remainingWords;
    }
    private ArrayList<ProfileEntry> foundWords;
    private ArrayList<ProfileEntry> remainingWords;
    public ProfileData(int progress, int level,int points, ArrayList<ProfileEntry> foundWords, ArrayList<ProfileEntry> remainingWords) {
        this.progress = progress;
        this.level = level;
        this.points = points;
        this.foundWords = foundWords;
        this.remainingWords = remainingWords;

    }

}
