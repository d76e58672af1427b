/*
 * Drives the login and logout flows under Robolectric against a GameServer started for each test.
 * Each test starts the server, chooses English and brings up MainActivity. It waits until the
 * lobby's main buttons show, then either builds Login or clicks lobby controls, and checks toasts,
 * dialogs, saved preferences and the requests the server logged. The server field is what tearDown
 * hands to TestSupport after every test. Sign-ups are counted from the server's request log, so a
 * refused input shows as a count that stays at zero.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    GameServer server;

    @After
    public void tearDown() {
        TestSupport.tearDown(server);
    }

    /**
     * Builds and fully starts MainActivity, then blocks in waitFor, with the limit 15, until the
     * mainButtons group turns visible; the tests take that as the lobby being ready to click.
     */
    private MainActivity lobby() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.waitFor("lobby", 15, () -> main.findViewById(R.id.mainButtons).getVisibility() == View.VISIBLE);
        return main;
    }

    private int signUps() {
        // Counts every "sign_up" entry in the server's request log, duplicates included, so a
        // second request would show as 2 rather than be hidden.
        return Collections.frequency(server.getRequests(), "sign_up");
    }

    @Test
    public void playWhileLoggedOutOpensLoginWhichRefusesBadEmailsThenSignsUpAndOpensTheGame() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        MainActivity main = lobby();
        // While logged out, button1 must start Login rather than the game; getNextStartedActivity
        // also takes that intent off Robolectric's queue.
        main.findViewById(R.id.button1).performClick();
        Intent toLogin = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), toLogin.getComponent().getClassName());

        // Login is built from the very intent the lobby sent, so the later receiveResult can be
        // matched against toLogin.
        final Login login = Robolectric.buildActivity(Login.class, toLogin).setup().get();
        EditText email = (EditText) login.findViewById(R.id.email);
        // Both the empty string and text that is not an address must be refused on the device with
        // the emailNotValid toast.
        for (String bad : new String[] {"", "not an email"}) {
            email.setText(bad);
            login.findViewById(R.id.loginButton).performClick();
            assertEquals(login.getString(R.string.emailNotValid), ShadowToast.getTextOfLatestToast());
        }
        // A request that should never be sent cannot be waited for, so a short sleep gives any
        // stray sign-up time to reach the server before the count is checked.
        Thread.sleep(300);
        assertEquals(0, signUps());
        assertFalse(login.isFinishing());

        email.setText("newbie@example.com");
        login.findViewById(R.id.loginButton).performClick();
        // Signing up is asynchronous, so the test waits for Login to finish itself instead of
        // asserting at once.
        TestSupport.waitFor("login", 15, login::isFinishing);
        assertEquals(1, signUps());
        assertEquals(222, shadowOf(login).getResultCode());
        assertEquals("Welcome newbie", ShadowToast.getTextOfLatestToast());
        // The session is persisted in these preferences: the nick expected is the email's part
        // before the @, and user_id is the value the server gave back.
        SharedPreferences saved = main.getSharedPreferences("enKelimeAviGiris", 0);
        assertTrue(saved.getBoolean("logged_in", false));
        assertEquals("newbie@example.com", saved.getString("email", ""));
        assertEquals("newbie", saved.getString("nick", ""));
        assertEquals("u1", saved.getString("user_id", ""));

        // Replaying Login's result code 222 into the lobby must start the multiplayer game screen.
        shadowOf(main).receiveResult(toLogin, 222, null);
        assertEquals(WordGameMultiplayerActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void googleSignInResultLogsInThroughGoogleLoginAndAFailureShowsTheSnackbar() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        lobby();
        final Login login = Robolectric.buildActivity(Login.class).setup().get();
        // No Play services under Robolectric: the button hides and no picker opens.
        assertEquals(View.GONE, login.findViewById(R.id.sign_in_button).getVisibility());
        assertNull(shadowOf(login).getNextStartedActivity());

        // A failed Google sign-in arrives as a CANCELED Status under the googleSignInStatus extra;
        // the snackbar it raises is a plain view, so hasText walks the window's view tree to find
        // its message.
        Intent failed = new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.CANCELED));
        login.onActivityResult(MainActivity.signInRequestCode, Activity.RESULT_CANCELED, failed);
        TestSupport.waitFor("snackbar", 10,
                () -> hasText(login.getWindow().getDecorView(), login.getString(R.string.connectionCouldntEstablished)));

        // The stand-in of BaseGameUtils: a failure without resolution shows the message.
        login.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_FAILED));
        // The connection failure must raise an AlertDialog with the same message the snackbar
        // showed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.connectionCouldntEstablished), shadowOf(dialog).getMessage());

        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"g-42\",\"email\":\"gina@example.com\","
                + "\"displayName\":\"Gina G\",\"expirationTime\":\"99999999999\",\"grantedScopes\":[],"
                + "\"obfuscatedIdentifier\":\"o\"}");
        // A successful result carries the account under googleSignInAccount; it must go through
        // google_login, never sign_up, finish with 222, and fill the application's PlayerProfile
        // with the account's email, display name and id, plus the nick gina.
        login.onActivityResult(MainActivity.signInRequestCode, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        TestSupport.waitFor("google login", 15, login::isFinishing);
        assertTrue(server.getRequests().contains("google_login"));
        assertEquals(0, signUps());
        assertEquals(222, shadowOf(login).getResultCode());
        PlayerProfile user = ((GameApplication) RuntimeEnvironment.getApplication()).getPlayerProfile();
        assertEquals("gina@example.com", user.getEmail());
        assertEquals("Gina G", user.getName());
        assertEquals("g-42", user.getGoogleUserId());
        assertEquals("gina", user.getNick());
    }

    @Test
    public void logoutFromTheButtonAndTheMenuClearsTheUserAndReconnectsAsGuest() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        // Runs the whole scenario twice, first through buttonLogout and then through the
        // options-menu logout item; each pass signs up again because the previous pass logged the
        // user out.
        for (boolean fromMenu : new boolean[] {false, true}) {
            TestSupport.signUp(server, "leaver@example.com", 0);
            final MainActivity main = lobby();
            final View logout = main.findViewById(R.id.buttonLogout);
            final View profile = main.findViewById(R.id.button3);
            // The logout button and the profile button (button3) only show once the lobby has
            // loaded a logged-in player.
            TestSupport.waitFor("logged-in lobby", 15, () -> logout.getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, profile.getVisibility());

            if (fromMenu)
                shadowOf(main).clickMenuItem(R.id.logout);
            else
                logout.performClick();
            // Either route must ask wantToLogout first; nothing is cleared until the positive
            // button is clicked.
            AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.wantToLogout), shadowOf(confirm).getMessage());
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Idling the main looper runs the work the click posted, so the toast, preferences and
            // profile are checked after the logout took effect.
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(R.string.loggedOut), ShadowToast.getTextOfLatestToast());
            assertFalse(app.getSharedPreferences("enKelimeAviGiris", 0).contains("email"));
            assertFalse(app.getPlayerProfile().isLoggedIn());

            // Reconnecting as a guest is asynchronous, so the test waits until logout is hidden
            // and the main buttons are back before checking the lobby's own user.
            TestSupport.waitFor("guest lobby", 15, () -> logout.getVisibility() == View.GONE
                    && main.findViewById(R.id.mainButtons).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, profile.getVisibility());
            assertFalse(main.gameManager.user.isLoggedIn());
            assertEquals("", main.gameManager.user.getEmail());
            // Finishing this lobby keeps it from lingering while the next pass builds its own.
            main.finish();
        }
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals text exactly. It
     * returns true at the first match and false for any leaf that is not a matching TextView.
     * Buttons and edit fields count too, since they are TextViews.
     */
    static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        }
        return false;
    }
}
