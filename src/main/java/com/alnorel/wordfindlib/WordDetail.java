package com.alnorel.wordfindlib;

/**
 * Holds a word's placement and metadata. startRow and rank are stored but have no getter, and
 * there is no end column.
 */
public class WordDetail {

    public int getScore() {
        return score;
    }
    public String getHint() {
            return hint;
        }
    public int getDirection(){
       return direction;
    }
    public int getStartCol() {
        return startCol;
    }

    public int getId() {
        return id;
    }
    public String getWord() {
        return word;
    }
    public String getSound() {
        return sound;
    }


    private String hint;
    private int id;
    private String word;
    private int score;
    private String sound;
    private int direction;
    private int startRow;

    public int getEndRow() {
        return endRow;
    }

    private int startCol;
    private int endRow;
    private int rank;

    /**
     * Seven of the ten parameters are ints in a fixed order: id, startRow, startCol, endRow, rank,
     * score, direction. Swapped arguments still compile.
     */
    public WordDetail(int id,String word, int startRow,int startCol,int endRow,int rank,int score,String hint,int direction,String sound) {
        this.id=id;
        this.word = word;
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        setRank(rank);
        this.score = score;
        this.hint=hint;
        this.direction=direction;
        this.sound=sound;


    }


    public void setRank(int rank) {
        this.rank = rank;
    }
}
