/*
 * Helpers that the Robolectric tests call in a fixed order. startServer runs the in-process
 * GameServer and stores its URL, chooseLanguage and signUp prepare the app's language and user,
 * waitFor runs the main looper until a condition holds, and tearDown stops the server.
 * chooseLanguage and signUp use the server's URL, so the server must be started first.
 */
package com.alnorel.wordfindlib;

import android.content.Context;

import com.squareup.leakcanary.internal.LeakCanaryInternals;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import gameserver.GameServer;

/** What the Robolectric tests share: the stand-in server, and waiting while the main looper runs. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in server and points the app's baseUrl setting at it. */
    public static GameServer startServer(int roundSeconds, int resultsSeconds) throws Exception {
        GameServer server = new GameServer(0, roundSeconds, resultsSeconds);
        server.start();
        // commit writes at once, so activities built right after this read the new baseUrl.
        prefs().edit().putString("baseUrl", server.getUrl()).commit();
        return server;
    }

    /** Stores a language as the language list's pick does, so the lobby connects at once. */
    public static void chooseLanguage(GameServer server, String code) {
        GameApplication app = (GameApplication) RuntimeEnvironment.getApplication();
        app.setUrl(server.getUrl());
        // The country is tr for the code tr and us for any other code; the code itself also goes
        // in as the third argument.
        app.setLanguage(code, code.equals("tr") ? "tr" : "us", code);
    }

    /**
     * Signs a player up on the stand-in server as the app does, gives them a played round worth
     * score points when score is above 0, and saves them as the app's user (language chosen first).
     */
    public static PlayerProfile signUp(GameServer server, String email, int score) throws Exception {
        HttpHelper http = new HttpHelper();
        // This is the sign-up request the app sends, and the user object in the answer gives the
        // id and nick saved below.
        org.json.JSONObject user = http.postJson(RuntimeEnvironment.getApplication(), server.getUrl() + "/sign_up",
                new org.json.JSONObject().put("email", email)
                        .put("crc", AppUtils.encrypt(email + "CRC_SALT_PLACEHOLDER", email)).toString())
                .getJSONObject("user");
        // With a score of 0 the user has no played round.
        if (score > 0) {
            // Joining in English gives the round id that the results are sent for.
            String roundId = http.postJson(RuntimeEnvironment.getApplication(), server.getUrl() + "/join_game",
                    new org.json.JSONObject().put("email", email).put("lang", "en").toString())
                    .getJSONObject("game").getString("roundId");
            http.postJson(RuntimeEnvironment.getApplication(), server.getUrl() + "/send_my_results",
                    new org.json.JSONObject().put("userId", user.getString("_id")).put("roundId", roundId)
                            .put("totalPoint", score).toString());
        }
        PlayerProfile profile = new PlayerProfile();
        profile.setEmail(email);
        profile.setUserId(user.getString("_id"));
        profile.setNick(user.getString("nick"));
        profile.setLoggedIn(true);
        ((GameApplication) RuntimeEnvironment.getApplication()).saveUser(profile);
        return profile;
    }

    public static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("KelimeAviGiris", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        // seconds * 1000L is computed as a long, so long waits cannot overflow an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Runs the posted main-thread work first, so callbacks that worker threads hand to the
            // main looper take effect before the check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so the last pass still gets a
            // chance before the timeout.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // A 20 ms pause between passes lets worker threads progress without a busy spin.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure rather than ignored.
                throw new AssertionError(e);
            }
        }
    }

    /** LeakCanary installs once per process; each test's application installs it again. */
    public static void tearDown(GameServer server) {
        if (server != null) {
            server.stop();
        }
        LeakCanaryInternals.installedRefWatcher = null;
    }
}
