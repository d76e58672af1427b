/*
 * Checks that GameApplicationEn.translate gives an empty string until a round's meanings have been
 * fetched, and after that the session's definition of the word. A local GameServer is started, and
 * a language and a signed-up player are stored, before MainActivity is created, so that getSession
 * returns a live GameController. One multiplayer round then plays until its results reach the
 * server. Opening MyResults then makes the meanings appear. tearDown leaves the game before it
 * stops the server.
 */
package com.alnorel.wordfind;

import static com.alnorel.wordfindlib.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alnorel.wordfindlib.GameController;
import com.alnorel.wordfindlib.MainActivity;
import com.alnorel.wordfindlib.MyResults;
import com.alnorel.wordfindlib.TestSupport;
import com.alnorel.wordfindlib.WordGameMultiplayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationEnTest {

    GameServer server;
    GameController game;

    @After
    public void tearDown() {
        // The game is null when the test fails before the session is fetched.
        if (game != null)
            game.leaveGame();
        TestSupport.tearDown(server);
    }

    @Test
    public void translateGivesTheMeaningOnceTheRoundsMeaningsAreLoaded() throws Exception {
        server = TestSupport.startServer(6, 20);
        TestSupport.chooseLanguage(server, "en");
        TestSupport.signUp(server, "meanings@example.com", 0);
        GameApplicationEn app = (GameApplicationEn) RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(MainActivity.class).create();
        game = app.getSession();
        // Before any round has been played, the lookup gives an empty string.
        assertEquals("", app.translate("word"));

        // A round played to its end; the words screen loads its meanings.
        Robolectric.buildActivity(WordGameMultiplayerActivity.class).setup();
        // Polls, with a limit of 40, until the server has recorded the results request. The
        // round's words are read only after that.
        waitFor("the round's results sent", 40, () -> server.getLastRequest("send_my_results") != null);
        String word = game.getRound().getWords()[0];
        // Sending the results alone does not load the meanings: the word still translates to
        // nothing until MyResults has run.
        assertEquals("", app.translate(word));
        Robolectric.buildActivity(MyResults.class).setup();
        waitFor("the meanings", 20, () -> !"".equals(app.translate(word)));
        // The translation must equal the session's definition, and the next line requires it to be
        // non-empty. Together they rule out a match between two empty strings.
        assertEquals(game.getDefinition(word), app.translate(word));
        assertFalse(app.translate(word).isEmpty());
    }
}
