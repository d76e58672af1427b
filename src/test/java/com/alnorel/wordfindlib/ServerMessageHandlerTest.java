/*
 * Feeds hand-built JSON answers straight into a ServerMessageHandler and checks what reaches its
 * listener, with no server or Android runtime. The handler gets a null first argument and a
 * Recorder, which turns each listener call into a line of text on a blocking queue. Each test
 * calls a handle method, then pulls those lines with next() in the order the calls were made.
 * Where a test expects a JSONException, it also checks that the queue stayed empty, so a rejected
 * answer must reach the listener with nothing. The handler and recorder are instance fields, so
 * JUnit builds fresh ones for every test method.
 */
package com.alnorel.wordfindlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The parsing rules of the config, language and login answers (plain JUnit: no Android needed). */
public class ServerMessageHandlerTest {

    final Recorder recorder = new Recorder();
    /**
     * The first constructor argument is null here, and the handle methods called below run without
     * it.
     */
    final ServerMessageHandler handler = new ServerMessageHandler(null, recorder);

    @Test
    public void configTakesDefaultsForMissingOptionalKeysAndAbortsOnNonNumericPrize() throws Exception {
        JSONObject config = new JSONObject("{totalPlayerCount:7, statsCalculateLength:2, showAds:true,"
                + " isProActive:false, statsShowLength:20, isUpdateNeeded:true, latestVersion:3, eq:'pkg',"
                + " uP:'Title', uM:'Message', lp:{'1':100}}");
        handler.handleConfig(config);
        // The last five values are what the handler uses when sV, vST, nSV, aP and pVA are absent:
        // false, 5, 1, the placement text and 3.
        assertEquals("onConfigReceived[7, 2, true, false, 20, true, 3, {1=100}, pkg, Title, Message,"
                + " false, 5, 1, YOUR_PLACEMENT_ID, 3]", recorder.next());

        // Setting the five optional keys shows that they land, in this order, as the last five
        // listener arguments.
        config.put("sV", true).put("vST", 9).put("nSV", 4).put("aP", "place").put("pVA", 6);
        handler.handleConfig(config);
        assertEquals("onConfigReceived[7, 2, true, false, 20, true, 3, {1=100}, pkg, Title, Message,"
                + " true, 9, 4, place, 6]", recorder.next());

        // A single non-numeric prize in lp throws before the listener is called, so no partial
        // config is reported.
        config.put("lp", new JSONObject("{'1':100, '2':'many'}"));
        assertThrows(JSONException.class, () -> handler.handleConfig(config));
        // uM is required: without it the config is rejected even though lp is now an empty, valid
        // object.
        config.put("lp", new JSONObject()).remove("uM");
        assertThrows(JSONException.class, () -> handler.handleConfig(config));
        // Neither rejected config queued a listener call.
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void languagesMapTheirFieldsAndOneMissingFieldAbortsTheList() throws Exception {
        // Each parsed list is handed to the callback, so counting the lists shows whether a failed
        // parse delivered anything.
        ArrayList<ArrayList<Language>> loaded = new ArrayList<ArrayList<Language>>();
        JSONObject answer = new JSONObject("{langs:[{n:'English', v:'en', sc:'http://a', c:'us', e:'en'},"
                + " {n:'Türkçe', v:'tr', sc:'http://b', c:'tr', e:'tr'}]}");
        handler.handleLanguages(answer, loaded::add, 0);
        Language english = loaded.get(0).get(0);
        // The JSON keys map as v to code, n to name, sc to url, c to country and e to
        // derivedLanguage.
        assertEquals(Arrays.asList("en", "English", "http://a", "us", "en"),
                Arrays.asList(english.code, english.name, english.url, english.country, english.derivedLanguage));
        assertEquals("tr", loaded.get(0).get(1).code);

        // Removing e from the second entry alone is enough to reject the whole list.
        answer.getJSONArray("langs").getJSONObject(1).remove("e");
        assertThrows(JSONException.class, () -> handler.handleLanguages(answer, loaded::add, 0));
        // Still only the first list, so the failed call added no partial list.
        assertEquals(1, loaded.size());
    }

    @Test
    public void failedLoginAndIncompleteResultReportFailure() throws Exception {
        handler.handleLoginResult(new JSONObject("{result:false, message:'Sign in failed'}"));
        // A failed sign-in passes its message as both the second and third argument, with an empty
        // fourth string and false last.
        assertEquals("onSignInResult[false, Sign in failed, Sign in failed, , false]", recorder.next());
        // A failed login must carry a message; without one the parse throws.
        assertThrows(JSONException.class, () -> handler.handleLoginResult(new JSONObject("{result:false}")));

        handler.handleResult(new JSONObject("{result:true, message:'approved'}"), 0);
        assertEquals("onEmailApprovalResult[true, approved]", recorder.next());
        // A success without a message is reported as false with an empty text rather than thrown,
        // unlike the login case above.
        handler.handleResult(new JSONObject("{result:true}"), 0);
        assertEquals("onEmailApprovalResult[false, ]", recorder.next());
        assertTrue(recorder.calls.isEmpty());
    }

    @Test
    public void syncTakesAsManyPointValuesAsAGameStart() throws Exception {
        // Twenty point values, 1 to 20: the sync answer must accept the same list that a game
        // start takes.
        JSONArray points = new JSONArray();
        for (int i = 0; i < 20; i++)
            points.put(i + 1);
        JSONObject game = new JSONObject("{secretGame:0, totalPoint:9, wordCount:[0,0,0,1], lA:['A'],"
                + " multiplePoints:'1', wE:'a|b', p:'key', roundId:'r1'}");
        // serverTime 30 comes back as the first argument of onRoundStarted, and the second
        // argument is the showVideoAds flag.
        handler.handleGameSync(new JSONObject().put("game", game).put("serverTime", 30).put("gameLength", 60)
                .put("pointPerWord", points));
        assertEquals("onRoundStarted[30, false]", recorder.next());
    }

    /** Records each listener call as its name and arguments. */
    static class Recorder implements GameClient.GameListener {
        /**
         * Unbounded and thread-safe, so calls made on other threads can be queued while the test
         * waits in next().
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();

        private void add(String name, Object... args) {
            // Arrays.asList prints as a bracketed, comma-separated list, giving lines such as
            // onEmailApprovalResult[true, approved] for the assertions.
            calls.add(name + Arrays.asList(args));
        }

        /** The next call, waiting for the client's worker threads. */
        String next() throws InterruptedException {
            // Waits up to 30 seconds; null means no call arrived, and the test fails.
            String call = calls.poll(30, TimeUnit.SECONDS);
            assertNotNull("no listener call", call);
            return call;
        }

        public void showMessage(String m) { add("showMessage", m); }
        /**
         * Lists are recorded by size only, so the assertions compare counts, not contents.
         */
        public void onScoreboardReceived(ArrayList<ProfileEntry> l) { add("onScoreboardReceived", l.size()); }
        public void onRoundResultReceived(ArrayList<WordDetail> l, int a, int b, int c, int d, int e, int f) { add("onRoundResultReceived", l.size(), a, b, c, d, e, f); }
        public void onProfileInfoReceived(ArrayList<ProfileEntry> l, ArrayList<ProfileEntry> m, int a, int b, boolean c) { add("onProfileInfoReceived", l.size(), m.size(), a, b, c); }
        public void onGameJoined(GameState s, int a, String b, int c, boolean d, int e, boolean f, boolean g) { add("onGameJoined", a, b, c, d, e, f, g); }
        public void onRoundStarted(GameState s, int a, boolean b) { add("onRoundStarted", a, b); }
        public void onConfigReceived(int a, int b, boolean c, boolean d, int e, boolean f, int g, HashMap<String, Integer> h,
                                 String i, String j, String k, boolean l, int m, int n, String o, int p) {
            add("onConfigReceived", a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p);
        }
        public void onDictionaryReceived(HashMap<String, String> m) { add("onDictionaryReceived", m); }
        public void onEmailApprovalResult(boolean a, String b) { add("onEmailApprovalResult", a, b); }
        public void onNickChangeResult(boolean a, String b, String c) { add("onNickChangeResult", a, b, c); }
        public void onSignInResult(boolean a, String b, String c, String d, boolean e) { add("onSignInResult", a, b, c, d, e); }
        public void onStatDetailListReceived(ArrayList<StatsDetail> l) { add("onStatDetailListReceived", l.size()); }
        public void onAllRoundResultsReceived(ArrayList<WordDetail> l) { add("onAllRoundResultsReceived", l.size()); }
    }
}
