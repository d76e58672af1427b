/*
 * Tests the swipe board: Grid's fixed neighbour and direction tables, how findCell maps touches to
 * cells on a laid-out board, and which words a swipe yields under the prefix and suffix tile
 * rules. Board tests run a real render thread through BoardSupport and record every onResult call
 * as one string of word, score, highest level and cell list.
 */
package com.alnorel.wordswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.MotionEvent;

import com.alnorel.wordfindlib.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardRulesTest {

    /**
     * Same row-major 4 by 4 board as the library test; only cell 13 has level 2 and cell 14 level
     * 3.
     */
    static final String[] LETTERS = {"K", "A", "T", "E", "R", "S", "L", "O", "M", "N", "-ING", "P", "QU-", "I", "D", "U"};
    static final int[] POINTS = {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 5, 1, 2, 3};
    static final int[] LEVELS = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 1};

    MySurfaceView view;
    BoardSupport.Holder holder;
    final List<String> results = Collections.synchronizedList(new ArrayList<String>());

    @After
    public void tearDown() {
        // Pairs with surfaceCreated in startBoard, as BoardSupport.attach asks.
        if (view != null)
            view.surfaceDestroyed(holder);
        TestSupport.tearDown(null);
    }

    /** A 480 px board with the letters above, drawn once by its render thread. */
    private void startBoard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new MySurfaceView(activity);
        view.layout(0, 0, 480, 480);
        view.listener = new GameListener() {
            public int onResult(String word, int score, int maxLevel, ArrayList<Integer> cells) {
                results.add(word + " " + score + " " + maxLevel + " " + cells);
                return 1;
            }
            public void onStart() {}
            public void onBoardReset(int level) {}
            public void onTileRemoved(int index, String text) {}
            public void onTextChanged(String text) {}
            public void onTurnFinished() {}
            public void onTileAdded(int index, String text) {}
        };
        // The view is laid out first so the holder's bitmap is 480 by 480; the thread is swapped
        // before the letters are set and the surface created, so both reach the thread that draws
        // on the holder.
        holder = BoardSupport.attach(view);
        view.setLetters(LETTERS, POINTS, LEVELS);
        view.surfaceCreated(holder);
        BoardSupport.waitDrawn(view);
    }

    @Test
    public void neighboursAndDirectionsRunClockwiseFromWest() {
        Grid grid = new Grid();
        // Steps are {row change, column change} indexed by direction: 0 is west, then clockwise
        // through north-west, north (2) and on to south-west (7).
        int[][] steps = {{0, -1}, {-1, -1}, {-1, 0}, {-1, 1}, {0, 1}, {1, 1}, {1, 0}, {1, -1}};
        for (int d = 0; d < 8; d++)
            assertEquals(d, Direction.directionOf(steps[d][0] * 10, steps[d][1] * 10));
        // A step mostly upward with a little east still counts as north, 2.
        assertEquals(2, Direction.directionOf(-10, 3)); // N
        for (int cell = 0; cell < 16; cell++) {
            Set<Integer> expected = new HashSet<Integer>();
            for (int d = 0; d < 8; d++) {
                int row = cell / 4 + steps[d][0], column = cell % 4 + steps[d][1];
                // -1 marks a step off the board; on it, a cell is column + row * 4.
                int next = row < 0 || row > 3 || column < 0 || column > 3 ? -1 : column + row * 4;
                assertEquals("cell " + cell + " direction " + d, next, grid.neighborByDirection[cell][d]);
                if (next >= 0)
                    expected.add(next);
            }
            Set<Integer> listed = new HashSet<Integer>();
            for (int next : grid.neighbors[cell])
                listed.add(next);
            assertEquals("neighbours of " + cell, expected, listed);
        }
    }

    @Test
    public void findCellHitsByPlaceThenStepsOnlyToTheNeighbourTowardsTheTouch() {
        startBoard();
        Grid grid = view.grid;
        Cell[] cells = grid.getCells();
        // 480 px over four columns makes cells 120 px wide, so (300, 200) lies in column 2, row 1:
        // cell 6.
        assertSame(cells[0], grid.findCell(3, 3, null));
        assertSame(cells[1], grid.findCell(130, 10, null));
        assertSame(cells[6], grid.findCell(300, 200, null));
        assertSame(cells[15], grid.findCell(470, 470, null));
        assertNull(grid.findCell(1, 1, null));
        // With cell 5 as the current cell, a touch inside its eastern neighbour, cell 6, moves
        // there.
        assertSame(cells[6], grid.findCell(299, 180, cells[5]));
        // nearer to cell 5 than to its eastern neighbour
        assertNull(grid.findCell(210, 180, cells[5]));
    }

    @Test
    public void swipeFollowsPrefixAndSuffixRules() {
        startBoard();
        // a prefix tile starts a word without its dash
        BoardSupport.swipe(view, 12, 13, 14);
        // it cannot join a word in progress
        BoardSupport.swipe(view, 9, 12);
        // nothing follows a suffix tile
        BoardSupport.swipe(view, 5, 10, 11);
        // moving back takes the suffix off whole
        BoardSupport.touch(view, MotionEvent.ACTION_DOWN, 5);
        BoardSupport.touch(view, MotionEvent.ACTION_MOVE, 10);
        BoardSupport.touch(view, MotionEvent.ACTION_MOVE, 5);
        BoardSupport.touch(view, MotionEvent.ACTION_UP, 5);
        BoardSupport.waitIdle(view);
        // QUID scores 5 + 1 + 2 = 8 with highest level 3 from cell 14; SING is S's 2 plus -ING's
        // 3; each refused tile is simply left out of the word.
        assertEquals(Arrays.asList("QUID 8 3 [12, 13, 14]", "N 2 1 [9]", "SING 5 1 [5, 10]", "S 2 1 [5]"), results);
    }
}
