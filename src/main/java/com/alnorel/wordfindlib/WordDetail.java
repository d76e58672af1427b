package com.alnorel.wordfindlib;

/**
 * Holds one row of a round's ranking. rankColor and gameType are stored but have no getter.
 */
public class WordDetail {

    public int getMaxPoints() {
        return maxPoints;
    }
    public String getMaxPointWord() {
            return maxPointWord;
        }
    public int getTotalWords(){
       return totalWords;
    }
    public int getTotalPoints() {
        return totalPoints;
    }

    public int getPosition() {
        return position;
    }
    public String getUserName() {
        return userName;
    }
    public String getCountry() {
        return country;
    }


    private String maxPointWord;
    private int position;
    private String userName;
    private int maxPoints;
    private String country;
    private int totalWords;
    private int rankColor;

    public int getLevel() {
        return level;
    }

    private int totalPoints;
    private int level;
    private int gameType;

    /**
     * Seven of the ten parameters are ints in a fixed order: position, rankColor, totalPoints,
     * level, gameType, maxPoints, totalWords. Swapped arguments still compile.
     */
    public WordDetail(int position,String userName, int rankColor,int totalPoints,int level,int gameType,int maxPoints,String maxPointWord,int totalWords,String country) {
        this.position=position;
        this.userName = userName;
        this.rankColor = rankColor;
        this.totalPoints = totalPoints;
        this.level = level;
        setGameType(gameType);
        this.maxPoints = maxPoints;
        this.maxPointWord=maxPointWord;
        this.totalWords=totalWords;
        this.country=country;


    }


    public void setGameType(int gameType) {
        this.gameType = gameType;
    }
}
