/*
 * Covers GameApplication's per-language login storage and LeakCanary's heap-dump analysis path.
 * Logins live in SharedPreferences files named by the language code followed by KelimeAviGiris.
 * setLanguage must come before saveUser, restoreUser or clearUser, because it chooses that file.
 * restoreUser fills the user field that getPlayerProfile returns. One test runs under the base
 * GameApplication and checks that a login kept in the unprefixed file is moved into the default
 * language's file.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import com.squareup.leakcanary.AndroidExcludedRefs;
import com.squareup.leakcanary.DisplayLeakService;
import com.squareup.leakcanary.HeapDump;
import com.squareup.leakcanary.internal.HeapAnalyzerService;

import java.io.File;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GameApplicationTest {

    @After
    public void tearDown() {
        // Null, because no server is started in these tests.
        TestSupport.tearDown(null);
    }

    private static GameApplication app() {
        // Robolectric builds a fresh application for each test, so state set here does not carry
        // into the next test.
        return (GameApplication) RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences file(String name) {
        // Mode 0 is MODE_PRIVATE.
        return app().getSharedPreferences(name, 0);
    }

    @Test
    public void leakCanaryAnalysisOfAHeapDumpRunsAndReportsItsResult() {
        // What the app's installed watcher hands on when an activity is retained: a heap dump.
        HeapDump dump = HeapDump.builder().heapDumpFile(new File(app().getCacheDir(), "retained.hprof"))
                .referenceKey("key").referenceName("retained").excludedRefs(AndroidExcludedRefs.createAppDefaults().build())
                .reachabilityInspectorClasses(new ArrayList<>()).build();
        // runAnalysis only starts HeapAnalyzerService. Nothing is analysed until the captured
        // intent is handled below.
        HeapAnalyzerService.runAnalysis(app(), dump, DisplayLeakService.class);
        Intent analysis = shadowOf(app()).getNextStartedService();
        assertEquals(HeapAnalyzerService.class.getName(), analysis.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread. The result is passed on by
        // starting DisplayLeakService, and that start is all this test checks.
        Robolectric.buildIntentService(HeapAnalyzerService.class, analysis).create().handleIntent();
        assertEquals(DisplayLeakService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void userIsSavedRestoredAndClearedInTheFileOfTheChosenLanguage() {
        GameApplication app = app();
        app.setLanguage("en", "us", "en");
        PlayerProfile saved = new PlayerProfile();
        saved.setEmail("keeper@example.com");
        saved.setUserId("u7");
        saved.setNick("keeper");
        saved.setUniqueId("device-1");
        saved.setLoggedIn(true);
        saved.setName("Keeper K");
        saved.setGoogleUserId("g-7");
        // With en selected, the values go to enKelimeAviGiris.
        app.saveUser(saved);

        // The keys say what the values are; the getters' names don't.
        SharedPreferences en = file("enKelimeAviGiris");
        assertEquals("keeper", en.getString("nick", ""));
        assertEquals("u7", en.getString("user_id", ""));
        assertEquals("device-1", en.getString("unique_id", ""));
        // Once a language is set, nothing is written to the unprefixed file.
        assertFalse(file("KelimeAviGiris").contains("email"));

        // Replacing the field makes restoreUser rebuild every value from the file instead of
        // keeping the saved object.
        app.user = new PlayerProfile();
        app.restoreUser();
        PlayerProfile restored = app.getPlayerProfile();
        assertTrue(restored.isLoggedIn());
        assertEquals("keeper@example.com", restored.getEmail());
        assertEquals("u7", restored.getUserId());
        assertEquals("keeper", restored.getNick());
        assertEquals("device-1", restored.getUniqueId());
        assertEquals("Keeper K", restored.getName());
        assertEquals("g-7", restored.getGoogleUserId());

        // Another language has its own login.
        app.setLanguage("tr", "tr", "tr");
        // tr reads trKelimeAviGiris, which holds nothing, so the profile comes back logged out
        // with empty strings.
        app.restoreUser();
        assertFalse(app.getPlayerProfile().isLoggedIn());
        assertEquals("", app.getPlayerProfile().getEmail());

        app.setLanguage("en", "us", "en");
        // clearUser empties the current language's file and puts a new profile object in place of
        // the old one.
        app.clearUser();
        assertNotSame(restored, app.getPlayerProfile());
        assertTrue(en.getAll().isEmpty());
        app.restoreUser();
        assertFalse(app.getPlayerProfile().isLoggedIn());
        assertEquals("", app.getPlayerProfile().getUserId());
    }

    /** The base application's default language is "tr": a login stored before languages moves there. */
    @Test
    @Config(application = GameApplication.class)
    public void restoreMovesAnUnprefixedLoginIntoTheDefaultLanguageFile() {
        GameApplication app = app();
        app.setLanguage("tr", "tr", "tr");
        // Writes the old layout directly: login keys plus a googleToken in the unprefixed file.
        file("KelimeAviGiris").edit().putBoolean("logged_in", true).putString("email", "old@example.com")
                .putString("nick", "oldnick").putString("user_id", "u3").putString("unique_id", "device-3")
                .putString("googleToken", "Old G").commit();

        // Two passes: the first moves the login, and the second must read the same values from the
        // new file. A move that lost data or ran twice would fail the second pass.
        for (int pass = 0; pass < 2; pass++) {
            app.user = new PlayerProfile();
            app.restoreUser();
            PlayerProfile user = app.getPlayerProfile();
            assertTrue(user.isLoggedIn());
            assertEquals("old@example.com", user.getEmail());
            assertEquals("oldnick", user.getNick());
            assertEquals("u3", user.getUserId());
            assertEquals("device-3", user.getUniqueId());
            // The Google fields stay behind.
            assertEquals("", user.getName());
        }
        // After the move the login keys are gone from the old file, googleToken stays there, and
        // the tr file holds the user id.
        SharedPreferences old = file("KelimeAviGiris");
        assertFalse(old.contains("logged_in"));
        assertFalse(old.contains("email"));
        assertEquals("Old G", old.getString("googleToken", ""));
        assertEquals("u3", file("trKelimeAviGiris").getString("user_id", ""));
    }
}
