/*
 * Plays one real round through the screens and checks what follows it. toResults starts a server,
 * signs up, opens the lobby and game screen, and scores the round's longest word by calling the
 * board's listener directly. It also plays a wrong word, then follows each started intent to
 * GameDialog and WordGameResult, building every activity itself the way Android would. word,
 * wrongWord, points and played carry what was played into the tests' assertions. swipeLongestWord
 * overwrites word and points each time it runs. game is the application's session, which tearDown
 * leaves before the server is torn down.
 */
package com.alnorel.wordfindlib;

import static com.alnorel.wordfindlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import gameserver.GameServer;

/** Round end, results, my results and the next round, through the screens as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class RoundResultsTest {

    GameServer server;
    GameController game;
    ActivityController<WordGameMultiplayerActivity> gameScreen;
    /**
     * The round as it stood right after the word was scored, kept so the next round can be told
     * apart from it.
     */
    GameState played;
    String word, wrongWord;
    /**
     * The total this player is expected to have after the latest swipe.
     */
    int points;

    @After
    public void tearDown() {
        // game is still null when a test failed before toResults fetched the session.
        if (game != null)
            game.leaveGame();
        TestSupport.tearDown(server);
    }

    @Test
    public void roundEndSendsWordsCountsDownAndShowsRankingThatPausesAndResumes() throws Exception {
        Activity results = toResults();

        JSONObject sent = server.getLastRequest("send_my_results");
        // The report must list only the valid word in words and the wrong one in wNA, carry the
        // total and the longest word as mPw, and hold in wT the word list encrypted with the round
        // key, which decrypts to "[word]".
        assertEquals("[\"" + word + "\"]", sent.getJSONArray("words").toString());
        assertEquals("[\"" + wrongWord + "\"]", sent.getJSONArray("wNA").toString());
        assertEquals(points, sent.getInt("totalPoint"));
        assertEquals(word, sent.getString("mPw"));
        assertEquals("[" + word + "]", AppUtils.decrypt(played.getRoundKey(), sent.getString("wT")));

        ListView ranking = results.findViewById(R.id.highscores_list);
        // The ranking and my score fill in asynchronously after the results screen opens.
        waitFor("the ranking", 20, () -> ranking.getAdapter().getCount() > 0 && text(results, R.id.my_score).length() > 0);
        // With one player in the round, entry 0 is this player and the rank is 1; names are shown
        // upper-cased.
        WordDetail mine = ((ScoreAdapter) ranking.getAdapter()).getEntry(0);
        String nick = game.user.getNick().toUpperCase();
        assertEquals(nick, mine.getUserName());
        assertEquals(points, mine.getTotalPoints());
        assertEquals(nick, text(results, R.id.my_name));
        assertEquals("" + points, text(results, R.id.my_score));
        assertEquals("1", text(results, R.id.myresult));
        assertEquals("" + mine.getLevel(), text(results, R.id.badge));
        // The longest word is shown in lower case.
        assertEquals(word.toLowerCase(), text(results, R.id.maxWord));
        assertTrue(text(results, R.id.nextGame).startsWith(results.getString(R.string.nextGame)));

        // Pause sets game.running to false and freezes the countdown text; after 2.5 s of real
        // time the text must be unchanged, and a second click must resume both the game and the
        // count.
        Button pause = results.findViewById(R.id.pauseButton);
        pause.performClick();
        assertFalse(game.running);
        assertEquals(results.getString(R.string.gamePaused), ShadowToast.getTextOfLatestToast());
        String shown = text(results, R.id.nextGame);
        long until = System.currentTimeMillis() + 2500;
        // waitFor needs a condition, so the wall clock serves as one to let time pass.
        waitFor("a paused while", 10, () -> System.currentTimeMillis() > until);
        assertEquals(shown, text(results, R.id.nextGame));
        pause.performClick();
        assertTrue(game.running);
        waitFor("the count going on", 10, () -> !text(results, R.id.nextGame).equals(shown));
    }

    @Test
    public void myResultsListsWordsLongestFirstLightsATappedWordAndPicksUnshownRandomWords() throws Exception {
        Activity results = toResults();
        Activity words = Robolectric.buildActivity(MyResults.class, next(results, MyResults.class)).setup().get();
        // Definitions load asynchronously; the test waits until the played word has one.
        waitFor("the meanings", 20, () -> game.getDefinition(word) != null);

        ListView list = words.findViewById(R.id.wordsAllList);
        ArrayList<String> shownWords = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            shownWords.add((String) list.getAdapter().getItem(i));
        // Every word of the round is listed, ordered by length from longest to shortest, with
        // equal lengths in any order.
        assertEquals(played.getWords().length, shownWords.size());
        for (int i = 1; i < shownWords.size(); i++)
            assertTrue(shownWords.get(i - 1).length() >= shownWords.get(i).length());

        // The random-word button: each pick a new word of 4+ letters with a meaning, until all are shown.
        Set<String> candidates = new HashSet<String>();
        // The only words the mix button may show are those of 4+ letters that have a definition.
        for (String w : shownWords)
            if (w.length() >= 4 && game.getDefinition(w) != null)
                candidates.add(w);
        Set<String> picked = new HashSet<String>();
        int changes = 0;
        String title = text(words, R.id.titleWord);
        // Sixty clicks are counted by how often the title changes. Picks must cover all
        // candidates, and the change count must equal the number of distinct picks, so no word
        // comes twice and the title stops changing once all have been shown. The title reads "word
        // (score)", so the pick is the text before " (".
        for (int i = 0; i < 60; i++) {
            words.findViewById(R.id.mixButton).performClick();
            String now = text(words, R.id.titleWord);
            if (!now.equals(title)) {
                changes++;
                String pick = now.substring(0, now.indexOf(" ("));
                picked.add(pick);
                assertEquals(game.getDefinition(pick), text(words, R.id.wordMeaningText));
            }
            title = now;
        }
        assertEquals(candidates, picked);
        assertEquals(picked.size(), changes);

        // A tap lights the word's path on the buttons, with a line between each two letters.
        int at = shownWords.indexOf(word);
        // A click with a real row view, as a tap would give, selects the played word.
        list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
        ViewGroup layout = words.findViewById(R.id.mainLayout);
        int lines = 0;
        // A word of n letters is drawn with n - 1 LineViews, one between each two lit buttons.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof LineView)
                lines++;
        assertEquals(word.length() - 1, lines);
        int score = 0;
        int level = 1;
        // Per-cell multipliers come from the round's multiple points; cells are tagged 0 to 15 on
        // a 4×4 board, and a lit cell has either orange background.
        int[] levels = GameController.levelsOf(played.getMultiplePoints());
        StringBuilder litLetters = new StringBuilder();
        ViewGroup buttons = words.findViewById(R.id.buttonsLayout);
        for (int cell = 0; cell < 16; cell++) {
            Button button = buttons.findViewWithTag(cell);
            int background = shadowOf(button.getBackground()).getCreatedFromResId();
            if (background == R.drawable.orange_bg_button_mini || background == R.drawable.orange_bg_button_mini_dark) {
                score += played.getLetterPoints()[cell];
                level = Math.max(level, levels[cell]);
                litLetters.append(button.getText());
            }
        }
        // Buttons are read in cell order, not path order, so the letters are compared sorted.
        assertEquals(sorted(word), sorted(litLetters.toString()));
        // The title score is the sum of the lit letters' points times the highest multiplier among
        // them, plus the length bonus; for example letters worth 2+1+3+1 = 7 at multiplier 2 with
        // pointPerWord[4] = 5 give 7 × 2 + 5 = 19.
        assertEquals(word + " (" + (score * level + played.getPointPerWord()[word.length()]) + ")", text(words, R.id.titleWord));
        assertEquals(game.getDefinition(word), text(words, R.id.wordMeaningText));
        assertFalse(text(words, R.id.wordMeaningText).isEmpty());
    }

    @Test
    public void nextRoundStartsInANewGameScreenThatReplacesTheFirstAndBackLeavesAfterAsking() throws Exception {
        Activity results = toResults();
        ActivityController<MyResults> words = Robolectric.buildActivity(MyResults.class, next(results, MyResults.class)).setup();
        // Moving to the next round finishes both the results and the words screens.
        Intent gameIntent = next(words.get(), WordGameMultiplayerActivity.class);
        assertTrue(results.isFinishing());
        assertTrue(words.get().isFinishing());
        ActivityController<WordGameMultiplayerActivity> firstScreen = gameScreen;
        gameScreen = Robolectric.buildActivity(WordGameMultiplayerActivity.class, gameIntent).setup();
        // The words screen is paused and stopped as Android would do once the new game screen is
        // up.
        words.pause().stop();
        // The stopped first screen goes, so leaving the new one returns to the lobby.
        waitFor("the first game screen to go", 10, () -> firstScreen.get().isFinishing());
        firstScreen.destroy();

        // The next round's longest word is scored. Its round id must differ from the one played,
        // while getRound still returns the round finished earlier.
        waitFor("a word of the next round to score", 30, () -> swipeLongestWord() == 1);
        assertNotEquals(played.getRoundId(), game.state.getRoundId());
        assertEquals(played, game.getRound());
        assertTrue(game.running);

        // Back must show exactly one new dialog, and confirming it leaves the game:
        // multiplayerActive and running both turn false.
        int dialogs = ShadowDialog.getShownDialogs().size();
        gameScreen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gameScreen.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertTrue(game.multiplayerActive);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("leaving", 10, () -> gameScreen.get().isFinishing());
        assertFalse(game.multiplayerActive);
        assertFalse(game.running);
    }

    /**
     * Lobby, game screen, a word of the round and a wrong word, the round's end with the live
     * dialog counting, and the results screen, each screen started as Android would.
     */
    private Activity toResults() throws Exception {
        server = TestSupport.startServer(4, 8);
        TestSupport.chooseLanguage(server, "en");
        TestSupport.signUp(server, "results@example.com", 0);
        ActivityController<MainActivity> lobby = Robolectric.buildActivity(MainActivity.class).setup();
        // The session lives in the application, so it outlives the activities built below.
        game = ((GameApplication) lobby.get().getApplication()).getSession();
        waitFor("the lobby", 20, () -> lobby.get().findViewById(R.id.mainButtons).getVisibility() == View.VISIBLE);
        lobby.get().findViewById(R.id.button1).performClick();
        gameScreen = Robolectric.buildActivity(WordGameMultiplayerActivity.class,
                next(lobby.get(), WordGameMultiplayerActivity.class)).setup();
        // The lobby is paused and stopped as Android would do once the game screen has started
        // over it.
        lobby.pause().stop();

        // Retried until the round state exists and the listener accepts the swipe;
        // swipeLongestWord returns -1 while there is no state.
        waitFor("a word of the round to score", 30, () -> swipeLongestWord() == 1);
        played = game.state;
        String[] letters = played.getLetters();
        // The wrong word is made of cells 0 and 1, which are neighbours, so it is a valid swipe
        // the listener must still answer with 0.
        wrongWord = letters[0] + letters[1];
        ArrayList<Integer> cells = new ArrayList<Integer>();
        cells.add(0);
        cells.add(1);
        assertEquals(0, gameScreen.get().surfaceView.listener.onResult(wrongWord, 2, 1, cells));

        // The round's end starts GameDialog from the game screen, and the dialog counts down with
        // the ResultsAreCalculating text while the game screen is paused.
        Intent dialogIntent = next(gameScreen.get(), GameDialog.class);
        ActivityController<GameDialog> dialog = Robolectric.buildActivity(GameDialog.class, dialogIntent).setup();
        gameScreen.pause();
        String calculating = dialog.get().getString(R.string.ResultsAreCalculating);
        waitFor("the results countdown", 10, () -> text(dialog.get(), R.id.dialog_text).startsWith(calculating));

        // The results screen is also started by the game screen, and by then the live dialog must
        // be finishing.
        Intent resultsIntent = next(gameScreen.get(), WordGameResult.class);
        Activity results = Robolectric.buildActivity(WordGameResult.class, resultsIntent).setup().get();
        gameScreen.stop();
        assertTrue(dialog.get().isFinishing());
        return results;
    }

    /** Plays the round's longest word as the board reports a swipe over its cells. */
    private int swipeLongestWord() {
        GameState state = game.state;
        if (state == null)
            return -1;
        // The first of the sorted words is the round's longest.
        word = state.getSortedWords().get(0);
        ArrayList<Integer> cells = path(state.getLetters(), word, new ArrayList<Integer>());
        int score = 0;
        for (int cell : cells)
            score += state.getLetterPoints()[cell];
        int result = gameScreen.get().surfaceView.listener.onResult(word, score, 1, cells);
        // Expected total: the previous total, plus the letters' points, plus the round's bonus for
        // a word of this length.
        points = state.getTotalPoint() + score + state.getPointPerWord()[word.length()];
        return result;
    }

    /**
     * Backtracking search for cells spelling word on the 4×4 board, where cell c lies in row c / 4
     * and column c % 4. A cell is added only if it is unused, holds the next letter and is at most
     * one row and one column from the last cell, diagonals included. For the first letter, last is
     * the cell itself, so any cell may start. Cell 5 (row 1, column 1) reaches 0, 1, 2, 4, 6, 8, 9
     * and 10. A dead end removes the cell and tries the next one. It returns the same list when
     * complete, or null when no path exists.
     */
    private static ArrayList<Integer> path(String[] letters, String word, ArrayList<Integer> path) {
        if (path.size() == word.length())
            return path;
        for (int cell = 0; cell < 16; cell++) {
            int last = path.isEmpty() ? cell : path.get(path.size() - 1);
            if (path.contains(cell) || Math.abs(cell / 4 - last / 4) > 1 || Math.abs(cell % 4 - last % 4) > 1
                    || !letters[cell].equals(word.substring(path.size(), path.size() + 1)))
                continue;
            path.add(cell);
            if (path(letters, word, path) != null)
                return path;
            path.remove(path.size() - 1);
        }
        return null;
    }

    /** Waits for the screen to start another, which must be of that class. */
    private static Intent next(Activity from, Class<?> type) {
        // A one-slot array lets the lambda store the intent, since getNextStartedActivity takes it
        // off the queue and cannot be called again to read it.
        Intent[] started = new Intent[1];
        waitFor(type.getSimpleName() + " to start", 30, () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sorting the characters lets two strings with the same letters in any order compare equal.
     */
    private static String sorted(String text) {
        char[] chars = text.toCharArray();
        java.util.Arrays.sort(chars);
        return new String(chars);
    }
}
