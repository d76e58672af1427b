/*
 * Runs MainActivity end to end against a local GameServer through four scenarios: a first start
 * with the server's language list, a server demanding a newer version, an unreachable server with
 * Exit and Try again, and a network that drops and returns. All waiting goes through
 * TestSupport.waitFor polling. The helpers recognise a new dialog by excluding the previous one,
 * because the shadow keeps returning the last dialog shown until another replaces it.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import gameserver.GameServer;

/** The lobby's jobs (issue 3) through MainActivity, the session and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LobbyTest {

    GameServer server;

    @After
    public void tearDown() {
        TestSupport.tearDown(server);
    }

    @Test
    public void languageListFromServerThenLobbyShowsPlayersAndButtons() throws Exception {
        server = TestSupport.startServer(60, 5);
        // setup() runs create, start and resume. With no language stored, the lobby asks for the
        // list first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Passing null as previous accepts any dialog that is showing.
        AlertDialog list = waitForLanguageList(activity, null);
        assertEquals(2, list.getListView().getCount());
        assertEquals("English", list.getListView().getAdapter().getItem(0).toString());
        shadowOf(list).clickOnItem(0);

        SharedPreferences prefs = TestSupport.prefs();
        // The pick is saved in the shared prefs with the server URL and the language and country
        // codes.
        assertEquals(server.getUrl(), prefs.getString("url", ""));
        assertEquals("en", prefs.getString("lang", ""));
        assertEquals("us", prefs.getString("ctr", ""));
        assertEquals("EN", activity.languageText.getText().toString());
        waitForLobby(activity);
        // Any count is accepted; only the wording is fixed.
        assertTrue(activity.onlinePlayerText.getText().toString().matches("\\d+ people playing"));
        assertEquals(View.INVISIBLE, activity.connectingLayout.getVisibility());
        for (int id : new int[] {R.id.button1, R.id.button4, R.id.button2, R.id.facebookLike})
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());

        activity.languageText.performClick();
        // Tapping the language label must open a new list, distinct from the first dialog.
        waitForLanguageList(activity, list);
    }

    @Test
    public void serverNeedingNewerVersionAsksForUpdateAndOpensStore() throws Exception {
        server = TestSupport.startServer(60, 5);
        // One above the app's version code forces the update path.
        server.setMinVersion(Constants.VERSION_CODE + 1);
        TestSupport.chooseLanguage(server, "en");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog update = waitForDialog(null);
        assertEquals("New version", shadowOf(update).getTitle().toString());
        assertEquals("Version " + (Constants.VERSION_CODE + 1) + " is out. Please update the game.",
                shadowOf(update).getMessage().toString());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the store page", 10, activity::isFinishing);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The package name is fixed here, not taken from the activity.
        assertEquals("market://details?id=com.alnorel.wordfind", store.getDataString());
    }

    @Test
    public void unreachableServerShowsConnectionErrorWithExitAndTryAgain() throws Exception {
        server = TestSupport.startServer(60, 5);
        // The port is kept so that a later server can listen at the address the stored URL points
        // to.
        int port = server.getPort();
        server.stop();

        // The first start, with no language stored: the language list can't be loaded.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("the connection error", 20, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Connection error".equals("" + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button finishes the lobby.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("exit", 10, fresh::isFinishing);

        TestSupport.chooseLanguage(server, "en");
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Passing the earlier error makes the wait accept only a dialog shown after it.
        error = waitForDialog(error);
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("exit", 10, first::isFinishing);

        // The controller is kept so that this activity can be paused and resumed later.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity second = screen.get();
        error = waitForDialog(error);
        // A new server on the old port, so the stored URL reaches it.
        server = new GameServer(port, 60, 5);
        server.start();
        // The positive button tries to connect again, and this time the attempt reaches the
        // server.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForLobby(second);

        // After the lobby has connected, a language change that can't connect still tells so.
        second.languageText.performClick();
        AlertDialog list = waitForLanguageList(second, null);
        // Stopped after the list arrived, so only the connect that follows the pick fails.
        server.stop();
        shadowOf(list).clickOnItem(0);
        error = waitForDialog(list);
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
        // Closed with back, it leaves the next failure its own dialog.
        error.onBackPressed();
        // Pausing and resuming makes the lobby try again, which fails once more.
        screen.pause().resume();
        error = waitForDialog(error);
        assertEquals("Connection error", shadowOf(error).getTitle().toString());
    }

    @Test
    public void connectivityLossReportsErrorAndItsReturnReconnects() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        MainActivity activity;
        AlertDialog error;
        // Holding the stand-in's lock leaves the lobby's get_stats unanswered: still connecting.
        synchronized (server) {
            // The lobby starts and the network drops while this thread holds the lock, so the
            // error must come from the connectivity broadcast and not from a request.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            setNetwork(false);
            error = waitForDialog(null);
            assertEquals("Connection error", shadowOf(error).getTitle().toString());
        }
        // Leaving the block lets the pending get_stats complete, and the lobby still comes up.
        waitForLobby(activity);

        // Only a new get_stats can tell of the newer version.
        server.setMinVersion(Constants.VERSION_CODE + 1);
        // The network's return must send a new get_stats, which now sees the higher minimum.
        setNetwork(true);
        AlertDialog update = waitForDialog(error);
        assertEquals("New version", shadowOf(update).getTitle().toString());
    }

    /**
     * Sets the shadowed active network, or null for none, then broadcasts CONNECTIVITY_ACTION with
     * EXTRA_NO_CONNECTIVITY, so that receivers see both the state and the event.
     */
    private static void setNetwork(boolean up) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        app.sendBroadcast(intent);
    }

    private static void waitForLobby(MainActivity activity) {
        // Both the buttons and the player count must be visible.
        TestSupport.waitFor("the lobby", 20, () -> activity.mainButtonsLayout.getVisibility() == View.VISIBLE
                && activity.onlinePlayerText.getVisibility() == View.VISIBLE);
    }

    private static AlertDialog waitForLanguageList(MainActivity activity, AlertDialog previous) {
        // Reads the activity's own languageDialog field rather than the shadow's latest dialog,
        // and requires a different object from previous.
        TestSupport.waitFor("the language list", 20, () -> activity.languageDialog != null
                && activity.languageDialog != previous && activity.languageDialog.isShowing());
        return activity.languageDialog;
    }

    /** The newest dialog shown after previous. */
    private static AlertDialog waitForDialog(AlertDialog previous) {
        TestSupport.waitFor("a dialog", 20, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing();
        });
        // Reads the latest dialog again after the wait, so it returns whichever dialog satisfied
        // the condition last.
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
