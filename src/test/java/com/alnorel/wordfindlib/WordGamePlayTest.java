/*
 * Plays a round on the real game screen against the in-process GameServer. openGame signs a player
 * up, opens the lobby, clicks the play button and builds the game activity from the started
 * intent. Between create and start it attaches the board to a BoardSupport holder, and it calls
 * surfaceCreated by hand once the activity is visible. It then waits for the session's round and
 * for a first drawing. The tests compare the board's tiles, hints, timer, score and found words
 * against that GameState, using BoardSupport to send touches and to wait for the board's thread.
 * tearDown destroys the surface and cancels the session timer before stopping the server.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnorel.wordswipe.BoardSupport;
import com.alnorel.wordswipe.Cell;
import com.alnorel.wordswipe.MySurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

/** The game screen joins the round, and the round is played on its board (issue 6, jobs 1-3). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WordGamePlayTest {

    GameServer server;
    GameController session;
    WordGameMultiplayerActivity game;
    MySurfaceView board;
    BoardSupport.Holder holder;
    GameState round;
    ActivityController<WordGameMultiplayerActivity> screen;

    @Before
    public void openGame() throws Exception {
        // Rounds of 300 seconds keep the countdown running through each test.
        server = TestSupport.startServer(300, 5);
        TestSupport.chooseLanguage(server, "en");
        // A score of 0 gives a fresh user with no played round.
        TestSupport.signUp(server, "swiper@example.com", 0);
        final MainActivity lobby = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("lobby", 20, () -> lobby.findViewById(R.id.mainButtons).getVisibility() == View.VISIBLE);
        lobby.findViewById(R.id.button1).performClick();
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        screen = Robolectric.buildActivity(WordGameMultiplayerActivity.class, intent).create();
        game = screen.get();
        board = game.surfaceView;
        holder = BoardSupport.attach(board);
        screen.start().resume().visible();
        board.surfaceCreated(holder);
        session = game.game;
        // The session's state is set once the join answer has arrived.
        TestSupport.waitFor("the round", 20, () -> session.state != null);
        round = session.state;
        // Waits for a first frame, so the pixel and cell checks see a drawn board.
        BoardSupport.waitDrawn(board);
    }

    @After
    public void tearDown() {
        if (board != null)
            board.surfaceDestroyed(holder);
        // The session timer is cancelled so that its task stops when the test ends.
        if (session != null)
            session.timer.cancel();
        TestSupport.tearDown(server);
    }

    @Test
    public void joinShowsTheRoundsLettersHintsAndCountdown() {
        TestSupport.waitFor("progress closed", 10, () -> !game.progressDialog.isShowing());
        List<String> tiles = new ArrayList<String>();
        // The multipliers arrive as one comma-separated string, one value per tile, read by the
        // same index as the letters and points.
        String[] levels = round.getMultiplePoints().split(",");
        for (int i = 0; i < 16; i++)
            tiles.add(round.getLetters()[i] + " " + round.getLetterPoints()[i] + " " + levels[i]);
        assertEquals(tiles, tiles());
        Cell[] cells = BoardSupport.cells(board);
        // A non-zero pixel at the centre of cell 5 shows that the board was drawn into the
        // holder's bitmap.
        assertTrue(holder.bitmap.getPixel((int) cells[5].x, (int) cells[5].y) != 0);

        List<String> expected = new ArrayList<String>();
        // The index is the word length, and only lengths that have words get a hint row, each
        // starting at 0 found; for example, wordCount [0,0,0,1] gives the single row 3 0/1.
        for (int length = 0; length < round.getWordCount().length; length++)
            if (round.getWordCount()[length] > 0)
                expected.add(length + " 0/" + round.getWordCount()[length]);
        assertEquals(expected, hintRows());

        TestSupport.waitFor("the time shown", 10, () -> game.timeText.getText().length() > 0);
        final int first = seconds();
        // The first reading must lie within the 300-second round set in openGame.
        assertTrue(first > 0 && first <= 300);
        TestSupport.waitFor("the time counting down", 10, () -> seconds() < first);

        // The screen stays on during the match, and may dim once the player leaves for home.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        screen.userLeaving();
        assertFalse(lock.isHeld());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void hintListOpensBelowTheBoardWithEveryRowShown() {
        // The click plays one tone and opens the hint list.
        game.findViewById(R.id.hintButton).performClick();
        TestSupport.waitFor("the list open", 10, () -> game.wordStatList.getVisibility() == View.VISIBLE);
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        int[] list = new int[2], container = new int[2];
        game.wordStatList.getLocationOnScreen(list);
        game.surfaceContainer.getLocationOnScreen(container);
        // The top of the list must be at or below the bottom of the board's container.
        assertTrue(list[1] >= container[1] + game.surfaceContainer.getHeight());
        // Every adapter row has a child view, so no row is left out, and the last child must fit
        // inside the list.
        assertEquals(game.wordStatList.getAdapter().getCount(), game.wordStatList.getChildCount());
        View last = game.wordStatList.getChildAt(game.wordStatList.getChildCount() - 1);
        assertTrue(last.getBottom() <= game.wordStatList.getHeight());
    }

    @Test
    public void swipedWordScoresOnceOtherWordsAreTold() {
        final String word = round.getWords()[0];
        int[] path = pathOf(word);
        Cell[] cells = BoardSupport.cells(board);
        int letters = 0, level = 1;
        for (int cell : path) {
            letters += cells[cell].points;
            level = Math.max(level, cells[cell].level);
        }
        // A word scores the sum of its tiles' points times the highest multiplier on its path (at
        // least 1), plus the bonus for its length; for example, points 2, 3 and 1 with levels 1, 2
        // and 1 and a 3-letter bonus of 5 give 6 * 2 + 5 = 17.
        int added = letters * level + round.getPointPerWord()[word.length()];

        // the text follows the finger; moving back takes the last letter off
        BoardSupport.touch(board, MotionEvent.ACTION_DOWN, path[0]);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, path[1]);
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, path[2]);
        TestSupport.waitFor("three letters", 10, () -> word.substring(0, 3).equals(game.lastValue.getText().toString()));
        // Moving back onto the previous cell takes the last letter off.
        BoardSupport.touch(board, MotionEvent.ACTION_MOVE, path[1]);
        TestSupport.waitFor("a letter off", 10, () -> word.substring(0, 2).equals(game.lastValue.getText().toString()));
        // Resumes from the third cell, because the path now ends at its second.
        for (int i = 2; i < path.length; i++)
            BoardSupport.touch(board, MotionEvent.ACTION_MOVE, path[i]);
        BoardSupport.touch(board, MotionEvent.ACTION_UP, path[path.length - 1]);
        // Lets the board's thread finish handling the release before the checks below.
        BoardSupport.waitIdle(board);

        // green: scored, shown in the found words and counted in the hints
        assertTrue(board.wordAccepted);
        assertFalse(board.alreadyFound);
        assertEquals("" + (round.getTotalPoint() + added), game.pointText.getText().toString());
        assertEquals("+" + added, game.addedPointText.getText().toString());
        assertEquals(1, game.wordsLayout.getChildCount());
        assertEquals(word, ((TextView) game.wordsLayout.getChildAt(0)).getText().toString());
        // The hint row for this word's length now shows one found.
        assertTrue(hintRows().contains(word.length() + " 1/" + round.getWordCount()[word.length()]));
        TestSupport.waitFor("text cleared", 10, () -> game.lastValue.getText().length() == 0);

        // blue: found before, nothing added
        BoardSupport.swipe(board, path);
        assertFalse(board.wordAccepted);
        assertTrue(board.alreadyFound);
        assertEquals("" + (round.getTotalPoint() + added), game.pointText.getText().toString());
        assertEquals(1, game.wordsLayout.getChildCount());

        // red: not a word of the round
        BoardSupport.swipe(board, path[0], path[1]);
        assertFalse(board.wordAccepted);
        assertFalse(board.alreadyFound);
        assertEquals(1, game.wordsLayout.getChildCount());
    }

    @Test
    public void mixTurnsTheBoardAQuarterAndTheLettersFollow() {
        List<String> before = tiles();
        game.mixButton.performClick();
        BoardSupport.waitIdle(board);
        List<String> after = tiles();
        // clockwise: row r, column c takes what stood at row 3 - c, column r
        for (int cell = 0; cell < 16; cell++)
            assertEquals(before.get((3 - cell % 4) * 4 + cell / 4), after.get(cell));
        // a word of the round is still found along its turned path
        int[] path = pathOf(round.getWords()[0]);
        for (int i = 0; i < path.length; i++)
            path[i] = (path[i] % 4) * 4 + 3 - path[i] / 4;
        BoardSupport.swipe(board, path);
        assertTrue(board.wordAccepted);
        assertEquals(round.getWords()[0], ((TextView) game.wordsLayout.getChildAt(0)).getText().toString());
    }

    /** Each tile's letter, points and multiplier. */
    private List<String> tiles() {
        List<String> tiles = new ArrayList<String>();
        for (Cell cell : BoardSupport.cells(board))
            tiles.add(cell.text + " " + cell.points + " " + cell.level);
        return tiles;
    }

    /** The word's cells, as the words screen finds them after a round. */
    private int[] pathOf(String word) {
        // A throwaway controller whose getRound returns this round, so that WordGrid searches this
        // round's board.
        GameController finished = new GameController(new PlayerProfile(), (GameApplication) game.getApplication()) {
            @Override
            public GameState getRound() {
                return round;
            }
        };
        // 16 is the cell count of the 4 by 4 board.
        return new WordGrid(16, finished).findWordPath(round.getLetters(), word);
    }

    private int seconds() {
        // "4:5" is 4 minutes 5 seconds, "45s" 45 seconds
        String[] parts = game.timeText.getText().toString().replaceAll("[^0-9:]", "").split(":");
        // For example, 4:05 gives 4 * 60 + 5 = 245, and 45s loses its s and gives 45.
        return parts.length == 2 ? Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]);
    }

    /** The hint list as shown: "length found/count" a row. */
    private List<String> hintRows() {
        List<String> rows = new ArrayList<String>();
        ListAdapter hints = game.wordStatList.getAdapter();
        for (int i = 0; i < hints.getCount(); i++) {
            View row = hints.getView(i, null, game.wordStatList);
            // Each row is built fresh from the adapter, so rows that are off screen are counted
            // too.
            rows.add(((TextView) row.findViewById(R.id.word_length)).getText() + " "
                    + ((TextView) row.findViewById(R.id.word_count)).getText());
        }
        return rows;
    }
}
