/*
 * Builds a created MainActivity for each test, against a local GameServer with English stored. It
 * then drives the lobby's extras: Help screens opened from lobby buttons, the mute toggle with its
 * isMuted preference and ToneGenerator output, the contrast of the results and rate dialogs drawn
 * with native graphics, and the rate prompt, counted in the apprater preferences each time the
 * lobby receives a game result.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToneGenerator;

import gameserver.GameServer;

/** The lobby's help and news pages, its mute button and the rate prompt after a game. */
@RunWith(RobolectricTestRunner.class)
public class LobbyExtrasTest {

    GameServer server;
    MainActivity lobby;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        // Created only, never started or resumed.
        lobby = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    @After
    public void tearDown() {
        TestSupport.tearDown(server);
    }

    /** Clicks a lobby button and opens the Help screen it starts. */
    private Help openHelp(int buttonId) {
        lobby.findViewById(buttonId).performClick();
        // The click only records the intent. Help is built from that same intent, so it sees what
        // the lobby put into it.
        Intent intent = shadowOf(lobby).getNextStartedActivity();
        assertEquals(Help.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Help.class, intent).setup().get();
    }

    @Test
    public void helpAndNewsShowTheServerPagesAndBackStepsThroughTheHistory() {
        Help help = openHelp(R.id.button2);
        assertEquals("Help", ((TextView) help.findViewById(R.id.stats_caption)).getText().toString());
        assertEquals(server.getUrl() + "/help", shadowOf(help.webView).getLastLoadedUrl());

        // The page loads, then a link in it: back returns to the help page, then closes.
        WebView page = help.webView;
        // Two pushed entries give the shadow WebView one step of history, so the first back goes
        // back instead of finishing.
        shadowOf(page).pushEntryToHistory(server.getUrl() + "/help");
        shadowOf(page).pushEntryToHistory(server.getUrl() + "/help#rules");
        help.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(help.isFinishing());
        // With no history left, back finishes the activity.
        help.onBackPressed();
        assertTrue(help.isFinishing());

        Help news = openHelp(R.id.facebookLike);
        assertEquals("News", ((TextView) news.findViewById(R.id.stats_caption)).getText().toString());
        assertEquals(server.getUrl() + "/news", shadowOf(news.webView).getLastLoadedUrl());
    }

    @Test
    public void muteFlipsAndKeepsTheFlagAndSilencesTheHintListSound() {
        Button mute = lobby.findViewById(R.id.muteButton);
        // The unmuted label. After a click it changes to the muted one.
        assertEquals("\uf028", mute.getText().toString());
        // the sound the game screen plays when its hint list slides in or out
        GameController.SoundPlayer sounds = lobby.gameManager.getSoundPlayer();

        mute.performClick();
        assertEquals("\uf026", mute.getText().toString());
        assertTrue(TestSupport.prefs().getBoolean("isMuted", false));
        // This SoundPlayer was fetched before muting and still plays nothing, so muting reaches a
        // player that already exists.
        sounds.play(7);
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());

        // The next lobby starts muted, and its button turns the sound back on.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        Button muteAgain = again.findViewById(R.id.muteButton);
        // A new lobby reads isMuted when it is created.
        assertEquals("\uf026", muteAgain.getText().toString());
        muteAgain.performClick();
        assertEquals("\uf028", muteAgain.getText().toString());
        assertFalse(TestSupport.prefs().getBoolean("isMuted", true));
        again.gameManager.getSoundPlayer().play(7);
        // Exactly one tone, so the earlier muted play added none.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void resultsDialogAndRatePromptReadAndThePromptShowsItsTitle() {
        ((GameApplication) lobby.getApplication()).initServices();
        // GameDialog shows the text passed in its message extra.
        Intent notice = new Intent(lobby, GameDialog.class).putExtra("message", lobby.getString(R.string.ResultsAreCalculating));
        GameDialog results = Robolectric.buildActivity(GameDialog.class, notice).setup().get();
        assertReadable(results, results.dialogText);
        RateDialog rate = openRateDialog();
        assertReadable(rate, (TextView) rate.findViewById(R.id.rate_message));
        // The title lives in the window's android.R.id.title view, so it is looked up through the
        // window.
        TextView title = rate.getWindow().findViewById(android.R.id.title);
        assertEquals(rate.getString(R.string.rate_title), title.getText().toString());
        // isShown needs the view and all of its ancestors to be visible, so a hidden title area
        // fails here.
        assertTrue(title.isShown());
    }

    /** The text's colour stands out from the panel that the drawn window shows in its padding. */
    private static void assertReadable(Activity dialog, TextView text) {
        View window = dialog.getWindow().getDecorView();
        Bitmap drawn = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(drawn));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        // Samples the drawn window two pixels in from the text view's bottom-right corner, in
        // window coordinates, to get the panel colour behind the text.
        double panel = Color.luminance(drawn.getPixel(at[0] + text.getWidth() - 2, at[1] + text.getHeight() - 2));
        double ink = Color.luminance(text.getCurrentTextColor());
        // The contrast ratio is (lighter + 0.05) / (darker + 0.05) and must be at least 3.
        // Example: text at 1.0 on a panel at 0.2 gives 1.05 / 0.25 = 4.2, which passes.
        assertTrue(dialog.getClass().getSimpleName(), (Math.max(panel, ink) + 0.05) / (Math.min(panel, ink) + 0.05) >= 3);
    }

    /** The lobby gets the game screen's result; true when that opened the rate prompt. */
    private boolean returnFromGame() {
        // Each call counts as one return from a game, with RESULT_OK and no data.
        lobby.onActivityResult(444, Activity.RESULT_OK, null);
        Intent next = shadowOf(lobby).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(RateDialog.class.getName());
    }

    private RateDialog openRateDialog() {
        return Robolectric.buildActivity(RateDialog.class).setup().get();
    }

    @Test
    public void ratePromptComesOnTheSeventhReturnAfterThreeDaysUntilRatedOrNever() {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        long threeDays = 3 * 24 * 60 * 60 * 1000L;
        // The first return records date_firstlaunch. Being less than three days old, it shows
        // nothing.
        assertFalse(returnFromGame());
        long first = rater.getLong("date_firstlaunch", 0);
        assertTrue(first > 0);
        // Backdating by three days satisfies the age condition, so only the count is left to
        // reach.
        rater.edit().putLong("date_firstlaunch", first - threeDays).commit();
        for (int i = 2; i <= 6; i++)
            assertFalse("return " + i, returnFromGame());
        // The seventh return reaches the count and starts RateDialog.
        assertTrue(returnFromGame());

        // Later closes it and the count goes on, but only 3 days after the first return.
        RateDialog dialog = openRateDialog();
        dialog.findViewById(R.id.later_button).performClick();
        assertTrue(dialog.isFinishing());
        // One minute short of three days old: the count is already high enough, but the age check
        // fails.
        rater.edit().putLong("date_firstlaunch", System.currentTimeMillis() - threeDays + 60000).commit();
        assertFalse(returnFromGame());
        rater.edit().putLong("date_firstlaunch", first - threeDays).commit();
        assertTrue(returnFromGame());
        // Nine returns so far: seven before Later, and the two after it.
        assertEquals(9, rater.getLong("launch_count", 0));

        // Never stops the prompt, and nothing is counted any more.
        openRateDialog().findViewById(R.id.never_button).performClick();
        assertFalse(returnFromGame());
        assertEquals(9, rater.getLong("launch_count", 0));

        // Rate opens this package's store page and stops the prompt as well.
        rater.edit().remove("dontshowagain").commit();
        assertTrue(returnFromGame());
        dialog = openRateDialog();
        dialog.findViewById(R.id.rate_button).performClick();
        Intent store = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI is built from the running package's name.
        assertEquals(Uri.parse("market://details?id=" + dialog.getPackageName()), store.getData());
        assertTrue(dialog.isFinishing());
        assertFalse(returnFromGame());
    }
}
