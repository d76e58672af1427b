/*
 * Talks to the word game's server over HTTP. Each public method builds a JSON payload on the
 * calling thread, then starts a new background thread that posts it through the shared static
 * HttpHelper to serverUrl plus a fixed path. Each worker retries a small number of times that
 * varies by method, and every method stops early on ConnectException. A successful reply goes to
 * the matching ServerMessageHandler method; when no reply arrives, or in some methods when
 * handling it throws JSONException, the worker calls GameListener.showMessage with a fixed text
 * instead. No method returns a result or waits for its thread, and several payloads read the user
 * field, which the constructor sets and fetchStats replaces.
 */
package com.alnorel.wordfindlib;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No method here blocks on the network. Calls made back to back run on separate threads, so their
 * replies may reach the listener in any order.
 */
public class GameClient {

    /**
     * The new base applies to every attempt that starts afterwards, including retries of requests
     * already running, because each worker rebuilds its URL from this field on every attempt.
     * fetchLanguages does not use it and reads the application's base URL instead.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    //api client
    static HttpHelper apiClient;
    /**
     * Source of the email, unique id and name for fetchStats, joinGame, signIn, fetchProfileInfo
     * and approveEmail. In joinGame, fetchProfileInfo and approveEmail a null value throws a
     * NullPointerException on the caller's thread, since only JSONException is caught around the
     * payload there.
     */
    PlayerProfile user;

    /**
     * Every endpoint except /getLanguages is formed as serverUrl + "/" + path, so a base that
     * already ends in a slash yields a doubled slash.
     */
    String serverUrl;

    /**
     * All callbacks arrive on worker threads, never on the thread that made the request. Within
     * this class only showMessage is called directly, with fixed texts such as "can not connect",
     * "close game", "close game results", "close game myresults" and "error dictionary"; the same
     * listener object is also handed to ServerMessageHandler.
     */
    public interface GameListener {
        void showMessage(String m);
        void onScoreboardReceived(ArrayList<ProfileEntry> stats);
        void onRoundResultReceived(ArrayList<WordDetail> results,int secondsToNext,int myScore,int myPlace,int myLevel,int myWords,int popupAt);
        void onProfileInfoReceived(ArrayList<ProfileEntry> info,ArrayList<ProfileEntry> infoStats,int level,int percent,boolean changeNickAllowed);
        void onGameJoined(GameState state,int actionToDo,String userId, int gameLength, boolean isProActive, int proLength, boolean isUserPro, boolean showVideoAds);
        void onRoundStarted(GameState state,int secondsToStart, boolean showVideoAds);
        void onConfigReceived(int totalPlayerCount,int statsCalculateLength,boolean showAds,boolean isProActive,int statsShowLength, boolean isUpdateNeeded, int latestVersion,HashMap<String,Integer> prizes, String packageName, String updateTitle , String updateMessage, boolean showVersion, int inGameTime, int nextTime, String placement,int proVideoAdCount);
        void onDictionaryReceived(HashMap<String, String> meanings);
        void onEmailApprovalResult(boolean success,String message);
        void onNickChangeResult(boolean success,String message,String newNick);
        void onSignInResult(boolean success, String message, String userId, String nick,boolean isPro);
        void onStatDetailListReceived(ArrayList<StatsDetail> details);
        void onAllRoundResultsReceived(ArrayList<WordDetail> results);
    }

    /**
     * Performs no network I/O. Because apiClient is static, the new HttpHelper created here also
     * replaces the one used by any client built earlier.
     */
    public GameClient(GameApplication app, String token, String serverUrl, PlayerProfile user, GameListener listener){
        this.user = user;
        this.token = token;
        this.listener = listener;
        apiClient = new HttpHelper();
        this.serverUrl = serverUrl;
        this.app = app;
        // The handler is built once and receives the same app and listener objects that this
        // client stores.
        responder = new ServerMessageHandler(app,listener);
    }

    String token;
    GameListener listener;
    /**
     * Every successful reply in this class is passed to one of this handler's methods, on the
     * worker thread that received it.
     */
    ServerMessageHandler responder;

    /**
     * Supplies the Context for each post and the language sent as lang. fetchLanguages also casts
     * its application context to GameApplication to read a base URL.
     */
    GameApplication app;

    /**
     * Loads the server configuration from /get_stats and hands the reply to handleConfig. A failed
     * request and a reply that handleConfig rejects with JSONException both end in the same "can
     * not connect" message, so the listener cannot tell them apart.
     */
    public void fetchStats(final int version,final PlayerProfile userNew,final String packageName) {
        // Replaces the current user for every later request that reads the user field, such as
        // joinGame, signIn, fetchProfileInfo and approveEmail.
        user = userNew;
        // The thread below starts outside this try. If a put throws JSONException, the request is
        // still sent, carrying only the keys added before the failure.
        final JSONObject payload = new JSONObject();
        try {

            payload.put("email", user.getEmail());
            payload.put("userId", user.getUserId());
            payload.put("version", version);
            payload.put("uniqueId", user.getUniqueId());
            payload.put("lang", app.getLanguage());
            payload.put("appS", RateDialog.appS);
            payload.put("sL",AppUtils.getSystemLanguage());
            payload.put("pN",packageName);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // One new thread per call, never joined, so two calls in a row may finish in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {

                boolean successRequest = false;

                // Stays null unless a post returns; it is read only when successRequest is true.
                JSONObject jObj = null;
                // At most two attempts. A ConnectException stops at once; every other exception, timeouts
                // included, moves on to the second attempt. After two failures successRequest
                // stays false.
                for (int i = 0; i < 2; i++) {
                    try {
                        // The URL and the helper are read again on every attempt, from the current
                        // serverUrl and the static apiClient.
                        jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_stats", payload.toString());
                        successRequest = true;
                        break;
                    }catch (ConnectException conn){
                        conn.printStackTrace();
                        break;
                    }catch (ProtocolException ioex) {
                        ioex.printStackTrace();
                    }catch (SocketTimeoutException timeout){
                        // retry silently on timeout
                    } catch (IOException i2) {
                        i2.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if(successRequest) {
                    try {
                        // handleConfig runs on this worker thread, not on the thread that called
                        // fetchStats.
                        responder.handleConfig(jObj);
                    } catch (JSONException e1) {

                        listener.showMessage("can not connect");
                    }
                }else{
                    listener.showMessage("can not connect");
                }

            }
        }).start();
    }

    /**
     * Asks /join_game to place the user in a game and passes the reply to handleGameStart. Every
     * failure, whether of the request or of handling the reply, reports "close game".
     */
    public void joinGame(final int version) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("email", user.getEmail());
            payload.put("uniqueId", user.getUniqueId());
            payload.put("version", version);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            payload.put("lang", app.getLanguage());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // As in fetchStats, the thread starts outside the try, so a JSONException while filling
        // the payload still sends a partial one.
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject jObj = null;
                // Read only by the loop condition. It starts true, so the first attempt always
                // runs.
                boolean active = true;
                boolean successRequest = false;
                // Up to three attempts. A ProtocolException or a timeout retries. Any other IOException clears
                // active, which ends the loop at the next check without another attempt. A ConnectException or
                // any other Exception stops at once.
                for (int i = 0; i < 3 && active; i++) {
                    try {
                        jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/join_game", payload.toString());
                        successRequest = true;
                        break;
                    }catch (ConnectException conn){
                        conn.printStackTrace();
                        break;
                    }catch (ProtocolException ioex) {
                        ioex.printStackTrace();
                        active = true;
                    }catch (SocketTimeoutException timeout){
                        timeout.printStackTrace();
                        active = true;
                    }
                    catch (IOException i2) {
                        i2.printStackTrace();
                        i2.printStackTrace();
                        active = false;
                    }catch (Exception e2){
                        active = false;
                        e2.printStackTrace();
                        break;
                    }
                }
                // successRequest becomes true only when postJson returned without throwing, and
                // jObj then holds the reply.
                if(!successRequest) {
                    listener.showMessage("close game");
                }else {

                    try {
                        responder.handleGameStart(jObj);
                    } catch (JSONException e1) {
                        listener.showMessage("close game");
                    }

                }

            }
        }).start();
    }


    /**
     * Registers or logs in the user in the user field, choosing the endpoint from that profile's
     * name. A failed request reports nothing to the listener; only a reply that handleLoginResult
     * rejects leads to "close game".
     */
    public void signIn(final PlayerProfile userNew, final int version) {
        try {
            final JSONObject payload = new JSONObject();
            String endpoint = "sign_up";
            // A non-empty name selects google_login, while a null or empty name selects sign_up.
            // For example, a name of "" posts to serverUrl + "/sign_up". The same name value is
            // also sent as googleIdToken further down.
            if(user.getName() != null && !user.getName().equals("")){
                endpoint = "google_login";
            }
            // endpoint is assigned twice, so it is not effectively final and the anonymous
            // Runnable cannot capture it. This final copy can be captured.
            final String finalEndpoint = endpoint;

            payload.put("email", user.getEmail());

            payload.put("version", version);
            payload.put("uniqueId", user.getUniqueId());
            payload.put("appS",RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            // The crc value is AppUtils.encrypt of the email followed by a fixed suffix, with the
            // email as the second argument. Any exception thrown here or earlier is caught by the
            // outer catch blocks, and then no thread is started.
            payload.put("crc", AppUtils.encrypt(user.getEmail() + "CRC_SALT_PLACEHOLDER",user.getEmail()));
            payload.put("lang", app.getLanguage());

            payload.put("googleIdToken",user.getName());
            payload.put("googleUserId", user.getGoogleUserId());
            payload.put("googleEmail", user.getEmail());


            new Thread(new Runnable() {
                @Override
                public void run() {

                    JSONObject jObj = null;
                    boolean successRequest = false;
                    // Two attempts, with the same stop and retry rules as fetchStats.
                    for (int i = 0; i < 2; i++) {
                        try {
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/" + finalEndpoint, payload.toString());
                            successRequest = true;
                            break;
                        } catch (ConnectException conn) {
                            conn.printStackTrace();
                            break;
                        } catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            // retry silently on timeout
                        }catch (IOException i2) {

                            i2.printStackTrace();
                        }catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }
                    // When both attempts fail, nothing is reported to the listener.
                    if (successRequest) {
                        try {
                            responder.handleLoginResult(jObj);
                        } catch (JSONException e1) {
                            listener.showMessage("close game");
                        }
                    }
                }
            }).start();
        }catch (JSONException e){
            e.printStackTrace();
        }catch (Exception e1){
            e1.printStackTrace();
        }
    }

    /**
     * Requests the profile of the given userId from /get_profile_info and sends the unique id of
     * the user field with it. Only a reply rejected by handleUserInfo is reported, as "close
     * game"; a failed request is silent.
     */
    public void fetchProfileInfo(final String userId) {

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            payload.put("uniqueId", user.getUniqueId());
            // Here the thread is started inside the try, so a JSONException while building the
            // payload means no request is sent at all. The later methods follow the same pattern.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    // Two attempts, with the same stop and retry rules as fetchStats.
                    for(int i = 0; i < 2; i++ ) {
                        try {
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_profile_info", payload.toString());
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            // retry silently on timeout
                        }catch (IOException i2) {
                            i2.printStackTrace();
                        }catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleUserInfo(jObj);
                        } catch (JSONException e1) {
                            listener.showMessage("close game");
                        }
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }
    /**
     * Asks /change_nick to rename the account to nick. The ids come from userNew, and the user
     * field is left as it is. The reply goes to handleNickChange; a failed request is silent and a
     * rejected reply reports "close game".
     */
    public void changeNick(final String nick, final PlayerProfile userNew,final int version) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("version", version);
            payload.put("uniqueId", userNew.getUniqueId());
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            payload.put("newNick", nick);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    for(int i = 0; i < 2; i++ ) {
                        try {
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/change_nick", payload.toString());
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            // retry silently on timeout
                        }catch (IOException i2) {
                            i2.printStackTrace();
                        }catch (Exception e2){
                            e2.printStackTrace();
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleNickChange(jObj);
                        } catch (JSONException e1) {
                            listener.showMessage("close game");
                        }
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }

    }

    /**
     * Three attempts. A ConnectException, a plain IOException or any other Exception stops; a ProtocolException or a timeout
     * retries.
     */
    public void fetchRoundResult(final PlayerProfile userNew,int gameType,int version, String rid) {

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("version", version);
            payload.put("gameType", gameType);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            // Unlike fetchAllRoundResults, this payload names a single round through rId.
            payload.put("rId", rid);


            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    // Whole seconds taken by the successful attempt, truncated toward zero: a post
                    // lasting 2750 ms gives 2750 / 1000 = 2. Failed attempts are not counted,
                    // because start is taken anew inside each attempt.
                    int duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                         try {
                            long start = System.currentTimeMillis();
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_round_result", payload.toString());
                            duration = (int)((System.currentTimeMillis() - start) / 1000);
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2){
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            // The reply, userNew and the measured duration go to handleRoundEnd.
                            // Of the two failure paths, only a failed request reports "close game
                            // results".
                            responder.handleRoundEnd(jObj,userNew,duration);
                        } catch (JSONException e1) {
                            // response ignored when it can not be parsed
                        }
                    }else{
                        listener.showMessage("close game results");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }

    }

    /**
     * Fetches word meanings from /get_dictionary with the retry rules of fetchRoundResult. The
     * reply, userNew and the request time in whole seconds go to handleDictionary. A reply that
     * handleDictionary rejects is only printed, while a failed request reports "error dictionary".
     */
    public void fetchDictionary(final PlayerProfile userNew,int version) {

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("version", version);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    int duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            long start = System.currentTimeMillis();
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_dictionary", payload.toString());
                            duration = (int)((System.currentTimeMillis() - start) / 1000);
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleDictionary(jObj, userNew,duration);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }else{
                        listener.showMessage("error dictionary");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }

    }

    /**
     * Same retry rules as fetchRoundResult: three attempts, where only ProtocolException and timeouts retry.
     */
    public void fetchAllRoundResults(final PlayerProfile userNew, int gameType,int version) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("version", version);
            payload.put("gameType", gameType);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    int duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            long start = System.currentTimeMillis();
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_round_result_all", payload.toString());
                            duration = (int)((System.currentTimeMillis() - start) / 1000);
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            // Receives the reply, userNew and the successful attempt's time in
                            // whole seconds. A rejected reply is only printed, while a failed
                            // request reports "close game results".
                            responder.handleFinalResults(jObj, userNew,duration);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }else{
                        listener.showMessage("close game results");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Three attempts. Only ProtocolException and timeouts retry, and a response that cannot be handled stays
     * silent.
     */
    public void fetchStatsList(final PlayerProfile userNew, int version) {

        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("version", version);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;

                    long duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            long start = System.currentTimeMillis();
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_stats_list", payload.toString());
                            // Here duration is a long, still counted in whole seconds truncated
                            // toward zero.
                            duration = (System.currentTimeMillis() - start) / 1000;
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleStats(jObj);
                        } catch (JSONException e1) {
                            // response ignored when it can not be parsed
                        }
                    }else{
                        // A failed request reports the same "close game results" text that
                        // fetchRoundResult and fetchAllRoundResults use.
                        listener.showMessage("close game results");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Requests the details of one statistic from /get_stat_detail_list and passes the reply to
     * handleMineStats. A rejected reply reports "close game", and a failed request reports "close
     * game myresults".
     */
    public void fetchStatDetailList(int statId, PlayerProfile userNew, int version) {

        // userNew is read only here on the caller's thread, so it needs no final modifier; the
        // Runnable never refers to it.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userNew.getUserId());
            payload.put("statId", statId);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    // Here a plain IOException also retries, unlike fetchRoundResult. Only a ConnectException
                    // or another Exception stops early.
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/get_stat_detail_list", payload.toString());
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleMineStats(jObj);
                        } catch (JSONException e1) {
                            listener.showMessage("close game");
                        }
                    }else{
                        listener.showMessage("close game myresults");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }
    /**
     * Builds the payload on the caller's thread and sends it on a worker thread. bestWordPoints is sent
     * as mP and roundsPlayed as gC.
     */
    public void sendMyResults(String userId,String roundId, int totalPoint, String[] words,
                              int bestWordPoints, String mostPointScoredWord, int gameType, int version,
                              int crcPoint, String[] wordsNA, String foundWordsText,String roundKey, int timeSpent, int roundsPlayed) {

        // A null words or wordsNA array throws a NullPointerException out of this method before
        // any thread starts, because only JSONException is caught around these steps.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("userId", userId);
            payload.put("roundId", roundId);
            payload.put("totalPoint", totalPoint);
            payload.put("version", version);
            payload.put("gameType", gameType);
            payload.put("mP", bestWordPoints);
            payload.put("mPw", mostPointScoredWord);
            payload.put("crcPoint", crcPoint);
            payload.put("appS",RateDialog.appS);
            payload.put("sT",timeSpent);
            payload.put("gC",roundsPlayed);
            payload.put("sL", AppUtils.getSystemLanguage());
            payload.put("lang", app.getLanguage());

            // The words are copied into a new list before sorting, so the caller's array keeps its
            // own order. The order sent is the one StringLengthComparator defines, and because
            // Collections.sort is stable, elements that compare equal keep their input order.
            ArrayList<String> mainList = new ArrayList<String>();
            Collections.addAll(mainList,words);
            Collections.sort(mainList,new StringLengthComparator());

            JSONArray wordsVals = new JSONArray();
            for (int i = 0; i < mainList.size(); i++) {
                wordsVals.put(mainList.get(i));
            }

            // wordsNA is sent in the order given, without sorting.
            JSONArray wordsNAVals = new JSONArray();
            for (int i = 0; i < wordsNA.length; i++) {
                wordsNAVals.put(wordsNA[i]);
            }

            // wrap the text without its last character in brackets
            StringBuilder sb1 = new StringBuilder();
            sb1.append("[");
            // Drops the last character and wraps the rest, so "a,b," becomes "[a,b]". An empty
            // text gives "[]", and a null foundWordsText throws a NullPointerException to the caller.
            if(foundWordsText.length() > 0){
                sb1.append(foundWordsText.subSequence(0,foundWordsText.length() -1));
            }
            sb1.append("]");

            payload.put("words",wordsVals);
            payload.put("wNA",wordsNAVals);

            try {
                // "" + roundKey turns a null key into the text "null" instead of throwing. If encrypt
                // fails, wT is left out of the payload and the results are still sent.
                payload.put("wT", AppUtils.encrypt("" + roundKey,sb1.toString() ));
            }catch (Exception e1){
                e1.printStackTrace();
            }

            // The reply goes to handleGameSync. A rejected reply reports "close game", and a
            // failed request reports "close game myresults".
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    // Two attempts. Timeouts, ProtocolException and other IOExceptions retry, while a ConnectException or any
                    // other Exception stops.
                    for(int i = 0; i < 2; i++ ) {
                        try {
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/send_my_results", payload.toString());
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleGameSync(jObj);

                        } catch (JSONException e1) {
                            listener.showMessage("close game");
                        }
                    }else{
                        listener.showMessage("close game myresults");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }

    /**
     * Fetches the list of available languages and hands it to handleLanguages, together with the
     * caller's callback and the request time in whole seconds. Retries follow the rules of
     * fetchRoundResult. A failed request reports "close game results", while a rejected reply is
     * only printed.
     */
    public void fetchLanguages(final LanguageCallback callback,int version) {

        final JSONObject payload = new JSONObject();
        try {
            payload.put("version", version);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    int duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            long start = System.currentTimeMillis();
                            // The URL comes from the application's base URL, not serverUrl, so
                            // setServerUrl does not affect this request. The cast requires the
                            // application context to be a GameApplication; a ClassCastException
                            // falls into the Exception branch, ends the loop and leads to the
                            // failure message.
                            jObj = apiClient.postJson(app.getApplicationContext(), ((GameApplication)app.getApplicationContext()).getBaseUrl() + "/getLanguages", payload.toString());
                            duration = (int)((System.currentTimeMillis() - start) / 1000);
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        try {
                            responder.handleLanguages(jObj, callback,duration);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }else{
                        listener.showMessage("close game results");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }

    }

    /**
     * The user field must be set, because the payload reads its unique id before the thread starts.
     */
    public void approveEmail(int version,String userId) {
        final JSONObject payload = new JSONObject();
        try {
            payload.put("version", version);
            payload.put("appS", RateDialog.appS);
            payload.put("sL", AppUtils.getSystemLanguage());
            payload.put("userId", userId);
            payload.put("uniqueId", user.getUniqueId());

            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject jObj = null;
                    boolean successRequest = false;
                    int duration = 0;
                    for(int i = 0; i < 3; i++ ) {
                        try {
                            long start = System.currentTimeMillis();
                            // Three attempts against the /aE path, with the retry rules of
                            // fetchRoundResult.
                            jObj = apiClient.postJson(app.getApplicationContext(), serverUrl + "/aE", payload.toString());
                            duration = (int)((System.currentTimeMillis() - start) / 1000);
                            successRequest = true;
                            break;
                        }catch (ConnectException conn){
                            conn.printStackTrace();
                            break;
                        }catch (ProtocolException ioex) {
                            ioex.printStackTrace();
                            ioex.printStackTrace();
                        }catch (SocketTimeoutException timeout){
                            timeout.printStackTrace();
                        }catch (IOException i2) {
                            i2.printStackTrace();
                            break;
                        }catch (Exception e2) {
                            e2.printStackTrace();
                            break;
                        }
                    }
                    if(successRequest) {
                        // No try is needed here, because handleResult declares no checked
                        // JSONException. The reply and the time in whole seconds go straight to
                        // it.
                        responder.handleResult(jObj,duration);

                    }else{
                        // A failed request reports "close game results", the same text used by the
                        // round-result methods.
                        listener.showMessage("close game results");
                    }

                }
            }).start();
        }catch (JSONException e1){
            e1.printStackTrace();
        }
    }

}
