package com.alnorel.wordswipe;

import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.Rect;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivitySquareTest.TextBoundsPaint.class)
public class MainActivitySquareTest {

    /** Robolectric's legacy graphics measure no text; here a text's box is its advance by its size. */
    @Implements(Paint.class)
    public static class TextBoundsPaint extends ShadowPaint {
        @RealObject
        Paint paint;

        @Implementation
        protected void getTextBounds(String text, int start, int end, Rect bounds) {
            bounds.set(0, -Math.max(1, (int) paint.getTextSize()), Math.max(1, (int) measureText(text, start, end)), 0);
        }
    }

    MySurfaceView board;
    BoardSupport.Holder holder;

    @After
    public void tearDown() {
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

        // The letters come in as the game sends them; the first frame lays out the board.
        String[] letters = new String[16];
        int[] points = new int[16];
        int[] levels = new int[16];
        for (int i = 0; i < 16; i++) {
            letters[i] = "" + (char) ('A' + i);
            points[i] = i + 1;
            levels[i] = 1;
        }
        board.dispatchResult(letters, points, levels);
        TestSupport.waitFor("the board", 20, () -> "Basla".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(board.grid.cells[15].x > board.grid.cells[0].x);

        // A, B, C, back onto B (C is taken off again), release.
        BoardSupport.touch(board, MotionEvent.ACTION_DOWN, 0);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 1);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 2);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, 1);
        BoardSupport.touch(board, MotionEvent.ACTION_UP, 1);
        TestSupport.waitFor("the word's points", 20, () -> shown.contains("AB 3"));
        int at = -1;
        for (String text : new String[] { "A", "AB", "ABC", "-1", "AB", "AB 3" }) {
            int next = shown.subList(at + 1, shown.size()).indexOf(text);
            assertTrue(text + " after " + at + " in " + shown, next >= 0);
            at += next + 1;
        }
    }
}
