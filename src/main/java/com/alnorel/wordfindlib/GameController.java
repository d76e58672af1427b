/*
 * Keeps one player's session and runs the multiplayer round loop as a phase machine: PHASE_ROUND
 * counts down the playing time, PHASE_RESULTS steps through the calculating dialog, the result
 * screens and the next round's countdown, and PHASE_WAIT waits out a round already under way
 * before sending join_game again. Requests go through GameClient, whose answers come back to the
 * GameClient.GameListener methods and are passed on to the current screen's GameCallback. The
 * board's render thread reports words and turns through the wordswipe listener. A daemon Timer
 * ticks once a second, roundLock guards round state across threads, and view work is posted to the
 * main looper.
 */
package com.alnorel.wordfindlib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.alnorel.wordswipe.MySurfaceView;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The app's session: the user, the GameClient, the server's answers handed to the current
 * screen's callback, and the round cycle; the board's listener while a game screen is set.
 */
public class GameController implements GameClient.GameListener, com.alnorel.wordswipe.GameListener {

    /** What a screen hears from the session, mostly off the main thread. */
    public interface GameCallback {
        void onPlayerCount(int count);
        void showDialogLayout(int seconds);
        void onTimeLeft(int seconds);
        void showResults(int totalUsers);
        void onLoginResult(boolean success, String message);
        void onEmailApprovalResult(boolean success, String message);
        void onConnectionError(String message);
        void showToast(String text);
        void clearWords();
        void onGameStarted();
        void openMyResults();
        void updatePoints(int points, int added);
        void onNewVersion(String message, String packageName);
        void onNickChanged(boolean success, String message, String nick);
        void showWordList(ArrayList<WordCount> counts);
        void onProfileLoaded(ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats, int level, int percent);
        void onStatsReceived(ArrayList<ProfileEntry> stats);
        void onStatDetailsReceived(ArrayList<StatsDetail> details);
    }

    /**
     * Only tick reads phase to choose a step; in PHASE_NONE a task that still fires does nothing.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_ROUND = 1;
    private static final int PHASE_RESULTS = 2;
    private static final int PHASE_WAIT = 3;

    PlayerProfile user;
    private GameApplication app;
    private GameClient client;
    /**
     * Every use first copies it into a local, because a screen can replace or clear it between the
     * null check and the call.
     */
    private volatile GameCallback callback;
    /**
     * Anything that touches views or finishes activities is posted here, because ticks run on the
     * timer thread and answers can arrive off the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * A daemon thread, so it never keeps the process alive; startCountdown keeps at most one
     * TimerTask scheduled on it.
     */
    public Timer timer = new Timer("GameController", true);

    // Set by the screens.
    public boolean mainMenuOpened;
    public boolean lobbyVisible;
    public boolean gameVisible;
    public boolean inForeground;
    public volatile boolean multiplayerActive;
    public boolean userPaused;

    public boolean newVersionAvailable;
    public boolean emailApproved;
    /** A countdown (round, results or wait) is ticking. */
    public volatile boolean running;

    /**
     * Only notifyAll is called on it here, always inside short synchronized blocks.
     */
    public final Object resultLock = new Object();
    /**
     * setActivity puts an empty dictionary in place under this lock before it asks for the
     * meanings.
     */
    public final Object dictionaryLock = new Object();
    /** Word meanings of the finished round; filled by get_dictionary only while not null. */
    public HashMap<String, String> dictionary;
    /** The round being played, and during the results the finished one. */
    public GameState state;

    // get_stats config
    private int playerCount;
    /**
     * Copied into calculateLeft at every endRound; a value of 0 skips the calculating messages and
     * goes straight to waiting for the next round.
     */
    private int calculateLength;
    private boolean showAds;

    private SoundPlayer soundPlayer;
    private AdView banner;
    private ProgressDialog loadingDialog;
    /**
     * addListener skips duplicates, so each fragment gets one showProfile and one dismissProgress
     * per answer.
     */
    private ArrayList<ProfileFragment> listeners = new ArrayList<ProfileFragment>();
    private ArrayList<ProfileEntry> scoreboard;
    private ArrayList<StatsDetail> statsList;

    // Screens of the round.
    private WordGameMultiplayerActivity activity;
    private boolean stopped;
    private GameDialog dialog;
    private volatile WordGameResult resultScreen;
    private MyResults myResults;

    private final Object roundLock = new Object();
    private TimerTask countdown;
    private int phase = PHASE_NONE;
    private GameState round;
    private GameState nextState;
    /**
     * The words the server lists for the round; onResult accepts only these.
     */
    private HashSet<String> roundWords = new HashSet<String>();
    /**
     * Kept in the order found; placements holds each word's cell path at the same index.
     */
    private ArrayList<String> foundWords = new ArrayList<String>();
    /**
     * Rejected words, each stored once, sent with the results.
     */
    private ArrayList<String> notAccepted = new ArrayList<String>();
    private ArrayList<int[]> placements = new ArrayList<int[]>();
    /**
     * One entry per word length that has a non-zero count; onResult raises the found count of the
     * matching length.
     */
    private ArrayList<WordCount> wordCounts = new ArrayList<WordCount>();
    /**
     * Starts at the round's total from the server rather than at zero, and grows with each
     * accepted word.
     */
    private int points;
    private String bestWord = "";
    private int bestWordPoints;
    private int roundSeconds;
    private int secondsLeft;
    private int roundsPlayed;
    // The board as shown: quarter turns move the letters, boardOrder keeps each cell's index in
    // the round's letters.
    private String[] boardLetters;
    private int[] boardPoints;
    private int[] boardLevels;
    private int[] boardOrder;
    // Results phase: seconds of "results are calculating", seconds to the next round, seconds to
    // the words screen (-1: none).
    private int calculateLeft;
    private int nextLeft;
    private int popupLeft = -1;
    private boolean resultsOpened;
    private int waitLeft;

    public GameController(PlayerProfile user, GameApplication app) {
        this.user = user;
        this.app = app;
        // The controller is the client's listener, so every server answer below comes through this
        // object.
        client = new GameClient(app, "", app.getServerUrl(), user, this);
    }

    public void init(Context context) {
        // Built on the application context, so the player does not keep a reference to the screen
        // that called init.
        soundPlayer = new SoundPlayer(context.getApplicationContext());
    }

    public GameClient getClient() {
        return client;
    }

    public GameCallback getCallback() {
        return callback;
    }

    public void setCallback(GameCallback callback) {
        this.callback = callback;
    }

    // Requests

    /** Connects the lobby: get_stats for this user, answered by onPlayerCount. */
    public void connect(PlayerProfile profile) {
        user = profile;
        client.fetchStats(Constants.VERSION_CODE, profile, app.getPackageName());
    }

    public void connect() {
        // Sends join_game; onGameJoined drops the answer unless multiplayerActive is already set.
        client.joinGame(Constants.VERSION_CODE);
    }

    public void loadLanguages(LanguageCallback languageCallback) {
        client.fetchLanguages(languageCallback, Constants.VERSION_CODE);
    }

    public void setServerUrl(String url) {
        client.setServerUrl(url);
    }

    public String getServerUrl() {
        return client.serverUrl;
    }

    public void submitLogin() {
        client.signIn(user, Constants.VERSION_CODE);
    }

    public void loadProfile() {
        client.fetchProfileInfo(user.getUserId());
    }

    public void changeNick(String nick) {
        client.changeNick(nick, user, Constants.VERSION_CODE);
    }

    public void approveEmail(String userId) {
        client.approveEmail(Constants.VERSION_CODE, userId);
    }

    public void requestScoreboard() {
        client.fetchStatsList(user, Constants.VERSION_CODE);
    }

    public void requestStatDetail(int statId) {
        client.fetchStatDetailList(statId, user, Constants.VERSION_CODE);
    }

    public ArrayList<ProfileEntry> getScoreboard() {
        return scoreboard;
    }

    public ArrayList<StatsDetail> getStatsList() {
        return statsList;
    }

    /** Drops the lists the stats screens showed. The screens keep their own references. */
    public void release() {
        scoreboard = null;
        statsList = null;
    }

    public void addListener(ProfileFragment fragment) {
        if (!listeners.contains(fragment))
            listeners.add(fragment);
    }

    public void removeListener(ProfileFragment fragment) {
        listeners.remove(fragment);
    }

    /**
     * The profile screens added by addListener show it; a reload after a nick change reaches
     * them this way.
     */
    public void setProfileInfo(ProfileData profileInfo) {
        for (ProfileFragment fragment : listeners)
            fragment.showProfile(profileInfo);
    }

    public ProgressDialog getLoadingDialog() {
        // Created on first use on the application object and kept, so every caller shares one
        // dialog.
        if (loadingDialog == null)
            loadingDialog = new ProgressDialog(app);
        return loadingDialog;
    }

    public boolean isAdsEnabled() {
        // Ads need the server's config to allow them and the user not to be marked active;
        // onGameJoined and onSignInResult set that mark.
        return showAds && !user.isActive();
    }

    public AdView getBanner() {
        return banner;
    }

    public void setBanner(AdView banner) {
        this.banner = banner;
    }

    public void onBannerLoaded() {
    }

    public SoundPlayer getSoundPlayer() {
        // Falls back to the application object when init has not been called.
        if (soundPlayer == null)
            soundPlayer = new SoundPlayer(app);
        return soundPlayer;
    }

    /** The controller while the finished round's meanings are loaded, else null. */
    public GameController getTranslator() {
        // Read once into a local, because get_dictionary can replace the field; the empty map that
        // setActivity puts in place still counts as not loaded.
        HashMap<String, String> meanings = dictionary;
        if (meanings == null || meanings.isEmpty())
            return null;
        return this;
    }

    public String translate(String word) {
        return getDefinition(word);
    }

    public String getDefinition(String word) {
        // Null before any words screen has opened; a word missing from the map also gives null.
        HashMap<String, String> meanings = dictionary;
        if (meanings == null)
            return null;
        return meanings.get(word);
    }

    public GameState getGameState() {
        return state;
    }

    public GameState getRound() {
        return round;
    }

    /** The cells of each word found in the last round, as indices into its letters. */
    public int[][] getWordPlacements() {
        synchronized (roundLock) {
            // Copied under the lock, so the caller gets a list that a concurrent onResult cannot
            // grow.
            return placements.toArray(new int[0][]);
        }
    }

    // Screens of the round

    /**
     * The game screen (whose board then reports here) or the words screen (which loads the
     * meanings).
     */
    public void setActivity(Activity screen) {
        // activity and stopped are set under roundLock because the timer and render threads read
        // them; the board listener is set only after the controller knows the screen.
        if (screen instanceof WordGameMultiplayerActivity) {
            synchronized (roundLock) {
                activity = (WordGameMultiplayerActivity) screen;
                stopped = false;
            }
            gameVisible = true;
            lobbyVisible = false;
            activity.surfaceView.listener = this;
        } else if (screen instanceof MyResults) {
            final MyResults words = (MyResults) screen;
            final int shownPoints;
            final String caption;
            synchronized (roundLock) {
                myResults = words;
                shownPoints = points;
                // Found words over the round's word count, so 7 found of 25 gives "7/25"; empty
                // until a round has ended.
                caption = round == null ? "" : foundWords.size() + "/" + round.getWords().length;
            }
            synchronized (dictionaryLock) {
                // Replacing the old meanings at once makes getTranslator return null until
                // get_dictionary answers.
                dictionary = new HashMap<String, String>();
            }
            client.fetchDictionary(user, Constants.VERSION_CODE);
            // Posted: the screen calls this before it has found its views.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    words.showPoints(shownPoints, 0);
                    words.showCaption(caption);
                }
            });
        }
    }

    /**
     * endRound and startNextRound read this flag to tell a game screen that was left from one
     * still showing.
     */
    public void setStopped(boolean stopped) {
        synchronized (roundLock) {
            this.stopped = stopped;
        }
    }

    public void registerDialog(GameDialog gameDialog) {
        synchronized (roundLock) {
            dialog = gameDialog;
        }
    }

    public void setResultScreen(WordGameResult screen) {
        resultScreen = screen;
    }

    /**
     * Expects setResultScreen to have been called first, because onRoundResultReceived drops its
     * answer while resultScreen is null.
     */
    public void onResultScreenCreated() {
        GameDialog calculating;
        GameState finished;
        synchronized (roundLock) {
            calculating = dialog;
            dialog = null;
            finished = round;
        }
        // The dialog is taken out of the field under the lock and finished outside it, so a tick
        // cannot message it after it has closed.
        if (calculating != null)
            calculating.finish();
        // get_round_result is only requested once some round has ended.
        if (finished != null)
            client.fetchRoundResult(user, finished.getSecretGame(), Constants.VERSION_CODE, finished.getRoundId());
    }

    public void pause() {
        synchronized (roundLock) {
            stopCountdown();
        }
    }

    public void resume() {
        synchronized (roundLock) {
            // Only the results phase restarts here; a round frozen by pause keeps its secondsLeft
            // and stays stopped until a new phase starts a countdown.
            if (!running && phase == PHASE_RESULTS)
                startCountdown();
        }
    }

    /**
     * The screens are collected and cleared under the lock but finished later on the main thread,
     * because closeGame can call this from a server answer.
     */
    public void leaveGame() {
        final Activity[] screens;
        synchronized (roundLock) {
            stopCountdown();
            phase = PHASE_NONE;
            multiplayerActive = false;
            nextState = null;
            // A null slot is a screen that never opened; the loop below skips it.
            screens = new Activity[] { dialog, myResults, resultScreen, activity };
            dialog = null;
            myResults = null;
            resultScreen = null;
            activity = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Activity screen : screens) {
                    if (screen != null)
                        screen.finish();
                }
            }
        });
    }

    /** Starts the board's quarter turn; onTurnFinished moves the letters when it is done. */
    public void mixLetters() {
        MySurfaceView view;
        synchronized (roundLock) {
            if (phase != PHASE_ROUND || activity == null)
                return;
            view = activity.surfaceView;
        }
        // A turn only starts while the board is idle, as touches do.
        if (view == null || view.renderState != 0)
            return;
        // These three writes hand the turn to the board's render thread; onTurnFinished sets
        // animationKind back to 0.
        view.animationKind = 1;
        view.renderState = 1;
        view.thread.needsDraw = true;
    }

    // The round cycle

    private void startCountdown() {
        // Any earlier task is cancelled first, so a phase is never stepped twice in one second.
        stopCountdown();
        countdown = new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        };
        running = true;
        // With a delay of 0 the first tick runs at once, so the starting value is shown before the
        // first decrement.
        timer.scheduleAtFixedRate(countdown, 0, 1000);
    }

    private void stopCountdown() {
        // cancel does not stop a run already under way; tick re-checks phase under the lock.
        // Clearing running lets resume see the countdown as stopped.
        if (countdown != null)
            countdown.cancel();
        countdown = null;
        running = false;
    }

    private void tick() {
        // Each step runs with roundLock held, so it sees a phase change made on another thread as
        // a whole.
        synchronized (roundLock) {
            if (phase == PHASE_ROUND)
                roundTick();
            else if (phase == PHASE_RESULTS)
                resultsTick();
            else if (phase == PHASE_WAIT)
                waitTick();
        }
    }

    private void startRound(GameState next) {
        synchronized (roundLock) {
            state = next;
            nextState = null;
            phase = PHASE_ROUND;
            // Built fresh from the round's words, so that onResult's contains check is a set
            // lookup.
            roundWords = new HashSet<String>(Arrays.asList(next.getWords()));
            foundWords = new ArrayList<String>();
            notAccepted = new ArrayList<String>();
            placements = new ArrayList<int[]>();
            points = next.getTotalPoint();
            bestWord = "";
            bestWordPoints = 0;
            roundSeconds = next.getTime();
            secondsLeft = roundSeconds;

            // Cloned so that quarter turns reorder the copies while the GameState keeps the
            // server's order, which boardOrder indexes into.
            boardLetters = next.getLetters().clone();
            boardPoints = next.getLetterPoints().clone();
            boardLevels = levelsOf(next.getMultiplePoints());
            // Identity at the start: cell i shows letter i until the first turn.
            boardOrder = new int[16];
            for (int i = 0; i < 16; i++)
                boardOrder[i] = i;

            wordCounts = new ArrayList<WordCount>();
            int[] counts = next.getWordCount();
            // counts is indexed by word length, so counts[4] = 3 becomes a WordCount for length 4
            // with 3 words; zero entries are left out.
            for (int length = 0; length < counts.length; length++) {
                if (counts[length] > 0)
                    wordCounts.add(new WordCount(length, counts[length]));
            }

            if (activity != null && activity.surfaceView != null)
                activity.surfaceView.setLetters(boardLetters, boardPoints, boardLevels);
            GameCallback cb = callback;
            if (cb != null) {
                cb.clearWords();
                cb.showWordList(wordCounts);
                cb.updatePoints(points, 0);
                cb.onGameStarted();
            }
            // Still under roundLock; startCountdown cancels any task the previous phase left
            // behind.
            startCountdown();
        }
    }

    /**
     * The letters' multipliers: one digit per cell in multiplePoints, separators skipped; cells
     * without one count once.
     */
    static int[] levelsOf(String multiplePoints) {
        int[] levels = new int[16];
        Arrays.fill(levels, 1);
        int cell = 0;
        // For example "2,1,3" gives 2, 1 and 3 for cells 0 to 2 and 1 for the other 13; null
        // leaves all 16 at 1, and digits after the sixteenth are ignored.
        for (int i = 0; multiplePoints != null && i < multiplePoints.length() && cell < 16; i++) {
            char c = multiplePoints.charAt(i);
            if (Character.isDigit(c))
                levels[cell++] = c - '0';
        }
        return levels;
    }

    /**
     * With roundSeconds 60, the first tick shows 60 and the tick one minute later shows 0 and ends
     * the round, so 0 is shown before endRound runs.
     */
    private void roundTick() {
        GameCallback cb = callback;
        if (cb != null)
            cb.onTimeLeft(secondsLeft);
        if (secondsLeft <= 0) {
            endRound();
            return;
        }
        secondsLeft--;
    }

    /**
     * Time is up: the results go out and, while the game screen is there, the results phase
     * starts with the "results are calculating" dialog.
     */
    private void endRound() {
        stopCountdown();
        // round keeps the finished state for the results screens and later requests; state changes
        // only when the next round starts.
        round = state;
        roundsPlayed++;

        // Each word is followed by a comma, so CAT and DOG give "CAT,DOG,"; with no words found
        // the text is empty.
        StringBuilder text = new StringBuilder();
        for (String word : foundWords)
            text.append(word).append(',');
        // roundSeconds - secondsLeft is the time played, so 0 seconds left of 60 sends 60.
        client.sendMyResults(user.getUserId(), round.getRoundId(), points, foundWords.toArray(new String[0]),
                bestWordPoints, bestWord, round.getSecretGame(), Constants.VERSION_CODE, points,
                notAccepted.toArray(new String[0]), text.toString(), round.getRoundKey(),
                roundSeconds - secondsLeft, roundsPlayed);

        if (stopped || activity == null) {
            // The game screen was left during the round.
            phase = PHASE_NONE;
            multiplayerActive = false;
            return;
        }
        phase = PHASE_RESULTS;
        // Resets the results counters; nextLeft stays 0 until send_my_results or get_round_result
        // sets it.
        calculateLeft = calculateLength;
        nextLeft = 0;
        popupLeft = -1;
        resultsOpened = false;
        activity.showGameDialog("");
        startCountdown();
    }

    private void resultsTick() {
        // With calculateLength 5 the dialog shows 5 down to 1 over five ticks; the sixth tick
        // opens the results, and only if send_my_results has already brought the next round.
        if (calculateLeft > 0) {
            if (dialog != null)
                dialog.showMessage(app.getString(R.string.ResultsAreCalculating) + " " + calculateLeft + " "
                        + app.getString(R.string.SecondsLeft));
            calculateLeft--;
        } else if (!resultsOpened && nextState != null) {
            resultsOpened = true;
            openResults();
        }
        // The next round's countdown runs once send_my_results has answered.
        if (nextState == null)
            return;
        if (resultScreen != null)
            resultScreen.showNextGameCountdown(nextLeft);
        if (myResults != null)
            myResults.showCountdown(nextLeft);
        // popupLeft comes from get_round_result: a value of 3 opens the words screen on the fourth
        // tick, and it then drops to -1 so the screen opens only once.
        if (popupLeft == 0)
            openMyResults();
        if (popupLeft >= 0)
            popupLeft--;
        // Checked after the displays are updated, so 0 is shown before the next round starts.
        if (nextLeft <= 0) {
            startNextRound();
            return;
        }
        nextLeft--;
    }

    private void openResults() {
        GameCallback cb = callback;
        if (cb != null)
            cb.showResults(playerCount);
        // The game screen's showResults waits on resultLock on the main thread before it opens
        // the results screen: wake it until that screen has come up.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // At most 100 wake-ups 100 ms apart, about ten seconds; it stops early once
                // setResultScreen has run or the game has been left.
                for (int i = 0; i < 100 && resultScreen == null && multiplayerActive; i++) {
                    synchronized (resultLock) {
                        resultLock.notifyAll();
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }).start();
    }

    private void openMyResults() {
        final WordGameResult screen = resultScreen;
        if (stopped && screen != null) {
            // The stopped game screen no longer takes callbacks: open it from the results screen.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    screen.startActivity(new Intent(screen, MyResults.class));
                }
            });
        } else {
            GameCallback cb = callback;
            if (cb != null)
                cb.openMyResults();
        }
    }

    /**
     * The countdown is over: the result screens close and the stored next round starts in the
     * game screen. A stopped game screen cannot take it, so a new one opens and joins the round.
     */
    private void startNextRound() {
        stopCountdown();
        phase = PHASE_NONE;
        final GameState next = nextState;
        nextState = null;
        final GameDialog calculating = dialog;
        final WordGameResult results = resultScreen;
        final MyResults words = myResults;
        dialog = null;
        resultScreen = null;
        myResults = null;
        // A new game screen is needed when the current one is stopped or gone; top, the words
        // screen ahead of the results screen, then starts it.
        final boolean newScreen = stopped || activity == null;
        final WordGameMultiplayerActivity stoppedScreen = newScreen ? activity : null;
        final Activity top = words != null ? words : results;
        // With no result screen left to start one from, the session leaves multiplayer.
        if (newScreen && top == null)
            multiplayerActive = false;
        final boolean open = newScreen && top != null && multiplayerActive;
        // On the main thread the new screen is started before the old ones are finished, so it is
        // on top when they close.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (open) {
                    top.startActivity(new Intent(top, WordGameMultiplayerActivity.class));
                    // Left in the back stack, the stopped screen would come back on leaving.
                    if (stoppedScreen != null)
                        stoppedScreen.finish();
                }
                if (calculating != null)
                    calculating.finish();
                if (words != null)
                    words.finish();
                if (results != null)
                    results.finish();
            }
        });
        // The stored next state is only used when the current game screen stays; otherwise it is
        // dropped along with nextState.
        if (!newScreen)
            startRound(next);
    }

    private void waitTick() {
        // With waitLeft 10 the overlay counts 10 down to 0, and join_game goes out on the tick
        // that shows 0.
        if (activity != null)
            activity.showOverlay(app.getString(R.string.nextGame) + " " + waitLeft + " "
                    + app.getString(R.string.SecondsLaterStarting));
        if (waitLeft <= 0) {
            stopCountdown();
            phase = PHASE_NONE;
            // onGameJoined then either starts the round or waits again.
            connect();
            return;
        }
        waitLeft--;
    }

    private void closeGame() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, app.getString(R.string.connectionCouldntEstablished), Toast.LENGTH_LONG).show();
            }
        });
        // The toast is posted before leaveGame, so it appears even though every game screen
        // closes.
        leaveGame();
    }

    // GameClient.GameListener: the server's answers.

    @Override
    public void showMessage(String m) {
        // Matched against exact strings; any other text is ignored.
        if ("can not connect".equals(m)) {
            GameCallback cb = callback;
            if (cb != null)
                cb.onConnectionError(app.getString(R.string.connectionCouldntEstablished));
        } else if ("close game".equals(m) || "close game myresults".equals(m)) {
            // Only a running game is closed, so errors that arrive after leaving change nothing.
            if (multiplayerActive)
                closeGame();
        } else if ("close game results".equals(m)) {
            GameCallback cb = callback;
            // Only closes when a results screen is up; otherwise it is reported as a lobby error,
            // and only while the lobby is showing.
            if (resultScreen != null)
                closeGame();
            else if (lobbyVisible && cb != null)
                // The lobby's language list could not be loaded.
                cb.onConnectionError(app.getString(R.string.connectionCouldntEstablished));
        }
        // "error dictionary": the meanings stay empty.
    }

    /** get_stats_list */
    @Override
    public void onScoreboardReceived(ArrayList<ProfileEntry> stats) {
        // Kept until release, so a stats screen created later can read it through getScoreboard.
        scoreboard = stats;
        GameCallback cb = callback;
        if (cb != null)
            cb.onStatsReceived(stats);
    }

    /** get_round_result */
    @Override
    public void onRoundResultReceived(ArrayList<WordDetail> results, int secondsToNext, int myScore, int myPlace,
                                    int myLevel, int myWords, int popupAt) {
        WordGameResult screen = resultScreen;
        // An answer that comes before setResultScreen or after leaving is dropped, and no
        // follow-up request is made.
        if (screen == null)
            return;
        String word;
        GameState finished;
        synchronized (roundLock) {
            // The timings only apply in the results phase; once the next round has started they
            // would be stale.
            if (phase == PHASE_RESULTS) {
                nextLeft = secondsToNext;
                popupLeft = popupAt;
            }
            word = bestWord;
            finished = round;
        }
        screen.addHighScores(results);
        screen.updateScores(myLevel, myScore, myPlace, word);
        screen.updateTotalUsers(playerCount);
        screen.showNextGameCountdown(secondsToNext);
        // Chains get_round_result_all, whose ranking onAllRoundResultsReceived adds to the same
        // screen.
        client.fetchAllRoundResults(user, finished.getSecretGame(), Constants.VERSION_CODE);
    }

    /** get_profile_info */
    @Override
    public void onProfileInfoReceived(ArrayList<ProfileEntry> info, ArrayList<ProfileEntry> infoStats, int level, int percent,
                             boolean changeNickAllowed) {
        // onEmailApprovalResult writes the same flag, so whichever answer comes last wins.
        emailApproved = changeNickAllowed;
        GameCallback cb = callback;
        if (cb != null)
            cb.onProfileLoaded(info, infoStats, level, percent);
    }

    /** join_game */
    @Override
    public void onGameJoined(GameState joined, int actionToDo, String userId, int gameLength, boolean isProActive,
                             int proLength, boolean isUserPro, boolean showVideoAds) {
        // Set even when the answer is ignored below, so the ad state follows the server.
        user.setActive(isUserPro);
        synchronized (roundLock) {
            // join_game answers that arrive after the game was left are dropped.
            if (!multiplayerActive)
                return;
            stopCountdown();
            // Only 0 starts the round at once; any other value takes the waiting branch below.
            if (actionToDo == 0) {
                startRound(joined);
                return;
            }
            // The round is in its results phase: count down to the next one, then join again.
            state = joined;
            phase = PHASE_WAIT;
            // Here the state's time is the wait before the next round, not the playing time.
            waitLeft = joined.getTime();
            GameCallback cb = callback;
            if (cb != null) {
                cb.onGameStarted();
                cb.showDialogLayout(waitLeft);
            }
            startCountdown();
        }
    }

    /** send_my_results: the next round and the seconds until it starts */
    @Override
    public void onRoundStarted(GameState next, int secondsToStart, boolean showVideoAds) {
        synchronized (roundLock) {
            // Ignored outside the results phase, so an answer that comes after leaving or after
            // the round has moved on cannot plant a stale next round.
            if (!multiplayerActive || phase != PHASE_RESULTS)
                return;
            nextState = next;
            // Both are written under roundLock so resultsTick sees them together; get_round_result
            // may overwrite nextLeft later.
            nextLeft = secondsToStart;
        }
    }

    /** get_stats: the config */
    @Override
    public void onConfigReceived(int totalPlayerCount, int statsCalculateLength, boolean showAds, boolean isProActive,
                             int statsShowLength, boolean isUpdateNeeded, int latestVersion,
                             HashMap<String, Integer> prizes, String packageName, String updateTitle,
                             String updateMessage, boolean showVersion, int inGameTime, int nextTime,
                             String placement, int proVideoAdCount) {
        playerCount = totalPlayerCount;
        calculateLength = statsCalculateLength;
        this.showAds = showAds;
        // For example a latest version of 3 against VERSION_CODE 1 sets the flag; the update
        // prompt follows isUpdateNeeded, which is separate.
        newVersionAvailable = latestVersion > Constants.VERSION_CODE;
        GameCallback cb = callback;
        if (cb == null)
            return;
        cb.onPlayerCount(totalPlayerCount);
        if (isUpdateNeeded)
            cb.onNewVersion(updateMessage, packageName);
    }

    /** get_dictionary, called while dictionaryLock is held */
    @Override
    public void onDictionaryReceived(HashMap<String, String> meanings) {
        // Replaces the empty map that setActivity put in place; getTranslator returns the
        // controller once this map is non-empty.
        dictionary = meanings;
    }

    /** aE: the email approval */
    @Override
    public void onEmailApprovalResult(boolean success, String message) {
        emailApproved = success;
        dismissProfileProgress();
        GameCallback cb = callback;
        if (cb != null)
            cb.onEmailApprovalResult(success, message);
    }

    /** The profile screens' progress dialogs (email approval, nick change) close on the answer. */
    private void dismissProfileProgress() {
        // One post per fragment, so each progress dialog is dismissed on the main thread.
        for (final ProfileFragment fragment : listeners) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    fragment.dismissProgress();
                }
            });
        }
    }

    /** change_nick */
    @Override
    public void onNickChangeResult(boolean success, String message, String newNick) {
        // The nick is changed and saved only on success; the progress dialogs close either way.
        if (success) {
            user.setNick(newNick);
            app.saveUser(user);
        }
        dismissProfileProgress();
        GameCallback cb = callback;
        if (cb != null)
            cb.onNickChanged(success, message, newNick);
    }

    /** sign_up / google_login */
    @Override
    public void onSignInResult(boolean success, String message, String userId, String nick, boolean isPro) {
        if (success) {
            user.setUserId(userId);
            user.setNick(nick);
            user.setLoggedIn(true);
            user.setActive(isPro);
        }
        GameCallback cb = callback;
        if (cb != null)
            cb.onLoginResult(success, message);
    }

    /** get_stat_detail_list */
    @Override
    public void onStatDetailListReceived(ArrayList<StatsDetail> details) {
        statsList = details;
        GameCallback cb = callback;
        if (cb != null)
            cb.onStatDetailsReceived(details);
    }

    /** get_round_result_all: the rest of the ranking */
    @Override
    public void onAllRoundResultsReceived(ArrayList<WordDetail> results) {
        WordGameResult screen = resultScreen;
        if (screen != null)
            screen.addHighScores(results);
    }

    // com.alnorel.wordswipe.GameListener: the board, on its render thread.

    /** 1: a word of the round found now, 2: found before, 0: not accepted. */
    @Override
    public int onResult(String word, int score, int maxLevel, ArrayList<Integer> cells) {
        int result;
        synchronized (roundLock) {
            // Words traced after time ran out or outside a round are rejected without being
            // recorded.
            if (phase != PHASE_ROUND)
                return 0;
            // Checked before roundWords, so a repeated word returns 2 and adds no points.
            if (foundWords.contains(word)) {
                result = 2;
            } else if (roundWords.contains(word)) {
                int[] perLength = state.getPointPerWord();
                // A score of 5 at multiplier 2 for a 4-letter word with perLength[4] = 3 adds 5*2
                // + 3 = 13; lengths beyond the array add no bonus.
                int added = score * maxLevel + (word.length() < perLength.length ? perLength[word.length()] : 0);
                foundWords.add(word);
                int[] path = new int[cells.size()];
                // cells are indices on the board as shown; boardOrder maps them back to the
                // round's letter order, so paths stay valid after quarter turns.
                for (int i = 0; i < path.length; i++)
                    path[i] = boardOrder[cells.get(i)];
                placements.add(path);
                points += added;
                // A strict comparison, so of two words with equal points the one found first stays
                // best.
                if (added > bestWordPoints) {
                    bestWordPoints = added;
                    bestWord = word;
                }
                for (WordCount count : wordCounts) {
                    if (count.getLength() == word.length())
                        count.setFound(count.getFound() + 1);
                }
                showFoundWord(word, added);
                GameCallback cb = callback;
                if (cb != null)
                    cb.updatePoints(points, added);
                result = 1;
            } else {
                // Empty traces are not recorded, and a rejected word is kept only once.
                if (word.length() > 0 && !notAccepted.contains(word))
                    notAccepted.add(word);
                result = 0;
            }
        }
        return result;
    }

    private void showFoundWord(final String word, final int added) {
        final WordGameMultiplayerActivity screen = activity;
        if (screen == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Built on the main thread because it changes the screen's views.
                TextView wordView = new TextView(screen);
                wordView.setText(word);
                wordView.setPadding(6, 2, 6, 2);
                screen.wordsLayout.addView(wordView, new FlowLayout.FlowLayoutParams(10, 10));
                screen.addedPointText.setText("+" + added);
            }
        });
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onBoardReset(int animationKind) {
        // A reset of the board clears the shown word.
        showLastValue("");
    }

    @Override
    public void onTileRemoved(int index, String text) {
    }

    @Override
    public void onTextChanged(String text) {
        showLastValue(text);
    }

    private void showLastValue(final String text) {
        final WordGameMultiplayerActivity screen = activity;
        if (screen == null)
            return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                screen.lastValue.setText(text);
            }
        });
    }

    /** The board finished its quarter turn: the letters take their turned places. */
    @Override
    public void onTurnFinished() {
        synchronized (roundLock) {
            if (boardLetters == null || activity == null)
                return;
            // New arrays are filled and then swapped in, because writing into the arrays being
            // read would overwrite cells that have not been read yet.
            String[] letters = new String[16];
            int[] letterPoints = new int[16];
            int[] levels = new int[16];
            int[] order = new int[16];
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < 4; col++) {
                    // A clockwise quarter turn: cell (row, col) takes cell (3 - col, row).
                    int from = (3 - col) * 4 + row;
                    // New (0,0) takes (3,0), cell 12, and new (0,3) takes (0,0), so the old
                    // top-left letter moves to the top-right.
                    letters[row * 4 + col] = boardLetters[from];
                    letterPoints[row * 4 + col] = boardPoints[from];
                    levels[row * 4 + col] = boardLevels[from];
                    order[row * 4 + col] = boardOrder[from];
                }
            }
            boardLetters = letters;
            boardPoints = letterPoints;
            boardLevels = levels;
            boardOrder = order;
            MySurfaceView view = activity.surfaceView;
            view.setLetters(boardLetters, boardPoints, boardLevels);
            // Setting animationKind to 0 ends the turn that mixLetters requested.
            view.animationKind = 0;
        }
    }

    @Override
    public void onTileAdded(int index, String text) {
    }

    /** A short tone, silent while the lobby's mute flag is set. */
    public static class SoundPlayer {
        private Context context;
        private ToneGenerator tones;

        SoundPlayer(Context context) {
            this.context = context;
        }

        public void play(int sound) {
            // The lobby keeps the flag in its unprefixed preferences.
            if (context.getSharedPreferences("KelimeAviGiris", Context.MODE_PRIVATE).getBoolean("isMuted", false))
                return;
            // A failed construction leaves tones null, so the next call tries again.
            if (tones == null) {
                try {
                    // Created on the first unmuted play and kept for later ones; 60 is the volume
                    // on ToneGenerator's 0 to 100 scale.
                    tones = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
                } catch (RuntimeException e) {
                    // No audio output to play on.
                    return;
                }
            }
            // startTone returns at once and the 150 ms beep plays on its own.
            tones.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
        }
    }
}
