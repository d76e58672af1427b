/*
 * Exercises the Profile screen. openProfile signs up two players, opens the lobby of the last one
 * (750 points), follows its profile button and waits until both tab fragments exist. The tests
 * then read the fragments' widgets and lists, drive the nick dialogs and compare results against
 * the server's request log. profileScreen keeps the activity controller so a test can take the
 * screen through pause, stop and destroy. Changing the nick depends on call order: the first click
 * on changeNickButton asks for email approval, and only after approval does it open the nick
 * dialog.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

import gameserver.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    GameServer server;
    ActivityController<Profile> profileScreen;

    @After
    public void tearDown() {
        TestSupport.tearDown(server);
    }

    /** The lobby of a player who scored 750 (level 2, 50%), then the Profile screen its button opens. */
    private Profile openProfile() throws Exception {
        server = TestSupport.startServer(60, 5);
        TestSupport.chooseLanguage(server, "en");
        // The other account is signed up first, so the lobby and profile opened below belong to
        // the 750-point player, whose nick shows as profiler.
        TestSupport.signUp(server, "other@example.com", 0);
        TestSupport.signUp(server, "pro.filer@example.com", 750);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final View button = main.findViewById(R.id.button3);
        final ClockSlider clock = (ClockSlider) main.findViewById(R.id.clockSlider);
        TestSupport.waitFor("lobby clock", 15, () -> clock.getVisibility() == View.VISIBLE);
        // The test expects 750 points to put the clock at level 2, with 360 minutes alongside the
        // 50% progress shown later.
        assertEquals(2, clock.levelNo);
        assertEquals(360, clock.getMinutes());

        button.performClick();
        Intent toProfile = shadowOf(main).getNextStartedActivity();
        assertEquals(Profile.class.getName(), toProfile.getComponent().getClassName());
        // setup() returns the controller, not the activity, so it can be stored and later driven
        // through pause, stop and destroy.
        profileScreen = Robolectric.buildActivity(Profile.class, toProfile).setup();
        final Profile profile = profileScreen.get();
        // The tabs are filled only after the profile arrives from the server; two fragments means
        // both the profile tab and the numbers tab are in place.
        TestSupport.waitFor("profile tabs", 15, () -> profile.getSupportFragmentManager().getFragments().size() == 2);
        return profile;
    }

    /**
     * Returns the first fragment of the given class, or throws an AssertionError naming the class
     * so a missing tab fails the test clearly.
     */
    private static <T> T fragment(Profile profile, Class<T> type) {
        for (Fragment fragment : profile.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Turns an adapter item into name=value, so a whole row can be checked against one string such
     * as "Nick=profiler".
     */
    private static String row(ListView list, int position) {
        ProfileEntry entry = (ProfileEntry) list.getAdapter().getItem(position);
        return entry.getName() + "=" + entry.getValue();
    }

    @Test
    public void profileButtonLoadsTheProfileIntoLevelProgressInfoAndNumbersTabs() throws Exception {
        Profile profile = openProfile();
        // Exactly two get_profile_info requests must have been made by now, and the loading dialog
        // must already be closed.
        assertEquals(2, Collections.frequency(server.getRequests(), "get_profile_info"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ProfileFragment info = fragment(profile, ProfileFragment.class);
        assertEquals("2", info.currentLevel.getText().toString());
        assertEquals("3", info.nextLevel.getText().toString());
        // The percent sign comes before the number in the progress text, so 50% reads "%50".
        assertEquals("%50", info.progressText.getText().toString());
        assertEquals(50, info.progressBar.getProgress());
        ListView infoList = (ListView) info.getView().findViewById(R.id.profile_detail_list);
        assertEquals(5, infoList.getAdapter().getCount());
        assertEquals("Nick=profiler", row(infoList, 0));
        // A header row recycled for an entry gives the name its own colour back.
        ProfileAdapter adapter = new ProfileAdapter(profile.getApplicationContext(), R.layout.profile_item, java.util.Arrays.asList(
                new ProfileEntry("Words", 0, "", ""), new ProfileEntry("Nick", 0, "x", "")));
        View plain = adapter.getView(1, null, infoList);
        // Row 1 is rendered twice, once fresh and once into the view made for row 0 (the header
        // row), and the name colour must come out the same both times.
        View recycled = adapter.getView(1, adapter.getView(0, null, infoList), infoList);
        assertEquals(nameColor(plain), nameColor(recycled));

        NumbersFragment numbers = fragment(profile, NumbersFragment.class);
        assertEquals(5, numbers.statsList.getAdapter().getCount());
        assertEquals("Total score=750", row(numbers.statsList, 0));

        // The indicator's first child holds one TextView per tab, and each title is the string
        // resource upper-cased.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) profile.tabIndicator).getChildAt(0);
        assertEquals(2, tabs.getChildCount());
        assertEquals(profile.getString(R.string.profile).toUpperCase(), ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals(profile.getString(R.string.numbers).toUpperCase(), ((TextView) tabs.getChildAt(1)).getText().toString());

        // A closed profile screen hears no more reloads.
        profileScreen.pause().stop().destroy();
        // New ProfileData pushed through the controller after destroy must leave the old fragment
        // alone, so its level still reads "2".
        profile.gameController.setProfileInfo(new ProfileData(10, 9, 0, new ArrayList<ProfileEntry>(), new ArrayList<ProfileEntry>()));
        assertEquals("2", info.currentLevel.getText().toString());
    }

    private static int nameColor(View row) {
        return ((TextView) row.findViewById(R.id.profile_name)).getCurrentTextColor();
    }

    /**
     * Clicks the positive button, then idles the main looper so the click's posted work has run
     * before the caller asserts.
     */
    private static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the nick dialog, types into the first EditText found in its window and confirms. The
     * email must already be approved, or the click opens the approval dialog instead.
     */
    private static void typeNick(ProfileFragment info, String nick) {
        info.getView().findViewById(R.id.changeNickButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText(nick);
        clickOk(dialog);
    }

    /**
     * Depth-first search that returns the first EditText under view, or null when the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void changeNickAsksForEmailApprovalFirstThenChecksTheNickAndReloadsTheProfile() throws Exception {
        final Profile profile = openProfile();
        ProfileFragment info = fragment(profile, ProfileFragment.class);
        GameController controller = profile.gameController;
        assertFalse(controller.emailApproved);

        // Backing out of the approval once leaves later progress dialogs closing on the answer.
        info.getView().findViewById(R.id.changeNickButton).performClick();
        AlertDialog backedOut = ShadowAlertDialog.getLatestAlertDialog();
        // A full down-and-up pair of the back key is what dismisses the dialog.
        backedOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        backedOut.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(backedOut.isShowing());

        info.getView().findViewById(R.id.changeNickButton).performClick();
        AlertDialog approve = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.doYouApproveEmail), shadowOf(approve).getMessage());
        clickOk(approve);
        // Approval goes through the server, so the test waits for the toast confirming it.
        TestSupport.waitFor("approval", 15, () -> "Your e-mail is approved".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(controller.emailApproved);
        // Even after the earlier back-out, no progress dialog may still be showing once approval
        // has been answered.
        assertNoDialogShowing();

        String refused = profile.getString(R.string.onlyNumbersAndLettersAllowed);
        // Both inputs must be refused on the device with the same toast; resetting toasts first
        // keeps the previous pass's toast from satisfying the check.
        for (String bad : new String[] {"ab", "a b!"}) {
            ShadowToast.reset();
            typeNick(info, bad);
            assertEquals(refused, ShadowToast.getTextOfLatestToast());
        }
        // A refused nick must never reach the server as change_nick.
        assertFalse(server.getRequests().contains("change_nick"));

        typeNick(info, "new_nick");
        final String changed = profile.getString(R.string.yourNickChangedSuccessfully);
        TestSupport.waitFor("nick change", 15, () -> changed.equals(ShadowToast.getTextOfLatestToast()));
        // A third get_profile_info is the reload after the change; the test also waits for its
        // loading dialog to close.
        TestSupport.waitFor("reload", 15, () -> Collections.frequency(server.getRequests(), "get_profile_info") == 3
                && !ShadowDialog.getLatestDialog().isShowing());
        ListView infoList = (ListView) info.getView().findViewById(R.id.profile_detail_list);
        assertEquals("Nick=new_nick", row(infoList, 0));
        assertEquals("new_nick", controller.user.getNick());
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        // The new nick is also saved in the preferences, not only in the controller's user.
        assertEquals("new_nick", app.getSharedPreferences("enKelimeAviGiris", 0).getString("nick", ""));
        assertNoDialogShowing();

        typeNick(info, "Other");
        // The server refuses this nick; the controller keeps new_nick and no dialog may be left
        // open.
        TestSupport.waitFor("refused nick", 15, () -> "The nick Other is taken".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("new_nick", controller.user.getNick());
        assertNoDialogShowing();
    }

    /**
     * Goes through every dialog Robolectric recorded as shown and fails if any is still showing,
     * which catches a progress dialog left open after a reply.
     */
    private static void assertNoDialogShowing() {
        for (Object dialog : ShadowDialog.getShownDialogs())
            assertFalse(((android.app.Dialog) dialog).isShowing());
    }
}
