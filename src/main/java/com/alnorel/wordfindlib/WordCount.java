/*
 * Mutable hint row: length and count are fixed by the constructor, while found starts at 0 and is
 * changed through setFound.
 */
package com.alnorel.wordfindlib;

/**
 * One row of the hint list: a word length, how many words of that length the round has and how
 * many of them the player has found.
 */
public class WordCount {

    private int length;
    private int count;
    private int found;

    public WordCount(int length, int count) {
        this.length = length;
        this.count = count;
    }

    public int getLength() {
        return length;
    }

    public int getCount() {
        return count;
    }

    public int getFound() {
        return found;
    }

    public void setFound(int found) {
        this.found = found;
    }
}
