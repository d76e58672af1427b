/*
 * Holds one round's data as the server sent it. The constructor stores the given arrays as they
 * are, and every getter hands back that same array, so a caller that changes one changes the round
 * for everyone holding it. Only getSortedWords builds something new: a fresh list on each call.
 */
package com.alnorel.wordfindlib;

import java.util.ArrayList;
import java.util.Collections;

/**
 * One round as the server sends it (join_game's or send_my_results' game object). time is the
 * round's seconds: what is left of it on joining, the whole length for the next round.
 */
public class GameState {
    private int[] wordCount;
    private String[] words;
    private String[] letters;
    private int totalPoint;
    private int time;
    private String roundId;
    /**
     * WordGrid adds the entry at a word's length to every word it scores, so the array must reach
     * the round's longest word.
     */
    private int[] pointPerWord;
    /**
     * One entry per board cell, in the same order as letters; WordGrid reads it by cell index.
     */
    private int[] letterPoints;
    private String multiplePoints;
    private int secretGame;
    private String roundKey;

    public GameState(int[] wordCount, String[] words, String[] letters, int totalPoint, int time, String roundId,
                     int[] pointPerWord, int[] letterPoints, String multiplePoints, int secretGame, String roundKey) {
        this.wordCount = wordCount;
        this.words = words;
        this.letters = letters;
        this.totalPoint = totalPoint;
        this.time = time;
        this.roundId = roundId;
        this.pointPerWord = pointPerWord;
        this.letterPoints = letterPoints;
        this.multiplePoints = multiplePoints;
        this.secretGame = secretGame;
        this.roundKey = roundKey;
    }

    /** The round's key: it decrypts the word list and the dictionary and signs the sent results. */
    public String getRoundKey() {
        return roundKey;
    }

    /** The 16 letters of the board, row by row. */
    public String[] getLetters() {
        return letters;
    }

    /** All words of the round, longest first. */
    @SuppressWarnings("unchecked")
    public ArrayList<String> getSortedWords() {
        // A new list is built on every call, so sorting it leaves the words array in server order;
        // Collections.sort is stable, so words the comparator ranks equal also keep that order.
        ArrayList<String> sorted = new ArrayList<String>();
        Collections.addAll(sorted, words);
        Collections.sort(sorted, new StringLengthComparator());
        return sorted;
    }

    public String[] getWords() {
        return words;
    }

    /** How many words the round has of each length, indexed by length. */
    public int[] getWordCount() {
        return wordCount;
    }

    public int getTotalPoint() {
        return totalPoint;
    }

    public int getTime() {
        return time;
    }

    public String getRoundId() {
        return roundId;
    }

    /** Points for a word, indexed by its length. */
    public int[] getPointPerWord() {
        return pointPerWord;
    }

    /** The points of each of the 16 letters. */
    public int[] getLetterPoints() {
        return letterPoints;
    }

    public String getMultiplePoints() {
        return multiplePoints;
    }

    public int getSecretGame() {
        return secretGame;
    }
}
