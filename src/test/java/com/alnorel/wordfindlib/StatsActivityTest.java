/*
 * Drives the stats screens under Robolectric: the lobby's stats button, the stats list, the
 * per-stat tab screen and the timeout path. The first test plays a real round against the
 * in-process GameServer through a Player controller and waits on its volatile flags for the join
 * and the sent results. It then opens MainActivity, StatsActivity and StatDetail in turn, each
 * built from the intent the previous screen started. The second test feeds stats JSON straight to
 * a ServerMessageHandler bound to the app's session, and the third points the app at a socket that
 * accepts connections but never answers. tearDown stops the server and closes that socket and
 * every connection it accepted.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    /**
     * Set only by the test that starts a server; tearDown passes it on even when it is null.
     */
    GameServer server;
    /**
     * Listens on loopback and never replies, so a request stays unanswered until the client gives
     * up on its own.
     */
    ServerSocket silent;
    /**
     * Accepted connections are kept open here so the client never sees them close; the acceptor
     * thread adds to this list under its lock.
     */
    final List<Socket> held = new ArrayList<Socket>();

    /** Another controller on the same profile, so the test hears the join and the sent results. */
    static class Player extends GameController {
        /**
         * Volatile because the client's worker threads set these fields while waitFor reads them
         * on the test thread.
         */
        volatile GameState joined;
        volatile boolean sent;

        Player(PlayerProfile user, GameApplication app) {
            super(user, app);
        }

        @Override
        public void onGameJoined(GameState state, int actionToDo, String userId, int gameLength, boolean isProActive,
                                 int proLength, boolean isUserPro, boolean showVideoAds) {
            // The stored state is what the test needs, because its round id and key go back with
            // the results.
            joined = state;
        }

        @Override
        public void onRoundStarted(GameState next, int secondsToStart, boolean showVideoAds) {
            // The test treats the start of the next round as the sign that the results were sent.
            sent = true;
        }
    }

    @After
    public void tearDown() throws IOException {
        TestSupport.tearDown(server);
        if (silent != null)
            silent.close();
        // silent is closed first, so accept throws and the acceptor stops; the lock still keeps a
        // late add from racing this loop.
        synchronized (held) {
            for (Socket socket : held)
                socket.close();
        }
    }

    @Test
    public void statsButtonListsTheStatsAndATapOpensItsTabsWithThePlayedScore() throws Exception {
        // Rounds of 60 seconds, with 5 seconds of results.
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        final PlayerProfile me = app.getPlayerProfile();
        // The login needs an email; the wait below ends once the server has given the profile a
        // user id.
        me.setEmail("stats.player@example.com");
        final Player player = new Player(me, app);
        player.submitLogin();
        TestSupport.waitFor("sign-up", 30, () -> !me.getUserId().isEmpty());
        // Saved so that the app's stored user carries the new user id before the activities are
        // built.
        app.saveUser(me);
        player.getClient().joinGame(Constants.VERSION_CODE);
        TestSupport.waitFor("join", 30, () -> player.joined != null);
        GameState round = player.joined;
        // The score 42 and the word HEART are the values checked later on the all-time page.
        player.getClient().sendMyResults(me.getUserId(), round.getRoundId(), 42, new String[0], 42, "HEART", 0,
                Constants.VERSION_CODE, 42, new String[0], "", round.getRoundKey(), 10, 1);
        TestSupport.waitFor("results sent", 30, () -> player.sent);

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the button bar to show, so the click below reaches a visible button.
        TestSupport.waitFor("lobby", 30, () -> main.findViewById(R.id.mainButtons).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.button4).performClick();
        // Robolectric does not launch the activity, so the started intent is taken here and built
        // by hand below.
        Intent toStats = shadowOf(main).getNextStartedActivity();
        assertEquals(StatsActivity.class.getName(), toStats.getComponent().getClassName());

        final StatsActivity stats = Robolectric.buildActivity(StatsActivity.class, toStats).setup().get();
        final ListView list = (ListView) stats.findViewById(R.id.stats_list);
        TestSupport.waitFor("stats list", 30, () -> list.getAdapter() != null);
        // The progress dialog shown when the screen opens must be dismissed once the list arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The server answers with two stats here.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Best round score", text(first, R.id.stat_name));
        assertEquals("The highest score in one round", text(first, R.id.stat_detail));

        list.performItemClick(first, 0, 0);
        TestSupport.waitFor("stat detail", 30, () -> shadowOf(stats).peekNextStartedActivity() != null);
        StatDetail detail = Robolectric.buildActivity(StatDetail.class, shadowOf(stats).getNextStartedActivity())
                .setup().get();
        // Each tab has one fragment, so a count of two means both pages were created.
        TestSupport.waitFor("tab pages", 30, () -> detail.getSupportFragmentManager().getFragments().size() == 2);

        assertEquals("Best round score", text(detail.getWindow().getDecorView(), R.id.statName));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        // The tab labels show in capitals, while page() matches the stat titles as sent, such as
        // All time.
        assertEquals("TODAY", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("ALL TIME", ((TextView) tabs.getChildAt(1)).getText().toString());

        View allTime = page(detail, "All time");
        assertEquals(View.VISIBLE, allTime.findViewById(R.id.myresultlayout).getVisibility());
        // Rank 1 and score 42: this player is the only one on the board, with the single round
        // sent above.
        assertEquals("1", text(allTime, R.id.myresult));
        assertEquals("42", text(allTime, R.id.my_score));
        assertEquals(me.getNick(), text(allTime, R.id.my_name));
        ListView rows = (ListView) allTime.findViewById(R.id.stat_detail_list);
        // This page uses HighScoreAdapter, whose rows also show the longest word; the page in the
        // second test uses StatDetailAdapter.
        assertTrue(rows.getAdapter() instanceof HighScoreAdapter);
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(me.getNick(), text(row, R.id.player_name));
        assertEquals("42", text(row, R.id.score_info));
        assertEquals("HEART", text(row, R.id.maxWord));
        assertEquals(View.VISIBLE, row.findViewById(R.id.maxWord).getVisibility());

        // One back press leaves the stats screen and hands the session back to the lobby.
        stats.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down, then key up, as a real press sends them, so the activity's back handling runs.
        stats.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(stats.isFinishing());
        // After the back press, the session's callback must be the lobby's listener again.
        assertSame(main.gameListener, app.getSession().getCallback());
    }

    @Test
    public void detailSkipsARowWithoutValueDropsAMessageWithoutUserNameAndHidesTheOwnRowAtRankZero()
            throws Exception {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        // initServices runs before getSession, whose controller the handler below writes into.
        app.initServices();
        app.getPlayerProfile().setNick("me");
        GameController game = app.getSession();
        ServerMessageHandler handler = new ServerMessageHandler(app, game);
        // bob has no value, so the Today tab keeps only ann.
        String tab0 = "{'n':'Today','oT':2,'value':[{'userName':'ann','value':9,'level':2,'pos':1},"
                + "{'userName':'bob','level':1,'pos':2}]}";
        // tab1 is left open, and each call below closes it, either after an extra row or at once.
        String tab1 = "{'n':'All time','oT':2,'value':[{'userName':'ann','value':30,'level':2,'pos':1}";
        // statsMine gives r per tab: r 0 on Today hides the own-result row there, and r 3 shows
        // rank 3 on All time.
        String mine = "{'statsMine':[{'r':0,'s':0},{'r':3,'s':17}],'statsDetailList':[" + tab0 + ",";

        try {
            // The extra row lacks userName, which throws and leaves the stats list unset, unlike
            // bob's missing value, which is only skipped.
            handler.handleMineStats(new JSONObject(mine + tab1 + ",{'value':5,'level':1,'pos':2}]}]}"));
            fail("a row without userName must drop the message");
        } catch (JSONException expected) {
        }
        assertNull(game.getStatsList());

        handler.handleMineStats(new JSONObject(mine + tab1 + "]}]}"));
        // There are two tabs, and the first has one entry because bob's row without a value was
        // dropped.
        assertEquals(2, game.getStatsList().size());
        assertEquals(1, game.getStatsList().get(0).getEntries().size());

        // Opened directly with a name and type 2, the same oT as both tabs; the pages read the
        // stats the handler stored in the session.
        Intent intent = new Intent(app, StatDetail.class).putExtra("name", "Words").putExtra("type", 2);
        StatDetail detail = Robolectric.buildActivity(StatDetail.class, intent).setup().get();
        TestSupport.waitFor("tab pages", 30, () -> detail.getSupportFragmentManager().getFragments().size() == 2);

        View today = page(detail, "Today");
        assertEquals(View.GONE, today.findViewById(R.id.myresultlayout).getVisibility());
        ListView rows = (ListView) today.findViewById(R.id.stat_detail_list);
        assertTrue(rows.getAdapter() instanceof StatDetailAdapter);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("ann", text(rows.getAdapter().getView(0, null, rows), R.id.stat_name));
        View allTime = page(detail, "All time");
        // r 3 on this tab shows the own row, with rank 3.
        assertEquals(View.VISIBLE, allTime.findViewById(R.id.myresultlayout).getVisibility());
        assertEquals("3", text(allTime, R.id.myresult));
    }

    @Test
    public void noAnswerWithinTenSecondsDismissesTheProgressAndShowsTheTimeoutToast() throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the socket local to the test.
        silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts and holds each connection without reading or writing, until tearDown closes
        // silent and accept throws.
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket socket = silent.accept();
                    synchronized (held) {
                        held.add(socket);
                    }
                }
            } catch (IOException closed) {
            }
        });
        // A daemon thread, so a blocked accept never keeps the JVM alive.
        acceptor.setDaemon(true);
        acceptor.start();
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        // The URL is set before initServices, so the stats request goes to the silent socket.
        app.setUrl("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort());
        app.initServices();

        StatsActivity stats = Robolectric.buildActivity(StatsActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The 25-second wait leaves room beyond the ten seconds the screen waits before showing
        // the timeout toast.
        TestSupport.waitFor("timeout toast", 25, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(stats.getString(R.string.serverResponseTimeOut), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // No adapter is set after a timeout.
        assertNull(((ListView) stats.findViewById(R.id.stats_list)).getAdapter());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The view of the tab whose StatsDetail has this title. */
    private static View page(StatDetail detail, String title) {
        for (Fragment fragment : detail.getSupportFragmentManager().getFragments()) {
            // Every fragment is cast to StatDetailFragment, so only those pages may be attached to
            // this screen.
            if (title.equals(((StatDetailFragment) fragment).statsDetail.getTitle()))
                return fragment.getView();
        }
        // Reached when no page has the title, and the failure names the missing tab.
        throw new AssertionError("no tab " + title);
    }
}
