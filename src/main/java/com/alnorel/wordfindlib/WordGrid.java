/*
 * Checks a word against the finished round's board by depth-first search from each cell in turn.
 * search grows the path one neighbouring tile at a time and undoes each step that leads nowhere.
 * findWordPath keeps the first full path and scores it for getScore. The side is the square root
 * of the cell count, so 16 cells give a side of 4.
 */
package com.alnorel.wordfindlib;

import java.util.ArrayList;

/**
 * Finds a word's cells on the square board of the finished round, for the words screen. Cell
 * index = column + row * side.
 */
public class WordGrid {

    private int side;
    private GameController controller;
    private int score;

    public WordGrid(int size, GameController controller) {
        this.side = (int) Math.sqrt(size);
        this.controller = controller;
    }

    /**
     * Returns the cells that spell word, each a neighbour (eight-way) of the one before and none
     * used twice, or null. A tile's text counts as on the board: one ending with '-' (two or more
     * characters) only starts a word, one starting with '-' only ends it, both without the dash.
     * Sets the score getScore returns.
     */
    public int[] findWordPath(String[] letters, String word) {
        ArrayList<Integer> path = new ArrayList<Integer>();
        // Shared by every start cell: a failed search clears its own marks and path entries, so
        // both are empty again before the next start.
        boolean[] used = new boolean[side * side];
        score = 0;
        for (int i = 0; i < side * side; i++) {
            if (search(letters, word, 0, i, used, path)) {
                int[] cells = new int[path.size()];
                for (int k = 0; k < cells.length; k++)
                    cells[k] = path.get(k);
                score = scoreOf(cells, word);
                return cells;
            }
        }
        return null;
    }

    private boolean search(String[] letters, String word, int pos, int cell, boolean[] used, ArrayList<Integer> path) {
        String text = letters[cell];
        if (used[cell] || text == null)
            return false;
        boolean last = false;
        // A lone "-" skips this branch, then ends up empty and is rejected below.
        if (text.length() >= 2 && text.endsWith("-")) {
            if (pos != 0)
                return false;
            text = text.substring(0, text.length() - 1);
        } else if (text.startsWith("-")) {
            text = text.substring(1);
            last = true;
        }
        if (text.length() == 0 || !word.startsWith(text, pos))
            return false;
        int next = pos + text.length();
        used[cell] = true;
        path.add(cell);
        if (next == word.length())
            return true;
        // A suffix tile that does not finish the word leads nowhere; the 3x3 loop also visits the
        // cell itself, which used rejects.
        if (!last) {
            int row = cell / side;
            int col = cell % side;
            for (int r = row - 1; r <= row + 1; r++) {
                for (int c = col - 1; c <= col + 1; c++) {
                    if (r < 0 || c < 0 || r >= side || c >= side)
                        continue;
                    if (search(letters, word, next, c + r * side, used, path))
                        return true;
                }
            }
        }
        used[cell] = false;
        path.remove(path.size() - 1);
        return false;
    }

    /**
     * The points of the word last given to findWordPath (0 when it found no path), as the round
     * scored it: its letters' points times the highest multiplier on its path, plus the round's
     * points for its length.
     */
    public int getScore() {
        return score;
    }

    private int scoreOf(int[] cells, String word) {
        GameState round = controller.getRound();
        int[] levels = GameController.levelsOf(round.getMultiplePoints());
        int points = 0;
        int level = 1;
        for (int cell : cells) {
            points += round.getLetterPoints()[cell];
            level = Math.max(level, levels[cell]);
        }
        // Example: letter points 1, 2 and 3 with a highest level of 2 and pointPerWord[3] of 5
        // give 6 * 2 + 5 = 17; level starts at 1, so levels below 1 never lower it.
        return points * level + round.getPointPerWord()[word.length()];
    }

    /** {columns to the right, rows up} from cell a to cell b; for neighbours each is -1, 0 or 1. */
    public int[] getDirection(int a, int b) {
        // Example with side 4: from cell 5 (row 1, column 1) to cell 2 (row 0, column 2) gives {1,
        // 1}, one right and one up.
        return new int[] { b % side - a % side, a / side - b / side };
    }
}
