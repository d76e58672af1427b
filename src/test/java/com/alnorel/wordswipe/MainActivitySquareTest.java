/*
 * Drives the real square game screen: its board gets a Holder render thread, the test swipes three
 * cells and back, and a TextWatcher keeps every content of the text view, to check the running
 * word, the -2 penalty for taking a cell off and the released word with its points. It then
 * replaces the surface as a trip to the background would and checks one more word still scores.
 */
package com.alnorel.wordswipe;

import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.widget.TextView;

import com.alnorel.wordfindlib.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivitySquareTest {

    MySurfaceView board;
    BoardSupport.Holder holder;

    @After
    public void tearDown() {
        // board is set before holder, so a non-null holder means both exist.
        if (holder != null)
            board.surfaceDestroyed(holder);
        TestSupport.tearDown(null);
    }

    @Test
    public void swipingShowsTheTextReleaseTheWordAndPointsAndARemovedCellThePenalty() {
        MainActivitySquare screen = Robolectric.buildActivity(MainActivitySquare.class).setup().get();
        board = screen.findViewById(R.id.mySurfaceView);
        final List<String> shown = new ArrayList<String>();
        ((TextView) screen.findViewById(R.id.text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shown.add(s.toString());
            }
        });

        holder = BoardSupport.attach(board);
        board.surfaceCreated(holder);

        // The screen hands its board 16 letters of A-Z, a point each; the first frame lays it out.
        TestSupport.waitFor("the board", 20, () -> "Basla".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(board.grid.cells[15].x > board.grid.cells[0].x);
        for (Cell cell : board.grid.cells)
            assertTrue(cell.text.matches("[A-Z]") && cell.points == 1 && cell.level == 1);
        String a = board.grid.cells[0].text, b = board.grid.cells[1].text, c = board.grid.cells[2].text;

        // First, second, third cell, back onto the second (the third, index 2, is taken off again),
        // release.
        BoardSupport.touch(board, MotionEvent.ACTION_DOWN, 0);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 1);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 2);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 1);
        BoardSupport.touch(board, MotionEvent.ACTION_UP, 1);
        TestSupport.waitFor("the word's points", 20, () -> shown.contains(a + b + " 2"));
        int at = -1;
        // Each text must appear in this order, others may come between: the search starts after
        // the last match, and at becomes its absolute index, so a match at 0 of a sublist starting
        // at 3 sets at to 3.
        for (String text : new String[] { a, a + b, a + b + c, "-2", a + b, a + b + " 2" }) {
            int next = shown.subList(at + 1, shown.size()).indexOf(text);
            assertTrue(text + " after " + at + " in " + shown, next >= 0);
            at += next + 1;
        }

        // Sent to the background and back, the board gets a new surface and still plays.
        BoardSupport.waitIdle(board);
        board.surfaceDestroyed(holder);
        holder = BoardSupport.attach(board);
        board.surfaceCreated(holder);
        // With one point per letter, two cells give the text c + d followed by 2.
        BoardSupport.swipe(board, 2, 3);
        TestSupport.waitFor("the next word's points", 20, () -> shown.contains(c + board.grid.cells[3].text + " 2"));
    }
}
